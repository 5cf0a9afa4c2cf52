/*
 * Resolves an entity's table name from the JPA @Table annotation. It falls back to a default name
 * and then to the simple class name, and optionally qualifies the result with a schema.
 */
package com.obrivel.util;

import javax.persistence.Table;

/**
 * 实体配置工具类
 * 
 */
public class ConfigUtil {

	/**
	 * 注释：获取实体类的表名：@Table 的名字，否则为 defaultName，再否则为类名；schema 不为空时加在前面
	 * @param schema
	 * @param clazz
	 * @param defaultName
	 * @return
	 */
	public static String getConfigTable(String schema, Class<?> clazz, String defaultName) {
		Table anno = clazz.getAnnotation(Table.class);
		String strName = anno != null ? StringUtils.trimToEmpty(anno.name()) : "";
		if (strName.length() < 1) {
			strName = StringUtils.isBlank(defaultName) ? clazz.getSimpleName() : defaultName.trim();
		}
		// For example, schema " app ", no @Table name, defaultName null and class User give
		// "app.User".
		return StringUtils.isBlank(schema) ? strName : new StringBuffer(schema.trim()).append(".").append(strName).toString();
	}
}
