package com.obrivel.util;

/**
 * 数值工具类
 * 
 */
public class MathUtils {

	/**
	 * 注释：转为整数，null 或无法解析时返回默认值
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	public static int toInt(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(StringUtils.trimToEmpty(value));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
