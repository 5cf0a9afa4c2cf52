/*
 * Type helpers for loosely typed values: an emptiness test across text, arrays, collections and
 * maps; a copy from an Integer list to an int array; a check for simple value types; and convert.
 * convert coerces a value into a string, number, boolean or date type, using Spring's NumberUtils
 * for numbers and DateUtils.parseDate for dates, and throws when no rule applies.
 */
package com.obrivel.util;

import java.lang.reflect.Array;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;

/**
 * 对象工具类
 * 
 */
public class ObjectUtils {

	/**
	 * 注释：判断对象是否为空：null、空白字符串、长度为0的数组、空的集合或Map
	 * @param obj
	 * @return
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			// Whitespace-only text counts as empty, unlike String.isEmpty.
			return obj.toString().trim().length() < 1;
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) < 1;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Any other object, such as the number 0 or Boolean false, is not empty.
		return false;
	}

	public static int[] integerList2IntArray(List<Integer> list) {
		int[] arr = new int[list.size()];
		for (int i = 0; i < arr.length; i++) {
			// A null element throws NullPointerException when it is unboxed.
			arr[i] = list.get(i).intValue();
		}
		return arr;
	}

	/**
	 * 注释：是否基本类型：原始类型及其包装类、String、Number、Date
	 * @param clazz
	 * @return
	 */
	public static boolean isBasicTypes(Class<?> clazz) {
		// Number.isAssignableFrom admits BigDecimal and BigInteger, and Date.isAssignableFrom
		// admits the java.sql date types.
		return ClassUtils.isPrimitiveOrWrapper(clazz) || String.class.equals(clazz)
				|| Number.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz);
	}

	/**
	 * 注释：把值转换为指定类型（字符串、数字、布尔、日期）
	 * @param value
	 * @param type
	 * @return 值为 null 时返回 null
	 * @throws IllegalArgumentException 无法转换时
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object value, Class<T> type) {
		if (value == null) {
			return null;
		}
		// Primitive targets are boxed first, so convert("5", int.class) returns Integer 5.
		Class<?> target = ClassUtils.resolvePrimitiveIfNecessary(type);
		if (target.isInstance(value)) {
			return (T) value;
		}
		if (String.class.equals(target)) {
			return (T) value.toString();
		}
		// Number-to-number conversion goes through NumberUtils, which throws on overflow, for
		// example Long 3000000000 to Integer. Text is trimmed and then parsed, so " 12 " becomes
		// 12.
		if (Number.class.isAssignableFrom(target)) {
			if (value instanceof Number) {
				return (T) NumberUtils.convertNumberToTargetClass((Number) value, (Class<Number>) target);
			}
			return (T) NumberUtils.parseNumber(value.toString().trim(), (Class<Number>) target);
		}
		// A number is true when its intValue is non-zero, so 0.5 gives false. Text accepts only
		// true or false in any case, or 1 or 0. Anything else falls through to the final
		// exception.
		if (Boolean.class.equals(target)) {
			if (value instanceof Number) {
				return (T) Boolean.valueOf(((Number) value).intValue() != 0);
			}
			String str = value.toString().trim();
			if ("true".equalsIgnoreCase(str) || "1".equals(str)) {
				return (T) Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(str) || "0".equals(str)) {
				return (T) Boolean.FALSE;
			}
		}
		// The parsed date is rewrapped as the exact target class. For example, "2015-01-02" with
		// target Timestamp gives a Timestamp at midnight of that day, and a java.util.Date value
		// with target Timestamp is copied the same way.
		if (Date.class.isAssignableFrom(target)) {
			Date date = DateUtils.parseDate(value);
			if (date != null) {
				if (java.sql.Date.class.equals(target)) {
					return (T) new java.sql.Date(date.getTime());
				} else if (Time.class.equals(target)) {
					return (T) new Time(date.getTime());
				} else if (Timestamp.class.equals(target)) {
					return (T) new Timestamp(date.getTime());
				}
				return (T) new Date(date.getTime());
			}
		}
		throw new IllegalArgumentException("Cannot convert [" + value + "] to " + type.getName());
	}
}
