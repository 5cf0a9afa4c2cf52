/*
 * Shared checks for the memcached cache tests. check drives one Spring Cache through get, typed
 * get, put, putIfAbsent, evict and clear, including blank and 300-character keys. uniqueName gives
 * every test its own cache name, so entries left on the server by earlier runs do not collide.
 */
package com.obrivel.cache;

import static org.junit.Assert.*;

import org.springframework.cache.Cache;

/** The Spring Cache behaviour that both memcached caches share, run against the real server. */
class CacheContract {

	static void check(Cache cache) throws Exception {
		assertNull(cache.get("a"));
		cache.put("a", "1");
		assertEquals("1", cache.get("a").get());
		assertEquals("1", cache.get("a", String.class));
		assertNull(cache.get("missing", String.class));
		try {
			// A typed get of a stored String as Integer must throw IllegalStateException.
			cache.get("a", Integer.class);
			fail("a String is not an Integer");
		} catch (IllegalStateException e) {
		}
		cache.put(" ", "blank keys are ignored");
		assertNull(cache.get(" "));

		// putIfAbsent on an existing key returns the current value and leaves it unchanged; on a
		// new key it stores the value and returns null.
		assertEquals("1", cache.putIfAbsent("a", "2").get());
		assertEquals("1", cache.get("a").get());
		assertNull(cache.putIfAbsent("b", "2"));
		assertEquals("2", cache.get("b").get());

		cache.evict("b");
		assertNull(cache.get("b"));

		StringBuffer longKey = new StringBuffer();
		for (int i = 0; i < 300; i++) {
			longKey.append('k');
		}
		cache.put(longKey.toString(), "long");
		assertEquals("long", cache.get(longKey.toString()).get());

		cache.clear();
		assertNull(cache.get("a"));
		Thread.sleep(5);
		cache.put("c", "3");
		assertNull(cache.get("a"));
		assertEquals("3", cache.get("c").get());
	}

	static String uniqueName(String prefix) {
		// nanoTime makes the names differ between tests and runs, for example "jc" followed by a
		// number.
		return prefix + System.nanoTime();
	}
}
