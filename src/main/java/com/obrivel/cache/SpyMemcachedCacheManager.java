/*
 * Spring cache manager that creates SpyMemcachedCache instances, all sharing one spymemcached
 * client. Each cache is created on its first getCache and cached in a concurrent map. At creation,
 * each cache copies maxKeyLength and updateTimeout. getCache returns null for names with no entry
 * in expiredTime.
 */
package com.obrivel.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.spy.memcached.MemcachedClient;

import org.springframework.cache.Cache;
import org.springframework.cache.transaction.AbstractTransactionSupportingCacheManager;

@SuppressWarnings("all")
public class SpyMemcachedCacheManager extends AbstractTransactionSupportingCacheManager {

	private int maxKeyLength = 250;
	
	private long updateTimeout = 0;
	
	private MemcachedClient memcached;
	
	/**
	 * Expiry in seconds for each cache name, passed unchanged to memcached writes; the setter
	 * replaces the whole map.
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
		cache = new SpyMemcachedCache(memcached, name, expire, updateTimeout, maxKeyLength);
		caches.put(name, cache);
		return cache;
	}
	
	public void setMaxKeyLength(int maxKeyLength) {
		this.maxKeyLength = maxKeyLength;
	}
	
	/**
	 * Affects only caches created after this call, since each cache keeps its own copy of the
	 * value.
	 */
	public void setUpdateTimeout(long updateTimeout) {
		this.updateTimeout = updateTimeout;
	}
	
	public void setMemcached(MemcachedClient memcached) {
		this.memcached = memcached;
	}
	
	public void setExpiredTime(Map<String, Integer> expiredTimeMap) {
		this.expiredTime = expiredTimeMap;
	}
}
