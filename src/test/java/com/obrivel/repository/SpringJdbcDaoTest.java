/*
 * Tests SpringJdbcDao against a fresh in-memory H2 database for each test. setUp wires a data
 * source and a LOB handler and creates table t. Each test then runs batches, inserts, queries,
 * paging, LOB writes and reads, and a stored function call through the DAO and checks the results.
 * Row maps use upper-case column names because H2 reports unquoted identifiers that way.
 */
package com.obrivel.repository;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.TypeMismatchDataAccessException;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.support.lob.DefaultLobHandler;

public class SpringJdbcDaoTest {

	private SpringJdbcDao dao = new SpringJdbcDao();

	/** Called by the database as the function TWICE. */
	public static Integer twice(Integer value) {
		return value != null ? value * 2 : null;
	}

	@Before
	public void setUp() {
		// System.nanoTime() gives each test its own database name, so table t never collides
		// between tests. DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last
		// connection closes, so the table survives between DAO calls.
		dao.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:jdbc" + System.nanoTime() + ";DB_CLOSE_DELAY=-1"));
		dao.setLobHandler(new DefaultLobHandler());
		dao.update("create table t (id int auto_increment primary key, name varchar(20), doc clob, data blob)", null, null);
	}

	@Test
	public void queriesAndUpdates() {
		assertArrayEquals(new int[] { 1, 1 },
				dao.batchUpdate(new String[] { "insert into t (name) values ('a')", "insert into t (name) values ('b')" }));
		assertArrayEquals(new int[] { 1, 1 }, dao.batchUpdate("insert into t (name) values (?)",
				new Object[][] { { "c" }, { "d" } }, new int[] { Types.VARCHAR }));
		// After four earlier inserts the identity column reaches 5, so the returned generated key
		// is 5.
		assertEquals(5, ((Number) dao.insert("insert into t (name) values (?)", new Object[] { "e" }, null)).intValue());
		// Only ids 4 and 5 match id > 3, so two rows are renamed to "z".
		assertEquals(2, dao.update("update t set name = ? where id > ?", new Object[] { "z", 3 }, new int[] { Types.VARCHAR, Types.INTEGER }));

		List<Map<String, Object>> rows = dao.query("select name from t where id = ?", new Object[] { 2 }, null);
		assertEquals("b", rows.get(0).get("NAME"));
		rows = dao.query("select name from t where name = ?", new Object[] { "z" }, new int[] { Types.VARCHAR });
		assertEquals(2, rows.size());

		Integer count = dao.queryForObject("select count(*) from t", null, null, Integer.class);
		assertEquals(Integer.valueOf(5), count);
		try {
			dao.queryForObject("select name from t where id = 1", null, null, Locale.class);
			fail("text is no Locale");
		} catch (TypeMismatchDataAccessException e) {
		}

		// The true flag adds a header row of column names. That header plus the rows with ids 1
		// and 2 gives length 3.
		Object[][] array = dao.queryForArray("select id, name from t where id < ? order by id", new Object[] { 3 }, null, true);
		assertEquals(3, array.length);
		assertArrayEquals(new Object[] { "ID", "NAME" }, array[0]);
		assertArrayEquals(new Object[] { 2, "b" }, array[2]);

		// The results show that the two 2s select the second page of two rows: ids 1 and 2 are
		// skipped and ids 3 and 4 are returned.
		rows = dao.queryByPage("select id from t order by id", null, null, 2, 2);
		assertEquals("h2", dao.getDbType());
		assertEquals(2, rows.size());
		assertEquals(3, rows.get(0).get("ID"));
		assertEquals(4, rows.get(1).get("ID"));
	}

	@Test
	public void lobs() throws Exception {
		dao.update("insert into t (name) values ('a')", null, null);
		byte[] data = { 1, 2, 3 };
		// The non-ASCII text checks that the CLOB keeps every character through the write and the
		// read back.
		assertEquals(1, dao.updateLob("update t set doc = ?, data = ? where id = ?", new Object[] { "tèxt中", data, 1 },
				new int[] { Types.CLOB, Types.BLOB, Types.INTEGER }, 0));
		Map<String, Object> row = dao.queryLob("select doc, data, cast(null as int) n from t where id = ?", new Object[] { 1 }, null).get(0);
		assertEquals("tèxt中", row.get("DOC"));
		assertTrue(row.containsKey("N"));
		assertNull(row.get("N"));
		assertArrayEquals(data, (byte[]) row.get("DATA"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dao.getLobStream("select data from t where id = ?", new Object[] { 1 }, null, out);
		assertArrayEquals(data, out.toByteArray());
		out.reset();
		dao.getLobStream("select doc from t", null, null, out);
		// Decoding the streamed bytes as UTF-8 recovers the text, so CLOB content is written to
		// the stream as UTF-8.
		assertEquals("tèxt中", new String(out.toByteArray(), "UTF-8"));
	}

	@Test
	public void sysDateAndProcedure() {
		assertTrue(Math.abs(dao.querySysDate().getTime() - System.currentTimeMillis()) < 60000);

		// The alias maps the SQL function TWICE to the static method twice above.
		dao.update("create alias TWICE for \"com.obrivel.repository.SpringJdbcDaoTest.twice\"", null, null);
		// The flags {1, 0} mark the first placeholder as output and the second as input. Only
		// output values come back, so the result holds one element: 21 * 2 = 42.
		Object[] out = dao.callProcedure("{? = call TWICE(?)}", new Object[] { 21 }, new int[] { 1, 0 },
				new int[] { Types.INTEGER, Types.INTEGER });
		assertArrayEquals(new Object[] { 42 }, out);
		// A null input passes through the null check in twice and comes back as null.
		out = dao.callProcedure("{? = call TWICE(?)}", new Object[] { null }, new int[] { 1, 0 },
				new int[] { Types.INTEGER, Types.INTEGER });
		assertArrayEquals(new Object[] { null }, out);
	}
}
