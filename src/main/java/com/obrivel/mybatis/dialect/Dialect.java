package com.obrivel.mybatis.dialect;

/**
 * Subclasses supply database-specific paging and count SQL. Offset is zero-based.
 */
public abstract class Dialect {

	/**
	 * 把SQL转换为分页SQL语句
	 * 
	 * @param sql
	 * @param offset
	 *            开始查询的位置,从0开始计算
	 * @param limit
	 *            每次查询的最大纪录数
	 * @return
	 */
	public abstract String getLimitString(String sql, int offset, int limit);

	/**
	 * 在SQL语句前加&ldquo;select count(1) from ( &rdquo;，后加&ldquo;)&rdquo;
	 * 
	 * @param sql
	 * @return
	 */
	public abstract String getCountString(String sql);

}
