/*
 * Links Java types, JDBC type codes and JDBC objects. It builds lookup tables between
 * java.sql.Types codes and their names by reflection, maps classes to codes and back, and tells
 * which codes need LOB handling. It also binds prepared-statement parameters through Spring's
 * StatementCreatorUtils, names the database behind a connection in the short forms PaginationUtils
 * switches on, and copies a result set into an array of rows. Both static maps are filled once
 * when the class loads and are shared by all callers.
 */
package com.obrivel.util;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.ClassUtils;

/**
 * 数据库工具类
 * 
 */
public class DBUtils {

	/** java.sql.Types 的类型值对应类型名称 */
	public static final Map<Integer, String> JAVA_SQL_TYPE_MAP = new HashMap<Integer, String>();

	/**
	 * java.sql.Types 的类型名称对应类型值，查找时忽略大小写和长度，如 "varchar(32)" 得到 VARCHAR
	 */
	@SuppressWarnings("serial")
	public static final Map<String, Integer> JAVA_SQL_TYPE_NAME_MAP = new HashMap<String, Integer>() {
		// The key is normalised before lookup: null becomes "", the key is trimmed and
		// upper-cased, and everything from the first '(' on is dropped, so " varchar(32) " finds
		// VARCHAR. put does not normalise, so stored keys must already be upper-case, as the Types
		// field names are.
		@Override
		public Integer get(Object key) {
			String str = StringUtils.trimToEmpty(key).toUpperCase();
			int pos = str.indexOf('(');
			return super.get(pos > -1 ? str.substring(0, pos).trim() : str);
		}
	};

	static {
		// Reads every public constant of java.sql.Types. getInt(null) works because those fields
		// are static.
		for (Field field : Types.class.getFields()) {
			try {
				JAVA_SQL_TYPE_MAP.put(field.getInt(null), field.getName());
				JAVA_SQL_TYPE_NAME_MAP.put(field.getName(), field.getInt(null));
			} catch (IllegalAccessException e) {
			}
		}
		// Adds the INT alias, so a column declared as int(11) resolves to INTEGER.
		JAVA_SQL_TYPE_NAME_MAP.put("INT", Types.INTEGER);
	}

	/**
	 * 注释：JAVA类型对应的JDBC类型，没有对应时为 Types.OTHER
	 * @param clazz
	 * @return
	 */
	public static int javaType2JdbcType(Class<?> clazz) {
		// Primitives are boxed first, so int.class and Integer.class both give INTEGER. The Date
		// check uses isAssignableFrom and comes after the java.sql.Date and Time checks. Those two
		// subclasses therefore keep DATE and TIME, while Timestamp and java.util.Date fall through
		// to TIMESTAMP.
		Class<?> type = ClassUtils.resolvePrimitiveIfNecessary(clazz);
		if (Boolean.class.equals(type)) {
			return Types.BIT;
		} else if (Byte.class.equals(type)) {
			return Types.TINYINT;
		} else if (Long.class.equals(type)) {
			return Types.BIGINT;
		} else if (Integer.class.equals(type)) {
			return Types.INTEGER;
		} else if (Double.class.equals(type)) {
			return Types.DOUBLE;
		} else if (Float.class.equals(type)) {
			return Types.REAL;
		} else if (BigDecimal.class.equals(type)) {
			return Types.DECIMAL;
		} else if (String.class.equals(type)) {
			return Types.VARCHAR;
		} else if (java.sql.Date.class.equals(type)) {
			return Types.DATE;
		} else if (Time.class.equals(type)) {
			return Types.TIME;
		} else if (Date.class.isAssignableFrom(type)) {
			return Types.TIMESTAMP;
		} else if (byte[].class.equals(type)) {
			return Types.BLOB;
		}
		return Types.OTHER;
	}

	/**
	 * 注释：JDBC类型对应的JAVA类型
	 * @param sqlType
	 * @return
	 */
	public static Class<?> jdbcType2JavaType(int sqlType) {
		// Not the exact inverse of javaType2JdbcType. SMALLINT widens to Integer and FLOAT to
		// Double, the character and CLOB codes give String, and all binary codes give byte[]. BIT
		// and BOOLEAN both give Boolean, and unlisted codes such as OTHER give Object.
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.class;
		case Types.TINYINT:
			return Byte.class;
		case Types.BIGINT:
			return Long.class;
		case Types.INTEGER:
		case Types.SMALLINT:
			return Integer.class;
		case Types.DOUBLE:
		case Types.FLOAT:
			return Double.class;
		case Types.REAL:
			return Float.class;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return BigDecimal.class;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return String.class;
		case Types.DATE:
			return java.sql.Date.class;
		case Types.TIME:
			return Time.class;
		case Types.TIMESTAMP:
			return Timestamp.class;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return byte[].class;
		default:
			return Object.class;
		}
	}

	/**
	 * 注释：是否需要 LobCreator 处理的类型
	 * @param sqlType
	 * @return
	 */
	public static boolean hasLobType(int sqlType) {
		// True for the three binary codes and the three large-object codes; CHAR and VARCHAR
		// return false.
		return sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY
				|| sqlType == Types.BLOB || sqlType == Types.CLOB || sqlType == Types.NCLOB;
	}

	/**
	 * 注释：按顺序设置参数，argTypes 为 null 时类型未知
	 * @param ps
	 * @param args
	 * @param argTypes
	 * @throws SQLException
	 */
	public static void setPreparedParam(PreparedStatement ps, Object[] args, int[] argTypes) throws SQLException {
		// JDBC parameters are 1-based, hence i + 1. args must not be null, and a non-null argTypes
		// needs at least args.length entries. When argTypes is null, each value is bound as
		// TYPE_UNKNOWN, leaving Spring to infer the type from the value.
		for (int i = 0; i < args.length; i++) {
			StatementCreatorUtils.setParameterValue(ps, i + 1,
					argTypes != null ? argTypes[i] : SqlTypeValue.TYPE_UNKNOWN, args[i]);
		}
	}

	/**
	 * 注释：数据库类型：oracle、sqlserver、mysql、postgresql、h2，其它为小写的产品名
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public static String getConnectionType(Connection conn) throws SQLException {
		// Matches by substring of the lower-cased product name, in this order. "MariaDB" becomes
		// mysql, and any unlisted product comes back as its own lower-cased name.
		String name = conn.getMetaData().getDatabaseProductName().toLowerCase();
		if (name.contains("oracle")) {
			return "oracle";
		} else if (name.contains("sql server")) {
			return "sqlserver";
		} else if (name.contains("mysql") || name.contains("mariadb")) {
			return "mysql";
		} else if (name.contains("postgresql")) {
			return "postgresql";
		} else if (name.contains("h2")) {
			return "h2";
		}
		return name;
	}

	/**
	 * 注释：结果集转为二维数组，withTitle 为 true 时第一行为列名
	 * @param rs
	 * @param withTitle
	 * @return
	 * @throws SQLException
	 */
	public static Object[][] resultSet2Array(ResultSet rs, Boolean withTitle) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		List<Object[]> rows = new ArrayList<Object[]>();
		// A null withTitle counts as false. The title row uses column labels, so select aliases
		// appear instead of underlying column names.
		if (Boolean.TRUE.equals(withTitle)) {
			Object[] title = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				title[i] = rsmd.getColumnLabel(i + 1);
			}
			rows.add(title);
		}
		while (rs.next()) {
			Object[] row = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				// Column indices are 1-based, so index i + 1 fills slot i.
				row[i] = JdbcUtils.getResultSetValue(rs, i + 1);
			}
			rows.add(row);
		}
		// An empty result gives a zero-length array, or only the title row when titles are
		// requested. The cursor is read to the end, but the result set is not closed here.
		return rows.toArray(new Object[rows.size()][]);
	}
}
