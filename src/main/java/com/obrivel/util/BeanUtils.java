package com.obrivel.util;

import org.springframework.beans.PropertyAccessorFactory;

/**
 * Bean 属性工具类，setProperty 来自 commons-beanutils
 * 
 */
public class BeanUtils extends org.apache.commons.beanutils.BeanUtils {

	/**
	 * 注释：通过 Spring 的 BeanWrapper 设置属性值，失败时抛出异常
	 * @param bean
	 * @param name
	 * @param value
	 */
	public static void setBeanProperty(Object bean, String name, Object value) {
		PropertyAccessorFactory.forBeanPropertyAccess(bean).setPropertyValue(name, value);
	}
}
