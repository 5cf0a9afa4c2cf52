/*
 * Spring cache manager that hands out JMemcachedCache instances sharing one Whalin client. A cache
 * is created on the first getCache for its name and kept in a concurrent map. Only names that have
 * an entry in expiredTime get a cache; getCache returns null for any other name.
 */
package com.obrivel.cache;

import com.whalin.MemCached.MemCachedClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.cache.Cache;
import org.springframework.cache.transaction.AbstractTransactionSupportingCacheManager;

@SuppressWarnings("all")
public class JMemcachedCacheManager extends AbstractTransactionSupportingCacheManager {

	private int maxKeyLength = 250;
	
	private MemCachedClient memcached;
	
	/**
	 * Expiry in seconds for each cache name; the setter replaces the whole map.
	 */
	private Map<String, Integer> expiredTime = new HashMap<String, Integer>();
	
	private ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();
	
	@Override
	protected Collection<? extends Cache> loadCaches() {
		// Returns only the caches that getCache has already created, because the map fills on
		// demand.
		return caches.values();
	}

	@Override
	public Cache getCache(String name) {
		Cache cache = caches.get(name);
		if(cache != null) return cache;
		Integer expire = expiredTime.get(name);
		if(null == expire) return null;
		cache = new JMemcachedCache(memcached, name, expire, maxKeyLength);
		caches.put(name, cache);
		return cache;
	}
	
	/**
	 * Affects only caches created after this call, since each cache keeps its own copy.
	 */
	public void setMaxKeyLength(int maxKeyLength) {
		this.maxKeyLength = maxKeyLength;
	}
	
	public void setMemcached(MemCachedClient memcached) {
		this.memcached = memcached;
	}
	
	public void setExpiredTime(Map<String, Integer> expiredTimeMap) {
		this.expiredTime = expiredTimeMap;
	}
}
