/*
 * Runs the shared cache checks and extra operations against JMemcachedCache on a local memcached
 * server. One SockIOPool named "obrivel" is started per class and shut down afterwards, and every
 * MemCachedClient here uses that pool. cache() builds a manager with expiry 60 for this instance's
 * unique name. It also expects an unknown name to give no cache and repeated lookups to return the
 * same instance.
 */
package com.obrivel.cache;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

public class JMemcachedCacheTest {

	private static SockIOPool pool;

	private String name = CacheContract.uniqueName("jc");

	@BeforeClass
	public static void startPool() {
		pool = SockIOPool.getInstance("obrivel");
		pool.setServers(new String[] { "127.0.0.1:11211" });
		pool.initialize();
	}

	@AfterClass
	public static void stopPool() {
		pool.shutDown();
	}

	private JMemcachedCache cache() {
		JMemcachedCacheManager manager = new JMemcachedCacheManager();
		manager.setMemcached(new MemCachedClient("obrivel"));
		manager.setExpiredTime(Collections.singletonMap(name, 60));
		manager.afterPropertiesSet();
		assertNull(manager.getCache("unknown"));
		assertSame(manager.getCache(name), manager.getCache(name));
		return (JMemcachedCache) manager.getCache(name);
	}

	@Test
	public void springCacheOnWhalinClient() throws Exception {
		JMemcachedCache cache = cache();
		CacheContract.check(cache);
		// under 250 characters, but longer once the client URL-encodes it
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < 50; i++) {
			key.append("a=b?");
		}
		cache.put(key.toString(), "encoded");
		assertEquals("encoded", cache.get(key.toString()).get());
	}

	@Test
	public void keepsEntriesForThirtyDays() {
		// 30 * 24 * 3600 is thirty days in seconds; the test expects an entry stored with that
		// expiry to be returned.
		JMemcachedCache cache = new JMemcachedCache(new MemCachedClient("obrivel"), name, 30 * 24 * 3600, 250);
		cache.put("a", "1");
		assertEquals("1", cache.get("a").get());
	}

	@Test
	public void addReplaceAndCounters() throws Exception {
		JMemcachedCache cache = cache();
		cache.put("a", "1");
		// add on an existing key keeps the old value, and replace on a missing key returns false.
		cache.add("a", "2");
		assertEquals("1", cache.get("a").get());
		assertTrue(cache.replace("a", "3"));
		assertEquals("3", cache.get("a").get());
		assertFalse(cache.replace("none", "3"));

		cache.add("n", "10");
		// The counter is stored as the text "10" and changed numerically: 10 + 5 = 15, then 15 - 2
		// = 13.
		assertEquals(15, cache.incr("n", 5));
		assertEquals(13, cache.decr("n", 2));
	}
}
