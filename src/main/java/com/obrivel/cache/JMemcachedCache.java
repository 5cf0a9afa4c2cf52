/*
 * Adapts a Whalin memcached client to Spring's Cache interface for one named cache. Every entry
 * key is prefixed with the cache name and a generation timestamp, which memcached stores under the
 * bare cache name. clear deletes that timestamp, so later keys are built with a new generation and
 * older entries are no longer read. Writes sync the generation first, and reads fetch it together
 * with the entry. put, get, evict, clear, add and replace log client errors instead of throwing
 * them.
 */
package com.obrivel.cache;

import com.whalin.MemCached.MemCachedClient;
import com.obrivel.LogHelper;
import com.obrivel.util.MD5Helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;

import org.springframework.cache.Cache;
import org.springframework.cache.support.SimpleValueWrapper;

public class JMemcachedCache implements Cache {

	LogHelper log = LogHelper.getLog(JMemcachedCache.class);
	
	private final MemCachedClient memcached;
	
	private final String cachename;
	
	private long expiredTime = 0;												//以毫秒为单位的超时时间
	
	private int max_key_length = 250;
	
	/**
	 * Stays -1 until syncTimeStamp or getCacheValue reads the generation, so keys built before
	 * that carry -1.
	 */
	private long local_timestamp = -1;											//	本地缓存的cachename的最新创建时间
	
	/**
	 * The manager passes the value from its per-name expiredTime map; for example 60 is stored as
	 * 60000 and passed as a Date on every entry write.
	 */
	public JMemcachedCache(MemCachedClient memcached, String cachename, int expiredTime, int maxKeyLength) {
		this.memcached = memcached;
		this.cachename = cachename;
		//毫秒转换
		this.expiredTime = expiredTime * 1000L;
		this.max_key_length = maxKeyLength;
	}

	@Override
	public void put(Object key, Object value) {
		if(!checkKey(key)) return;
		try{
			// Reading or creating the generation first makes makeKey prefix the key with the
			// current generation, so the entry is reachable only until the next clear.
			syncTimeStamp();
			memcached.set(makeKey(key), value, new Date(expiredTime));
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
			
			// A hit returns the stored value. On a miss, add stores the value only if no other
			// client stored the key in the meantime, and null is returned either way.
			if(cachedValue != null) return new SimpleValueWrapper(cachedValue);
			
			memcached.add(keyname, value, new Date(expiredTime));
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
			memcached.delete(makeKey(key));
		}catch(Exception e){
			log.error(String.valueOf(key), e);
		}
	}

	@Override
	public void clear() {
		try{
			// Deleting the generation key ends the current generation. The next put or putIfAbsent
			// finds no timestamp and adds a new one, and gets compare against that new value, so
			// old entries are never read again and are left to expire.
			memcached.delete(cachename);
		}catch(Exception e){
			log.error(cachename, e);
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
	
//	增加
	public void add(Object key, Object value) {
		if(!checkKey(key)) return;
		try{
			// Stores only when the key is absent; unlike put, it does not sync the generation
			// first.
			memcached.add(makeKey(key), value, new Date(expiredTime));
		}catch(Exception e) {
			log.error(String.valueOf(key), e);
		}
	}
	
//	更新
	public boolean replace(Object key, Object value) {
		boolean b = false;
		if(!checkKey(key)) return b;
		try{
			// Returns false for a blank key, a key absent on the server, or a failed call.
			b = memcached.replace(makeKey(key), value, new Date(expiredTime));
		}catch(Exception e){
			log.error(String.valueOf(key), e);
		}
		return b;
	}
	
	/**
	 * There is no blank-key check here: a null key throws NullPointerException from makeKey, and
	 * client errors reach the caller.
	 */
	public long incr(String key, long by) throws Exception {
		return this.memcached.incr(makeKey(key), by);
	}
	
	public long decr(String key, long by) throws Exception {
		return this.memcached.decr(makeKey(key), by);
	}
	
	
//	 ============================PRIVATE======================================
	
	private String makeKey(Object keyname) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		StringBuffer sbf = new StringBuffer(1000);
		// For example, cache "users", generation 42 and key 7 give "users.42.7"; before any sync
		// the key is "users.-1.7".
		sbf.append(this.cachename).append(".").append(this.local_timestamp).append(".").append(keyname.toString());
		String str = sbf.toString();
		byte[] bts = str.getBytes();
		// Keys longer than max_key_length once URL-encoded, as the client sends them, become the
		// MD5 string of their bytes. getBytes uses the platform charset.
		if(URLEncoder.encode(str, "UTF-8").length() > this.max_key_length) {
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
			// add succeeds only if no other client created the generation first. If it fails,
			// local_timestamp is left as it is, and the next read adopts the stored value.
			if(this.memcached.add(this.cachename, currentTimeStamp)) this.local_timestamp = currentTimeStamp;
		}else{
			if(this.local_timestamp != cachedTimeStamp) this.local_timestamp = cachedTimeStamp;
		}
	}
	
	//获取缓存值
	private Object getCacheValue(Object key) {
		try{
			String keyname = makeKey(key);
			// Fetches the generation and the entry in one round trip.
			Map<String, Object> map = memcached.getMulti(new String[] { this.cachename, keyname });
			long cachedTimeStamp = parseLong(map != null ? map.get(this.cachename) : null);
			// With no generation (never written, or cleared), every read is a miss.
			if(cachedTimeStamp < 1) return null;
			
			if(this.local_timestamp == cachedTimeStamp) return map.get(keyname);
			
			// The generation changed after the key was built, or this instance has not read it yet,
			// so rebuild the key and retry once. A second change is a miss.
			this.local_timestamp = cachedTimeStamp;
			keyname = makeKey(key);
			map = memcached.getMulti(new String[] { this.cachename, keyname });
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
		// Rejects null keys and keys whose toString is only white space; for example "  " fails,
		// while " a " passes and is used untrimmed.
		String str = key != null ? key.toString().trim() : "";
		return str.length() >= 1;
	}
}
