/*
 * Wraps a SQL query in the paging syntax of the named database, turning a 1-based page number and
 * a page size into a row offset.
 */
package com.obrivel.pagination;

/**
 * 分页SQL工具类
 * 
 */
public class PaginationUtils {

	/**
	 * 注释：把SQL转换为对应数据库的分页SQL
	 * @param sql
	 * @param pageno 页码，从1开始
	 * @param pagesize 每页记录数
	 * @param dbType oracle,sqlserver,mysql,postgresql,h2
	 * @return
	 */
	public static String paginationSQL(String sql, int pageno, int pagesize, String dbType) {
		// Pages below 1 count as page 1. For example, pageno 3 with pagesize 20 gives offset 40,
		// so Oracle keeps rownum 41 to 60.
		int offset = (pageno < 1 ? 0 : pageno - 1) * pagesize;
		StringBuffer sbf = new StringBuffer(sql.length() + 100);
		if ("oracle".equalsIgnoreCase(dbType)) {
			sbf.append("select * from (select row_.*, rownum rownum_ from (").append(sql);
			sbf.append(") row_ where rownum <= ").append(offset + pagesize);
			sbf.append(") where rownum_ > ").append(offset);
		} else if ("sqlserver".equalsIgnoreCase(dbType)) {
			sbf.append(sql).append(" offset ").append(offset).append(" rows fetch next ");
			sbf.append(pagesize).append(" rows only");
		} else {
			// mysql, postgresql, h2
			sbf.append(sql).append(" limit ").append(pagesize).append(" offset ").append(offset);
		}
		return sbf.toString();
	}
}
