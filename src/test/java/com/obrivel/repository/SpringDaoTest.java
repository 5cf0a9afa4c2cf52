/*
 * Runs SpringDao's entity and SQL operations against a fresh H2 in-memory table, mapping the
 * nested User entity by its JPA annotations. A second test puts a memcached-backed Spring cache in
 * front of entity selects and queries, so it needs a running memcached server.
 */
package com.obrivel.repository;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.spy.memcached.MemcachedClient;

import org.junit.Before;
import org.junit.Test;
import org.springframework.cache.Cache;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.obrivel.cache.SpyMemcachedCacheManager;

public class SpringDaoTest {

	@SuppressWarnings("serial")
	@Table(name = "t_user")
	public static class User extends AbstractEntity<Integer> {
		@Id
		@GeneratedValue(strategy = GenerationType.IDENTITY)
		private Integer id;

		/**
		 * The table created in setUp has no default for user_name, yet a user inserted with a null
		 * name reads back x, so insert takes the default from this columnDefinition.
		 */
		@Column(name = "user_name", columnDefinition = "varchar(32) default 'x'")
		private String name;

		private Integer age;

		/**
		 * After a select the field still holds its initial text, so no column is read into it.
		 */
		@Transient
		private String note = "no column";

		public User() {
		}

		User(Integer id, String name, Integer age) {
			this.id = id;
			this.name = name;
			this.age = age;
		}

		public Integer getId() {
			return id;
		}
	}

	private SpringDao dao = new SpringDao();

	@Before
	public void setUp() {
		dao.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:dao" + System.nanoTime() + ";DB_CLOSE_DELAY=-1"));
		dao.update("create table t_user (id int auto_increment primary key, user_name varchar(32), age int)", null, null);
	}

	private User select(int id, Cache cache) throws Exception {
		return (User) dao.select(new User(id, null, null), "t_user", cache);
	}

	@Test
	public void entityWork() throws Exception {
		// Inserting one entity returns the generated key, and the batch returns one update count
		// per entity.
		assertEquals(1, ((Number) dao.insert(new User(null, "ann", 30), null)).intValue());
		assertArrayEquals(new int[] { 1, 1 }, dao.insert(new User[] { new User(null, "bob", 20), new User(null, "cy", 21) }, null));
		dao.insert(new User(null, null, 5), null);

		User user = select(1, null);
		assertEquals("ann", user.name);
		assertEquals(Integer.valueOf(30), user.age);
		assertEquals("no column", user.note);
		assertEquals("x", select(4, null).name);
		Collection<User> users = dao.selectMultiple(new User(2, null, null), null, null);
		assertEquals("bob", users.iterator().next().name);
		assertNull(select(9, null));

		// Null fields are left out of an update, so age stays 30.
		assertEquals(1, dao.update(new User(1, "ann2", null), null, null));
		assertEquals(Integer.valueOf(30), select(1, null).age);
		// The named column is written even when its value is null, which clears age while name
		// keeps ann2.
		assertEquals(1, dao.updateFileds(new User(1, null, null), Collections.singleton("AGE"), null, null));
		user = select(1, null);
		assertEquals("ann2", user.name);
		assertNull(user.age);

		assertEquals(1, dao.insertOrUpdate(new User(1, "ann3", 40), null, null));
		assertEquals("ann3", select(1, null).name);
		// With no id, insertOrUpdate inserts; ids 1 to 4 are taken, so the new row gets 5.
		assertEquals(1, dao.insertOrUpdate(new User(null, "dan", 50), null, null));
		assertEquals("dan", select(5, null).name);

		assertEquals(1, dao.delete(new User(2, null, null), null, null));
		assertArrayEquals(new int[] { 1, 1 }, dao.delete(new User[] { new User(3, null, null), new User(4, null, null) }, null, null));
		// After ids 2, 3 and 4 are deleted, ids 1 and 5 remain.
		assertEquals(Integer.valueOf(2), dao.queryForObject("select count(*) from t_user", null, null, Integer.class));
	}

	@Test
	public void cachedEntitiesAndQueries() throws Exception {
		MemcachedClient client = new MemcachedClient(new InetSocketAddress("127.0.0.1", 11211));
		try {
			SpyMemcachedCacheManager manager = new SpyMemcachedCacheManager();
			manager.setMemcached(client);
			manager.setUpdateTimeout(1000);
			// A cache name unique to this run keeps entries from earlier runs from answering; the
			// expiry map gives it 60.
			String name = "dao" + System.nanoTime();
			manager.setExpiredTime(Collections.singletonMap(name, 60));
			manager.afterPropertiesSet();
			Cache cache = manager.getCache(name);

			dao.insert(new User(null, "a b", 1), null);
			dao.insert(new User(null, "ab", 2), null);
			assertEquals("a b", select(1, cache).name);
			// Entity selects are cached under the table name and the id, joined by a colon.
			assertNotNull(cache.get("t_user:1"));
			dao.update("update t_user set user_name = 'behind' where id = 1", null, null);
			// A plain SQL update goes around the cache, so the cached row is still returned.
			assertEquals("a b", select(1, cache).name);
			// Updating the entity through the cache replaces the cached row.
			dao.update(new User(1, "new", null), "t_user", cache);
			assertEquals("new", select(1, cache).name);

			// values that differ only in white space keep their own cached rows
			String sql = "select age from t_user where user_name = ?";
			// Row 1 was renamed to new above, so its name is reset before it is queried by a b.
			dao.update("update t_user set user_name = 'a b' where id = 1", null, null);
			assertEquals(1, dao.query(sql, new Object[] { "a b" }, null, cache).get(0).get("AGE"));
			assertEquals(2, dao.query(sql, new Object[] { "ab" }, null, cache).get(0).get("AGE"));
			List<Map<String, Object>> page = dao.queryByPage(sql, new Object[] { "a b" }, null, 1, 10, cache);
			assertEquals(1, page.get(0).get("AGE"));
			assertEquals(2, dao.queryByPage(sql, new Object[] { "ab" }, null, 1, 10, cache).get(0).get("AGE"));

			// arrays, with and without the title row, are not taken for query's cached list
			assertEquals(2, dao.queryForArray(sql, new Object[] { "ab" }, null, false, cache)[0][0]);
			Object[][] titled = dao.queryForArray(sql, new Object[] { "ab" }, null, true, cache);
			assertEquals("AGE", titled[0][0]);
			assertEquals(2, titled[1][0]);
		} finally {
			client.shutdown();
		}
	}
}
