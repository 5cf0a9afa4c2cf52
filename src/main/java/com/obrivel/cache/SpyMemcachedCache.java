/*
 * Adapts a spymemcached client to Spring's Cache interface for one named cache, using a generation
 * scheme. Each entry key is prefixed with the cache name and a timestamp kept in memcached under
 * the bare cache name. clear deletes that timestamp, so keys built afterwards differ from the old
 * ones. spymemcached writes are asynchronous. When updateTimeout is positive, each write waits up
 * to that many milliseconds and is cancelled if it fails or times out. Otherwise put, putIfAbsent,
 * evict and clear return without waiting.
 */
package com.obrivel.cache;

import com.obrivel.LogHelper;
import com.obrivel.util.MD5Helper;
import com.obrivel.util.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.MemcachedClient;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

public class SpyMemcachedCache implements Cache {

	LogHelper log = LogHelper.getLog(SpyMemcachedCache.class);
	
	/**
	 * 30 days in seconds (2,592,000), the largest relative expiry memcached accepts, since larger
	 * values are read as absolute Unix times. It is used only for the generation key.
	 */
	private final int MAX_EXP_TIME = 30 * 24 * 60 * 60;										//30天最大超时时间
	
	private final MemcachedClient memcached;
	
	private final String cachename;
	
	/**
	 * Passed to memcached unchanged on every entry write.
	 */
	private int expiredTime = 0;															//以秒为单位的超时时间
	
	private int max_key_length = 250;
	
	/**
	 * Milliseconds to wait on each asynchronous write. At 0 or less, put, putIfAbsent, evict and
	 * clear do not wait, while replace and syncTimeStamp wait without limit.
	 */
	private long updateTimeout = 0;

	/**
	 * Stays -1 until the generation is first read or created, so keys built before that carry -1.
	 */
	private long local_timestamp = -1;														//	本地缓存的cachename的最新创建时间
	
	public SpyMemcachedCache(MemcachedClient memcached, String cachename, int expiredTime, long updateTimeout, int maxKeyLength) {
		this.memcached = memcached;
		this.cachename = cachename;
		this.expiredTime = expiredTime;
		this.updateTimeout = updateTimeout;
		this.max_key_length = maxKeyLength;
	}

	@Override
	public void put(Object key, Object value) {
		if(!checkKey(key)) return;
		
		try{
			// Syncing first makes makeKey use the current generation, so the entry is reachable
			// only until the next clear.
			syncTimeStamp();
			Future<Boolean> future = memcached.set(makeKey(key), this.expiredTime, value);
			if(this.updateTimeout > 0) {	//设置了异步时间，则尝试取得对应的异步等待时间的结果
				try{
					// A timeout or failure cancels the write, and the outcome is not reported to
					// the caller.
					future.get(this.updateTimeout, TimeUnit.MILLISECONDS);
				}catch(Exception e1){ 
					future.cancel(false);	//取消执行任务
				}
			}
		}catch(Exception e){ 
			log.error(String.valueOf(key), e); 
		}
	}

	@Override
	public ValueWrapper putIfAbsent(Object key, Object value) {
		if(!checkKey(key)) return null;
		
		try{
			syncTimeStamp();
			String keyname = makeKey(key);
			Object cachedValue = memcached.get(keyname);
			// A hit returns the stored value. On a miss, add stores the value only if the key is
			// still absent, and null is returned either way.
			if(cachedValue != null) return new SimpleValueWrapper(cachedValue);
			Future<Boolean> future = memcached.add(keyname, this.expiredTime, value);
			if(this.updateTimeout > 0) {	//设置了异步时间，则尝试取得对应的异步等待时间的结果
				try{
					future.get(this.updateTimeout, TimeUnit.MILLISECONDS);
				}catch(Exception e1){ 
					future.cancel(false);
				}
			}
		}catch(Exception e){ 
			log.error(String.valueOf(key), e); 
		}
		return null;
	}

	@Override
	public ValueWrapper get(Object key) {
		// Blank keys never reach the server and read as a miss.
		Object value = checkKey(key) ? getCacheValue(key) : null;
		return value != null ? new SimpleValueWrapper(value) : null;
	}

	@SuppressWarnings("unchecked")
    @Override
    public <T> T get(Object key, Class<T> type) {
		if(!checkKey(key)) return null;
		Object value = getCacheValue(key);
		// A miss gives null; only a value of another type throws.
		if (value != null && type != null && !type.isInstance(value)) {
			throw new IllegalStateException("Cached value is not of required type [" + type.getName() + "]: " + value);
		}
		return (T)value;
	}

	@Override
	public void evict(Object key) {
		if(!checkKey(key)) return;
		try{
			// The key is built from the generation this instance last saw; evict does not re-read
			// it first.
			Future<Boolean> future = memcached.delete(makeKey(key));
			if(this.updateTimeout > 0) {	//设置了异步时间，则尝试取得对应的异步等待时间的结果
				try{
					future.get(this.updateTimeout, TimeUnit.MILLISECONDS);
				}catch(Exception e1){ 
					future.cancel(false);
				}
			}
		}catch(Exception e){
			log.error(String.valueOf(key), e);
		}
	}

	@Override
	public void clear() {
		try{
			// Deleting the generation key ends the current generation. The next write adds a new
			// timestamp, and reads compare against it, so old entries are never read again and are
			// left to expire.
			Future<Boolean> future = memcached.delete(this.cachename);
			if(this.updateTimeout > 0) {	//设置了异步时间，则尝试取得对应的异步等待时间的结果
				try{
					future.get(this.updateTimeout, TimeUnit.MILLISECONDS);
				}catch(Exception e1){ 
					future.cancel(false);
				}
			}
		}catch(Exception e){
			log.error(this.cachename, e);
		}
	}

	@Override
	public String getName() {
		return this.cachename;
	}

	@Override
	public Object getNativeCache() {
		return this.memcached;
	}
	
//	更新
	public boolean replace(String key, Object value) {
		if(!checkKey(key)) return false;
		
		try{
			Future<Boolean> future = memcached.replace(makeKey(key), this.expiredTime, value);
			if(this.updateTimeout > 0) {	//设置了异步时间，则尝试取得对应的异步等待时间的结果
				try{
					future.get(this.updateTimeout, TimeUnit.MILLISECONDS);
				}catch(Exception e1){ 
					future.cancel(false);
				}
			}
			// After the bounded wait this blocks for the result; a cancelled write makes get
			// throw, so the method returns false. When updateTimeout is 0, it simply waits for the
			// server's answer.
			return future.get().booleanValue();
		}catch(Exception e){
			log.error(String.valueOf(key), e);
			return false;
		}
	}
	
	/**
	 * Fetches many keys in one call and returns the values under the caller's own names. The keys
	 * are built from the last seen generation without re-reading it, and the generation key is
	 * requested but left out of the result.
	 */
	public Map<String, Object> getBulk(String... keys) throws Exception {
		if(keys == null || keys.length < 1) return null;
		
		String keyname = null;
		Set<String> setKeys = new HashSet<String>(keys.length + 1);
		Map<String, String> mapNames = new HashMap<String, String>(keys.length);
		
		for(String key : keys) {
			keyname = makeKey(key);
			setKeys.add(keyname);
			mapNames.put(keyname, key);
		}
		
		setKeys.add(this.cachename);
		
		Map<String, Object> mapTmp = this.memcached.getBulk(setKeys);
		
		// Null when nothing came back, as well as for a null or empty keys array.
		if(mapTmp == null || mapTmp.isEmpty()) return null;
		
		Map.Entry<String, Object> entry = null;
		Map<String, Object> mapReturn = new HashMap<String, Object>(mapTmp.size());
		Iterator<Map.Entry<String, Object>> it = mapTmp.entrySet().iterator(); 
		while(it.hasNext()) {
			entry = it.next();
			keyname = mapNames.get(entry.getKey()); //丢弃cachename和不存在的对应的key
			if(keyname != null) mapReturn.put(keyname, entry.getValue());
		}
		return mapReturn;
	}
	
	public long incr(String key, int by, long defaultValue) throws Exception {
		// Blank keys return -1 without calling the server. For an absent key, spymemcached stores
		// defaultValue.
		return checkKey(key) ? this.memcached.incr(makeKey(key), by, defaultValue) : -1;
	}
	
	public long decr(String key, int by, long defaultValue) throws Exception {
		return checkKey(key) ? this.memcached.decr(makeKey(key), by, defaultValue) : -1;
	}
	
	public Future<Long> asyncIncr(String key, int by) throws Exception {
		// There is no blank-key check here; a null key throws NullPointerException from makeKey.
		return this.memcached.asyncIncr(makeKey(key), by);
	}
	
	public Future<Long> asyncDecr(String key, int by) throws Exception {
		return this.memcached.asyncDecr(makeKey(key), by);
	}
	
	
//	 ============================PRIVATE======================================
	
	private String makeKey(Object keyname) throws NoSuchAlgorithmException {
		StringBuffer sbf = new StringBuffer(1000);
		sbf.append(this.cachename).append(".").append(this.local_timestamp).append(".").append(keyname.toString());
		String str = sbf.toString();
		byte[] bts = str.getBytes();
		// Keys longer than max_key_length bytes become their MD5 string; e.g. 251 bytes with the
		// default 250. So do keys with white space, which memcached does not take.
		if(bts.length > this.max_key_length || StringUtils.containsWhitespace(str)) {
			MD5Helper md5 = new MD5Helper();
			return md5.md5Bytes2String(md5.hash(bts));
 		}
		return str;
	}
	
	private void syncTimeStamp() {
		// A missing or non-numeric generation parses to -1 and counts as absent.
		long cachedTimeStamp = parseLong(this.memcached.get(this.cachename));
		if(cachedTimeStamp < 1) {
			long currentTimeStamp = System.currentTimeMillis();
			// The generation key gets the 30-day maximum instead of expiredTime, so it outlives
			// ordinary entries but still ends; the next write after that starts a new generation.
			Future<Boolean> future = this.memcached.add(this.cachename, MAX_EXP_TIME, currentTimeStamp);
			if(this.updateTimeout > 0) {
				try {
					// local_timestamp changes only when this client's add succeeded. A lost race
					// or a timed-out add leaves it for getCacheValue to correct on the next read.
					if(future.get(this.updateTimeout, TimeUnit.MILLISECONDS).booleanValue()) this.local_timestamp = currentTimeStamp;
				} catch (Exception e) {
					future.cancel(false);
				}
			}else {
				try {
					if(future.get().booleanValue()) this.local_timestamp = currentTimeStamp;
				} catch (Exception e) {
					future.cancel(false);
				}
			}
		}else{
			if(this.local_timestamp != cachedTimeStamp) this.local_timestamp = cachedTimeStamp;
		}
	}
	
	//获取缓存值
	private Object getCacheValue(Object key) {
		try{
			String keyname = makeKey(key);
			Set<String> setKeys = new HashSet<String>(2);
			setKeys.add(this.cachename);
			setKeys.add(keyname);
			// getBulk returns only keys that exist, so a missing entry yields null from map.get.
			Map<String, Object> map = memcached.getBulk(setKeys);
			long cachedTimeStamp = parseLong(map != null ? map.get(this.cachename) : null);
			// With no generation (never written, or cleared), every read is a miss.
			if(cachedTimeStamp < 1) return null;
			
			if(this.local_timestamp == cachedTimeStamp) return map.get(keyname);
			
			// The generation changed, or this instance has not read it yet, so rebuild the key with
			// the new timestamp and retry once. A second change is a miss.
			this.local_timestamp = cachedTimeStamp;
			keyname = makeKey(key);
			setKeys.clear();
			setKeys.add(this.cachename);
			setKeys.add(keyname);
			map = memcached.getBulk(setKeys);
			cachedTimeStamp = parseLong(map != null ? map.get(this.cachename) : null);
			if(cachedTimeStamp < 1) return null;
			
			if(this.local_timestamp == cachedTimeStamp) return map.get(keyname);
			
			this.local_timestamp = cachedTimeStamp;
		}catch(Exception e){
			log.error(String.valueOf(key), e);
		}
		return null;
	}
	
	//尝试转换Long数据
	private long parseLong(Object longValue) {
		// Returns -1 for null, blank or non-numeric values, which callers treat as no generation.
		if(longValue == null) return -1;
		String str = String.valueOf(longValue).trim();
		if(str.length() < 1) return -1;
		try{
			return Long.parseLong(str);
		}catch(Exception e){
			return -1;
		}
	}
	
	//检查key值的合法性
	private boolean checkKey(Object key) {
		// Rejects null keys and keys whose toString is only white space; a key with surrounding
		// spaces passes and is used untrimmed.
		String str = key != null ? key.toString().trim() : "";
		return str.length() >= 1;
	}
}
