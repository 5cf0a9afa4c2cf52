package com.obrivel.util;

/**
 * 字符串工具类，在 commons-lang3 的 StringUtils 上增加对象的处理
 * 
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * 注释：对象转为去除首尾空白的字符串，null 返回 ""
	 * @param obj
	 * @return
	 */
	public static String trimToEmpty(Object obj) {
		return obj == null ? "" : obj.toString().trim();
	}

	/**
	 * 注释：追加字符串，sbf 不为空时先追加分隔符
	 * @param sbf
	 * @param str
	 * @param separator 为 null 时不追加
	 */
	public static void appendBuffer(StringBuffer sbf, String str, String separator) {
		if (separator != null && sbf.length() > 0) {
			sbf.append(separator);
		}
		sbf.append(str);
	}
}
