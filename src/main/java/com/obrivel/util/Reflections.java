package com.obrivel.util;

import org.springframework.util.ClassUtils;

/**
 * 反射工具类
 * 
 */
public class Reflections {

	/**
	 * 注释：对象的类，CGLIB 代理时返回被代理的用户类
	 * @param obj
	 * @return
	 */
	public static Class<?> getUserClass(Object obj) {
		return ClassUtils.getUserClass(obj);
	}
}
