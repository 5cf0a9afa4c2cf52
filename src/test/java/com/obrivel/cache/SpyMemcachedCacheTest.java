/*
 * Runs the shared cache checks and extra operations against SpyMemcachedCache, using a
 * spymemcached client connected once per class to a local server. cache() builds a manager with
 * update timeout 1000 and expiry 60 for this instance's unique name. It also expects an unknown
 * name to give no cache.
 */
package com.obrivel.cache;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpyMemcachedCacheTest {

	private static MemcachedClient client;

	private String name = CacheContract.uniqueName("sc");

	@BeforeClass
	public static void connect() throws Exception {
		client = new MemcachedClient(new InetSocketAddress("127.0.0.1", 11211));
	}

	@AfterClass
	public static void disconnect() {
		client.shutdown();
	}

	private SpyMemcachedCache cache() {
		SpyMemcachedCacheManager manager = new SpyMemcachedCacheManager();
		manager.setMemcached(client);
		manager.setUpdateTimeout(1000);
		manager.setExpiredTime(Collections.singletonMap(name, 60));
		manager.afterPropertiesSet();
		assertNull(manager.getCache("unknown"));
		return (SpyMemcachedCache) manager.getCache(name);
	}

	@Test
	public void springCacheOnSpymemcached() throws Exception {
		SpyMemcachedCache cache = cache();
		CacheContract.check(cache);
		// The test expects a key containing a space to round-trip.
		cache.put("new york", "ny");
		assertEquals("ny", cache.get("new york").get());
	}

	@Test
	public void replaceBulkAndCounters() throws Exception {
		SpyMemcachedCache cache = cache();
		cache.put("a", "1");
		cache.put("b", "2");
		assertTrue(cache.replace("a", "3"));
		assertFalse(cache.replace("none", "3"));

		// Missing keys are left out of the bulk result instead of being mapped to null, hence size
		// 2.
		Map<String, Object> bulk = cache.getBulk("a", "b", "none");
		assertEquals(2, bulk.size());
		assertEquals("3", bulk.get("a"));
		assertEquals("2", bulk.get("b"));

		// On a missing key, incr stores and returns the default 10. The next call adds 5 to give
		// 15, decr takes 2 to give 13, and the asynchronous increment yields 14. A blank key
		// returns -1.
		assertEquals(10, cache.incr("n", 5, 10));
		assertEquals(15, cache.incr("n", 5, 10));
		assertEquals(13, cache.decr("n", 2, 0));
		assertEquals(Long.valueOf(14), cache.asyncIncr("n", 1).get());
		assertEquals(-1, cache.incr(" ", 1, 0));
	}
}
