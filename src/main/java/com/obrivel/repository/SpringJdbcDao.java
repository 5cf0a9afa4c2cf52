/*
 * Runs SQL through the JdbcTemplate inherited from JdbcDaoSupport. It covers queries that return
 * maps, arrays, single values or streamed LOB data, plus updates, inserts with generated keys,
 * batches, LOB writes and stored procedure calls. Most public methods take parallel params and
 * paramTypes arrays and pick a template overload by which of them are empty; typed binding goes
 * through setPreparedParam and typed reading through readResultSetValue or
 * readCallableStatementValue. The database type lives in dbType, either injected or detected from
 * a connection when first needed, and it steers the paging SQL and the system date query.
 * lobHandler must be set before any LOB read or write, and every SQL-running method logs through
 * debug first.
 */
package com.obrivel.repository;

import com.obrivel.LogHelper;
import com.obrivel.pagination.PaginationUtils;
import com.obrivel.util.DBUtils;
import com.obrivel.util.DateUtils;
import com.obrivel.util.IOUtils;
import com.obrivel.util.ObjectUtils;
import com.obrivel.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.TypeMismatchDataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCallback;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.core.support.AbstractLobStreamingResultSetExtractor;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;

/**
 * JDBC DAO on top of Spring's JdbcTemplate with paging, LOB and stored
 * procedure helpers.
 */
public class SpringJdbcDao extends JdbcDaoSupport {

	/**
	 * Gates the SQL, parameter and type dump in debug; nothing is built unless this logger has
	 * debug enabled.
	 */
	LogHelper log = LogHelper.getLog(SpringJdbcDao.class);

	/**
	 * Compared case-insensitively in querySysDate; a null or blank value means not yet known,
	 * which makes queryByPage and querySysDate detect it through getDBTypeByConnection.
	 */
	private String dbType; //oracle,sqlserver,mysql,postgresql,h2

	/**
	 * Used for every BLOB and CLOB read and to create the LobCreator in updateLob; it stays null
	 * until setLobHandler is called, so LOB paths need it set first.
	 */
	private LobHandler lobHandler;

	/**
	 * An empty params array picks the plain overload, params without types lets the driver infer
	 * each type, and with both arrays each value is bound with its java.sql.Types code at the same
	 * index.
	 */
	public List<Map<String, Object>> query(final String sql, final Object[] params, final int[] paramTypes) {
		debug(sql, params, paramTypes, null);
		if (params == null || params.length < 1) {
			return getJdbcTemplate().queryForList(sql);
		} else if (paramTypes == null || paramTypes.length < 1) {
			return getJdbcTemplate().queryForList(sql, params);
		} else {
			return getJdbcTemplate().queryForList(sql, params, paramTypes);
		}
	}

	/**
	 * The detected type is cached in dbType, so later calls and querySysDate skip the connection
	 * lookup; a failed detection leaves it blank, and detection is retried on the next call.
	 */
	public List<Map<String, Object>> queryByPage(final String sql, final Object[] params, final int[] paramTypes, final int pageno, final int pagesize) {
		if (dbType == null || dbType.trim().length() < 1) {
			dbType = getDBTypeByConnection();
		}

		// pageno and pagesize are passed unchanged to PaginationUtils, and the original params are
		// then bound to the rewritten statement.
		String p_sql = PaginationUtils.paginationSQL(sql, pageno, pagesize, dbType);
		return query(p_sql, params, paramTypes);
	}

	/**
	 * withTitle goes straight to DBUtils.resultSet2Array, which builds the whole array inside the
	 * extractor while the result set is still open.
	 */
	public Object[][] queryForArray(final String sql, final Object[] params, final int[] paramTypes, final Boolean withTitle) {
		return queryByResultSetExtractor(sql, params, paramTypes, new ResultSetExtractor<Object[][]>() {
			public Object[][] extractData(ResultSet rs) throws SQLException, DataAccessException {
				return DBUtils.resultSet2Array(rs, withTitle);
			}
		});
	}

	/**
	 * Reads column 1 of each row, asking JdbcUtils for requiredType when one is given. A value
	 * that still isn't of that type goes to ObjectUtils.convert, and an IllegalArgumentException
	 * there becomes a TypeMismatchDataAccessException naming the row and the column type. Every
	 * row is mapped but only the first is returned, and no rows gives null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryForObject(final String sql, final Object[] params, final int[] paramTypes, final Class<T> requiredType) {
		RowMapper<T> rowmap = new RowMapper<T>() {
			public T mapRow(ResultSet rs, int rownum) throws SQLException {
				ResultSetMetaData rsmd = rs.getMetaData();
				Object result = requiredType != null ? JdbcUtils.getResultSetValue(rs, 1, requiredType) : JdbcUtils.getResultSetValue(rs, 1);
				if (result != null && requiredType != null && !requiredType.isInstance(result)) {
					try {
						return ObjectUtils.convert(result, requiredType);
					} catch (IllegalArgumentException ex) {
						throw new TypeMismatchDataAccessException("Type mismatch affecting row number " + rownum + " and column type '" + rsmd.getColumnTypeName(1) + "': " + ex.getMessage());
					}
				}
				return (T) result;
			}
		};
		List<T> results = queryByRowMapper(sql, params, paramTypes, rowmap);
		return ObjectUtils.isEmpty(results) ? null : results.get(0);
	}

	/**
	 * Unlike query, rows are built by mapResultSet, so BLOB and CLOB columns come back as byte
	 * arrays and strings read through lobHandler.
	 */
	public List<Map<String, Object>> queryLob(final String sql, final Object[] params, final int[] paramTypes) {
		return queryByRowMapper(sql, params, paramTypes, new RowMapper<Map<String, Object>>() {
			public Map<String, Object> mapRow(ResultSet rs, int rownum) throws SQLException {
				return mapResultSet(rs, null);
			}
		});
	}

	/**
	 * Picks the current-time query by dbType: Oracle selects sysdate from dual and SQL Server uses
	 * getdate(). PostgreSQL, MySQL and H2 use current_timestamp, and any other or blank type falls
	 * back to current_timestamp().
	 */
	public Date querySysDate() {
		if (dbType == null || dbType.trim().length() < 1) {
			dbType = getDBTypeByConnection();
		}

		Timestamp time = null;
		if ("oracle".equalsIgnoreCase(dbType)) {
			time = queryForObject("select sysdate from dual", null, null, Timestamp.class);
		} else if ("sqlserver".equalsIgnoreCase(dbType)) {
			time = queryForObject("select getdate()", null, null, Timestamp.class);
		} else if ("postgresql".equalsIgnoreCase(dbType) || "mysql".equalsIgnoreCase(dbType) || "h2".equalsIgnoreCase(dbType)) {
			time = queryForObject("select current_timestamp", null, null, Timestamp.class);
		} else {
			time = queryForObject("select current_timestamp()", null, null, Timestamp.class);
		}
		// Copies the millisecond value into a plain java.util.Date, dropping Timestamp's
		// nanosecond field.
		return new Date(time.getTime());
	}

	public void getLobStream(final String sql, final Object[] params, final int[] paramTypes, final OutputStream os) {
		// Spring's streaming extractor expects exactly one row: zero rows or more than one row
		// raise a DataAccessException. Only column 1 is streamed. CLOB and NCLOB columns are written
		// as UTF-8, and every other type is read as a BLOB.
		final ResultSetExtractor<Object> streamExtractor = new AbstractLobStreamingResultSetExtractor<Object>() {
			@Override
			protected void streamData(ResultSet rs) throws SQLException, IOException, DataAccessException {
				InputStream is = null;
				ResultSetMetaData rsmd = rs.getMetaData();
				switch (rsmd.getColumnType(1)) {
				case Types.CLOB:
				case Types.NCLOB:
					// A null CLOB leaves is null, so nothing is written to os.
					String str = lobHandler.getClobAsString(rs, 1);
					is = str != null ? new ByteArrayInputStream(str.getBytes("UTF-8")) : null;
					break;
				default:
					is = lobHandler.getBlobAsBinaryStream(rs, 1);
					break;
				}
				// The input stream is closed in finally even when the copy fails, and a close
				// error is ignored so it cannot replace the copy's own exception.
				try {
					if (is != null) {
						IOUtils.copy(is, os);
					}
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException ex) {
					}
				}
			}
		};
		queryByResultSetExtractor(sql, params, paramTypes, streamExtractor);
	}

	/**
	 * Uses the same three-way overload choice as query and returns the update count reported by
	 * the driver.
	 */
	public int update(final String sql, final Object[] params, final int[] paramTypes) {
		int rows = 0;
		debug(sql, params, paramTypes, null);
		if (params == null || params.length < 1) {
			rows = getJdbcTemplate().update(sql);
		} else if (paramTypes == null || paramTypes.length < 1) {
			rows = getJdbcTemplate().update(sql, params);
		} else {
			rows = getJdbcTemplate().update(sql, params, paramTypes);
		}
		return rows;
	}

	/**
	 * Returns the generated key, or all generated keys, or the list of key
	 * rows; null when none were returned.
	 */
	public Object insert(final String sql, final Object[] params, final int[] paramTypes) {
		debug(sql, params, paramTypes, null);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		getJdbcTemplate().update(new PreparedStatementCreator() {
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
				// RETURN_GENERATED_KEYS makes the driver expose generated keys, which
				// GeneratedKeyHolder collects after the update runs.
				PreparedStatement pstm = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				if (params != null && params.length > 0) {
					// Without types, binding is left to DBUtils; with types, setPreparedParam
					// binds by position 1 to n with no LobCreator.
					if (paramTypes == null || paramTypes.length < 1) {
						DBUtils.setPreparedParam(pstm, params, null);
					} else {
						setPreparedParam(pstm, params, paramTypes, null, null, 0);
					}
				}
				return pstm;
			}
		}, keyHolder);
		// Spring's getKey throws when there is more than one key column or row, or when the key is
		// not a Number, and getKeys throws when there is more than one row. Each failure falls
		// through to the next, more general form. Example: one row with one numeric id gives that
		// Number, one row with two key columns gives its map, and two rows give the list.
		try {
			return keyHolder.getKey();
		} catch (Exception ex) {
		}
		try {
			return keyHolder.getKeys();
		} catch (Exception ex) {
		}
		List<Map<String, Object>> lst = keyHolder.getKeyList();
		return lst == null || lst.size() < 1 ? null : lst;
	}

	/**
	 * Each statement is logged separately, then the whole array is sent as one JDBC batch whose
	 * result holds one update count per statement.
	 */
	public int[] batchUpdate(final String[] sqls) {
		for (String sql : sqls) {
			debug(sql, null, null, null);
		}
		return getJdbcTemplate().batchUpdate(sqls);
	}

	public int[] batchUpdate(final String sql, final Object[][] params, final int[] paramTypes) {
		// Only the SQL and types are logged, not the rows of values.
		debug(sql, null, paramTypes, null);
		return getJdbcTemplate().execute(sql, new PreparedStatementCallback<int[]>() {
			@Override
			public int[] doInPreparedStatement(PreparedStatement ps) throws SQLException {
				// Every row of params is bound to the same statement and queued with addBatch, and
				// paramTypes applies to every row by position. Example: two rows such as {1, "x"}
				// with types {INTEGER, VARCHAR} queue two executions and return a two-element
				// count array.
				for (Object[] args : params) {
					if (ObjectUtils.isEmpty(paramTypes)) {
						DBUtils.setPreparedParam(ps, args, null);
					} else {
						setPreparedParam(ps, args, paramTypes, null, null, 0);
					}
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	/**
	 * Spring's LOB callback runs setValues, executes the update, returns the row count and then
	 * closes the LobCreator. Every value is bound by setPreparedParam, so paramTypes needs one
	 * code per value; streamLength is the length given for InputStream BLOB values.
	 */
	public int updateLob(final String sql, final Object[] params, final int[] paramTypes, final int streamLength) {
		debug(sql, null, paramTypes, null);
		return getJdbcTemplate().execute(sql, new AbstractLobCreatingPreparedStatementCallback(lobHandler) {
			protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException, DataAccessException {
				setPreparedParam(ps, params, paramTypes, null, lobCreator, streamLength);
			}
		});
	}

	public Object[] callProcedure(final String sql, final Object[] params, final int[] paramIO, final int[] paramTypes) {
		debug(sql, params, paramTypes, paramIO);
		return getJdbcTemplate().execute(sql, new CallableStatementCallback<Object[]>() {
			@Override
			public Object[] doInCallableStatement(CallableStatement cs) throws SQLException, DataAccessException {
				// Positions are 1-based parameter indexes, and an INOUT position is added to both
				// the in and the out lists.
				List<Integer> inPos = new ArrayList<Integer>();
				List<Integer> outPos = new ArrayList<Integer>();
				List<Integer> inTypes = new ArrayList<Integer>();
				List<Integer> outTypes = new ArrayList<Integer>();

				// paramIO: < 1 IN, 1 OUT, > 1 INOUT
				if (!ObjectUtils.isEmpty(paramIO)) {
					// Example: paramIO {0, 1, 2} gives inPos [1, 3] and outPos [2, 3], so
					// paramTypes needs a code at every index of paramIO.
					for (int i = 0; i < paramIO.length; i++) {
						if (paramIO[i] < 1) {
							inPos.add(i + 1);
							inTypes.add(paramTypes[i]);
						} else if (paramIO[i] > 1) {
							inPos.add(i + 1);
							inTypes.add(paramTypes[i]);

							outPos.add(i + 1);
							outTypes.add(paramTypes[i]);
						} else {
							outPos.add(i + 1);
							outTypes.add(paramTypes[i]);
						}
					}
				}

				// params then holds values only for the IN and INOUT positions, in order: with the
				// example above, params {"a", "b"} binds "a" to 1 and "b" to 3.
				if (!inTypes.isEmpty()) {
					setPreparedParam(cs, params, ObjectUtils.integerList2IntArray(inTypes), ObjectUtils.integerList2IntArray(inPos), null, 0);
				} else if (!ObjectUtils.isEmpty(params)) { // when no argument
															// is defined as
															// IN or OUT
					DBUtils.setPreparedParam(cs, params, null);
				}

				// OUT parameters are registered before execute, because the driver returns only
				// registered outputs.
				if (!outTypes.isEmpty()) {
					for (int i = 0; i < outTypes.size(); i++) {
						cs.registerOutParameter(outPos.get(i).intValue(), outTypes.get(i).intValue());
					}
				}

				cs.execute();

				// Returns the OUT values in position order, the values at 2 and 3 in the example,
				// or null when no parameter is OUT.
				if (outTypes.isEmpty()) {
					return null;
				} else {
					Object[] out = new Object[outTypes.size()];
					for (int i = 0; i < outTypes.size(); i++) {
						out[i] = readCallableStatementValue(cs, outPos.get(i).intValue(), outTypes.get(i).intValue());
					}
					return out;
				}
			}
		});
	}

	public void setNativeJdbcExtractor(NativeJdbcExtractor extractor) {
		// Delegates to the template, which JdbcDaoSupport creates only once a data source or
		// template is set, so this must be called after that.
		getJdbcTemplate().setNativeJdbcExtractor(extractor);
	}

	public void setLobHandler(LobHandler lobHandler) {
		this.lobHandler = lobHandler;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDbType() {
		return dbType;
	}

	/**
	 * Shared by queryForArray and getLobStream; uses the same null-or-length overload choice as
	 * query.
	 */
	private <T> T queryByResultSetExtractor(final String sql, final Object[] params, final int[] paramTypes, final ResultSetExtractor<T> extractor) {
		debug(sql, params, paramTypes, null);
		if (params == null || params.length < 1) {
			return getJdbcTemplate().query(sql, extractor);
		} else if (paramTypes == null || paramTypes.length < 1) {
			return getJdbcTemplate().query(sql, params, extractor);
		} else {
			return getJdbcTemplate().query(sql, params, paramTypes, extractor);
		}
	}

	/**
	 * Used by queryForObject and queryLob; emptiness is tested with ObjectUtils.isEmpty, and the
	 * three branches match query.
	 */
	private <T> List<T> queryByRowMapper(final String sql, final Object[] params, final int[] paramTypes, final RowMapper<T> rowmap) {
		debug(sql, params, paramTypes, null);
		if (ObjectUtils.isEmpty(params)) {
			return getJdbcTemplate().query(sql, rowmap);
		} else {
			if (ObjectUtils.isEmpty(paramTypes)) {
				return getJdbcTemplate().query(sql, params, rowmap);
			} else {
				return getJdbcTemplate().query(sql, params, paramTypes, rowmap);
			}
		}
	}

	/**
	 * Returns an empty string when there is no data source or connection, or when the lookup
	 * throws (the exception is logged); callers treat a blank result as unknown and try again
	 * later.
	 */
	private String getDBTypeByConnection() {
		String strReturn = "";

		Connection conn = null;
		try {
			DataSource ds = getDataSource();
			if (ds == null) {
				return strReturn;
			}
			conn = ds.getConnection();
			if (conn == null) {
				return strReturn;
			}
			strReturn = DBUtils.getConnectionType(conn);
		} catch (Exception e) {
			log.error("", e);
			return strReturn;
		} finally {
			// The borrowed connection is closed on every path, and a close error is swallowed so
			// it does not replace the returned type.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
			conn = null;
		}
		return strReturn;
	}

	/**
	 * Binds args[i] at argPos[i] when positions are given, or else at i + 1, and loops over args,
	 * so argTypes and argPos must be at least as long. Each case casts without converting, so the
	 * value must already be the matching wrapper, such as Integer for INTEGER or Long for BIGINT.
	 * DATE, TIME and TIMESTAMP also accept values that DateUtils.parseDate reads, and the LOB
	 * codes write through lobCreator, which only updateLob passes non-null.
	 */
	private void setPreparedParam(PreparedStatement ps, Object[] args, int[] argTypes, int[] argPos, LobCreator lobCreator, int streamLength) throws SQLException {
		Object obj = null;
		for (int i = 0; i < args.length; i++) {
			obj = args[i];
			int columnIndex = (argPos != null ? argPos[i] : (i + 1));
			if (obj == null) {
				// setNull still needs the type code, so a null value needs its entry in argTypes
				// too.
				ps.setNull(columnIndex, argTypes[i]);
			} else {
				switch (argTypes[i]) {
				case Types.BIT:
					ps.setBoolean(columnIndex, (Boolean) obj);
					break;
				case Types.TINYINT:
					ps.setByte(columnIndex, (Byte) obj);
					break;
				case Types.BIGINT:
					ps.setLong(columnIndex, (Long) obj);
					break;
				case Types.INTEGER:
				case Types.SMALLINT:
					ps.setInt(columnIndex, (Integer) obj);
					break;
				case Types.DOUBLE:
				case Types.FLOAT:
					ps.setDouble(columnIndex, (Double) obj);
					break;
				case Types.REAL:
					ps.setFloat(columnIndex, (Float) obj);
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					ps.setBigDecimal(columnIndex, (BigDecimal) obj);
					break;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					ps.setString(columnIndex, obj.toString());
					break;
				case Types.DATE:
					if (obj instanceof java.sql.Date) {
						ps.setDate(columnIndex, (java.sql.Date) obj);
					} else {
						ps.setDate(columnIndex, new java.sql.Date(DateUtils.parseDate(obj).getTime()));
					}
					break;
				case Types.TIME:
					if (obj instanceof Time) {
						ps.setTime(columnIndex, (Time) obj);
					} else {
						ps.setTime(columnIndex, new Time(DateUtils.parseDate(obj).getTime()));
					}
					break;
				case Types.TIMESTAMP:
					if (obj instanceof Timestamp) {
						ps.setTimestamp(columnIndex, (Timestamp) obj);
					} else {
						ps.setTimestamp(columnIndex, new Timestamp(DateUtils.parseDate(obj).getTime()));
					}
					break;
				case Types.OTHER:
				case Types.JAVA_OBJECT:
					ps.setObject(columnIndex, obj);
					break;
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
				case Types.BLOB:
					if (obj instanceof InputStream) {
						lobCreator.setBlobAsBinaryStream(ps, columnIndex, (InputStream) obj, streamLength);
					} else {
						lobCreator.setBlobAsBytes(ps, columnIndex, (byte[]) obj);
					}
					break;
				case Types.CLOB:
				case Types.NCLOB:
					lobCreator.setClobAsString(ps, columnIndex, (String) obj);
					break;
				default:
					// Any unlisted code binds the value's toString.
					ps.setString(columnIndex, obj.toString());
					break;
				}
			}
		}
	}

	/**
	 * SQL NULL gives null, numeric and BIT columns included.
	 */
	private Object readResultSetValue(ResultSet rs, int columnIdx, ResultSetMetaData rsmd) throws SQLException {
		// Metadata is fetched only when the caller didn't pass it; mapResultSet fetches it once
		// per row and reuses it for every column.
		if (rsmd == null) {
			rsmd = rs.getMetaData();
		}
		switch (rsmd.getColumnType(columnIdx)) {
		case Types.BIT:
			return JdbcUtils.getResultSetValue(rs, columnIdx, Boolean.class);
		case Types.TINYINT:
			return JdbcUtils.getResultSetValue(rs, columnIdx, Byte.class);
		case Types.BIGINT:
			return JdbcUtils.getResultSetValue(rs, columnIdx, Long.class);
		case Types.INTEGER:
		case Types.SMALLINT:
			return JdbcUtils.getResultSetValue(rs, columnIdx, Integer.class);
		case Types.DOUBLE:
		case Types.FLOAT:
			return JdbcUtils.getResultSetValue(rs, columnIdx, Double.class);
		case Types.REAL:
			return JdbcUtils.getResultSetValue(rs, columnIdx, Float.class);
		case Types.NUMERIC:
		case Types.DECIMAL:
			// These getters return null for SQL NULL by themselves, so only the primitive-backed
			// types above go through JdbcUtils.
			return rs.getBigDecimal(columnIdx);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return rs.getString(columnIdx);
		case Types.DATE:
			return rs.getDate(columnIdx);
		case Types.TIME:
			return rs.getTime(columnIdx);
		case Types.TIMESTAMP:
			return rs.getTimestamp(columnIdx);
		case Types.OTHER:
		case Types.JAVA_OBJECT:
			return rs.getObject(columnIdx);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return lobHandler.getBlobAsBytes(rs, columnIdx);
		case Types.CLOB:
		case Types.NCLOB:
			return lobHandler.getClobAsString(rs, columnIdx);
		default:
			return rs.getString(columnIdx);
		}
	}

	/**
	 * wasNull reports on the value the getter has just read, so SQL NULL gives null.
	 */
	private Object nullIfWasNull(CallableStatement cs, Object value) throws SQLException {
		return cs.wasNull() ? null : value;
	}

	/**
	 * Picks the getter by the type the parameter was registered with, not by metadata. Primitive
	 * getters are wrapped in nullIfWasNull, while object getters already return null for SQL NULL.
	 */
	private Object readCallableStatementValue(CallableStatement cs, int columnIdx, int columnType) throws SQLException {
		if (cs == null) {
			return null;
		}
		switch (columnType) {
		case Types.BIT:
			return nullIfWasNull(cs, cs.getBoolean(columnIdx));
		case Types.TINYINT:
			return nullIfWasNull(cs, cs.getByte(columnIdx));
		case Types.BIGINT:
			return nullIfWasNull(cs, cs.getLong(columnIdx));
		case Types.INTEGER:
		case Types.SMALLINT:
			return nullIfWasNull(cs, cs.getInt(columnIdx));
		case Types.DOUBLE:
		case Types.FLOAT:
			return nullIfWasNull(cs, cs.getDouble(columnIdx));
		case Types.REAL:
			return nullIfWasNull(cs, cs.getFloat(columnIdx));
		case Types.NUMERIC:
		case Types.DECIMAL:
			return cs.getBigDecimal(columnIdx);
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
			return cs.getString(columnIdx);
		case Types.DATE:
			return cs.getDate(columnIdx);
		case Types.TIME:
			return cs.getTime(columnIdx);
		case Types.TIMESTAMP:
			return cs.getTimestamp(columnIdx);
		case Types.OTHER:
		case Types.JAVA_OBJECT:
			return cs.getObject(columnIdx);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return cs.getBytes(columnIdx);
		case Types.CLOB:
		case Types.NCLOB:
			return cs.getString(columnIdx);
		case -10: // cursor out parameter (Oracle CURSOR type code)
			ResultSet rs = null;
			try {
				// The cursor is drained into a list of column maps and closed in finally, so the
				// caller gets plain data rather than an open result set.
				rs = (ResultSet) cs.getObject(columnIdx);
				if (rs == null) {
					return null;
				} else {
					ResultSetMetaData rsmd = rs.getMetaData();
					List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
					while (rs.next()) {
						rows.add(mapResultSet(rs, rsmd));
					}
					return rows;
				}
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				} catch (SQLException e) {
				}
				rs = null;
			}
		// Both branches of the cursor case return, so control never falls through into this
		// default.
		default:
			return cs.getString(columnIdx);
		}
	}

	/**
	 * Keys are column labels, so an alias replaces the column name. When two columns have the same
	 * label, only the later value is kept: select a.id, b.id gives one entry holding b.id.
	 */
	private Map<String, Object> mapResultSet(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
		if (rs == null) {
			return null;
		}
		if (rsmd == null) {
			rsmd = rs.getMetaData();
		}
		Map<String, Object> map = new HashMap<String, Object>();
		int columnCount = rsmd.getColumnCount();
		for (int i = 1; i < columnCount + 1; i++) {
			map.put(rsmd.getColumnLabel(i), readResultSetValue(rs, i, rsmd));
		}
		return map;
	}

	private void debug(String sql, Object[] params, int[] paramTypes, int[] paramIOs) {
		// Returning here skips building the message when debug output is off.
		if (!log.isDebugEnabled()) {
			return;
		}
		// Builds one message: the SQL, then the parameter values with null shown as Null, then the
		// type names from DBUtils.JAVA_SQL_TYPE_MAP, then IN/OUT/INOUT labels using
		// callProcedure's coding. Each section starts on its own CRLF line, and list items after
		// the first are preceded by a comma.
		StringBuffer sbf = new StringBuffer(1000);

		if (!ObjectUtils.isEmpty(sql)) {
			sbf.append("SQL Body:").append(sql);
		}

		if (!ObjectUtils.isEmpty(params)) {
			sbf.append("\r\nSQL Parameters Value:");
			boolean blFirst = true;
			for (Object value : params) {
				StringUtils.appendBuffer(sbf, value != null ? value.toString() : "Null", blFirst ? null : ",");
				blFirst = false;
			}
		}

		if (!ObjectUtils.isEmpty(paramTypes)) {
			sbf.append("\r\nSQL Parameters Type:");
			Map<Integer, String> jdbcTypesNameMap = DBUtils.JAVA_SQL_TYPE_MAP;
			boolean blFirst = true;
			for (int type : paramTypes) {
				StringUtils.appendBuffer(sbf, jdbcTypesNameMap.get(type), blFirst ? null : ",");
				blFirst = false;
			}
		}

		if (!ObjectUtils.isEmpty(paramIOs)) {
			sbf.append("\r\nSQL Parameters IO:");
			boolean blFirst = true;
			for (int io : paramIOs) {
				// Same coding as callProcedure: 0 or below is IN, exactly 1 is OUT and 2 or above
				// is INOUT.
				StringUtils.appendBuffer(sbf, io < 1 ? "IN" : (io > 1 ? "INOUT" : "OUT"), blFirst ? null : ",");
				blFirst = false;
			}
		}

		log.debug(sbf.append("\r\n").toString());
	}
}
