/*
 * Converts a loose value into a Date. A Date passes through unchanged and a Number is read as
 * epoch milliseconds. Anything else becomes trimmed text, which is tried against each pattern in
 * turn with strict parsing until one pattern consumes the whole text.
 */
package com.obrivel.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期转换工具类
 * 
 */
public class DateUtils {

	/** 未指定格式时依次尝试的默认格式 */
	private static final String[] DEFAULT_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd", "HH:mm:ss" };

	/**
	 * 注释：转换为日期，Date 原样返回，数字作为毫秒数，文字依次按格式解析（未指定格式时使用默认格式）
	 * @param value
	 * @param patterns
	 * @return 空值或无法解析时返回 null
	 */
	public static Date parseDate(Object value, String... patterns) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String str = StringUtils.trimToEmpty(value);
		if (str.length() < 1) {
			return null;
		}
		// Given patterns replace the defaults instead of adding to them. "2015-01-02 10:20" fails
		// the seconds pattern and matches the second default, because the more specific defaults
		// come first.
		for (String pattern : (patterns != null && patterns.length > 0 ? patterns : DEFAULT_PATTERNS)) {
			// A new formatter per pattern and call, since SimpleDateFormat keeps parse state and
			// cannot be shared between threads.
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			// 整个文字都要符合格式，"2015-01-02 10:20" 不会被 "yyyy-MM-dd" 截取
			ParsePosition pos = new ParsePosition(0);
			Date date = sdf.parse(str, pos);
			if (date != null && pos.getIndex() == str.length()) {
				return date;
			}
		}
		return null;
	}
}
