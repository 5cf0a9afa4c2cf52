/*
 * Adds entity CRUD and optional result caching, through Spring's Cache, on top of the inherited
 * JDBC calls. Entity methods ask SimpleBean2DBHelper for a bean's SQL, values and JDBC types. They
 * then run updateLob when the bean has LOB fields, and the plain inherited calls otherwise. Reads
 * try the cache first, fall back to the database and store what they load. Update and delete evict
 * the entity's key before they touch the database. Passing a null Cache turns caching off, because
 * getCache, putCache and evictCache each return early on a null cache.
 */
package com.obrivel.repository;

import com.obrivel.LogHelper;
import com.obrivel.util.ObjectUtils;
import com.obrivel.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.cache.Cache;

/**
 * dao层封装类，包括jdbc的全部方法和bean的CRUD相关方法，传入Cache可实现缓存
 */
public class SpringDao extends SpringJdbcDao {

	/**
	 * Shared by the cache helpers, which log each get, put and evict at debug level and log cache
	 * exceptions as errors.
	 */
	LogHelper log = LogHelper.getLog(SpringDao.class);

	/**
	 * The branches are checked in order: a LOB bean goes through updateLob even when its key is
	 * generated, and only a non-LOB bean with a generated key uses the inherited insert. Returns
	 * null when the helper builds no insert info.
	 */
	public Object insert(AbstractEntity<?> model, String table) throws Exception {

		SimpleBeanInfo info = SimpleBean2DBHelper.getInsertInfo(model, table);
		if (info == null) {
			return null;
		}

		if (info.getHasLob()) {
			return updateLob(info.getInsertSQL(), info.getFieldValues(), info.getFieldTypes(), 0);
		} else if (info.isGeneratedKey()) {
			return insert(info.getInsertSQL(), info.getFieldValues(), info.getFieldTypes());
		} else {
			return update(info.getInsertSQL(), info.getFieldValues(), info.getFieldTypes());
		}
	}

	/**
	 * The SQL and types come from the first model only, and each later model adds just its values,
	 * so every model must yield the same column list. An empty or null array gives an empty
	 * result, and null info for the first model gives null.
	 */
	public int[] insert(AbstractEntity<?>[] models, String table) throws Exception {
		if (models == null || models.length < 1) {
			return new int[0];
		}
		SimpleBeanInfo info = SimpleBean2DBHelper.getInsertInfo(models[0], table);
		if (info == null) {
			return null;
		}

		int[] intArry = new int[models.length];
		Object[][] objArry = new Object[models.length][info.getFieldValues().length];
		objArry[0] = info.getFieldValues();
		for (int i = 1; i < objArry.length; i++) {
			objArry[i] = SimpleBean2DBHelper.getInsertInfo(models[i], table).getFieldValues();
		}

		// A LOB batch runs one statement per row, because each row's streams go through updateLob
		// separately; the other case sends one JDBC batch.
		if (info.getHasLob()) {
			for (int i = 0; i < objArry.length; i++) {
				intArry[i] = updateLob(info.getInsertSQL(), objArry[i], info.getFieldTypes(), 0);
			}
			return intArry;
		} else {
			return batchUpdate(info.getInsertSQL(), objArry, info.getFieldTypes());
		}
	}

	/**
	 * The lookup passes a null cache, so it always asks the database and never answers from a
	 * possibly stale cached entry. On the insert path nothing is evicted, and the generated-key
	 * branch of insert is not used.
	 */
	public int insertOrUpdate(AbstractEntity<?> model, String table, Cache cache) throws Exception {
		Object modelOut = select(model, table, null);
		if (modelOut != null) {
			return update(model, table, cache);
		}
		SimpleBeanInfo info = SimpleBean2DBHelper.getInsertInfo(model, table);
		if (info == null) {
			return 0;
		}

		if (info.getHasLob()) {
			return updateLob(info.getInsertSQL(), info.getFieldValues(), info.getFieldTypes(), 0);
		} else {
			return update(info.getInsertSQL(), info.getFieldValues(), info.getFieldTypes());
		}
	}

	/**
	 * The key is evicted before the SQL is built, so the cached entry is dropped even when no
	 * update info results and 0 is returned.
	 */
	public int update(AbstractEntity<?> model, String table, Cache cache) throws Exception {
		evictCache(cache, makeEntityCacheKey(model, table));

		SimpleBeanInfo info = SimpleBean2DBHelper.getUpdateInfo(model, table);
		if (info == null) {
			return 0;
		}

		if (info.getHasLob()) {
			return updateLob(info.getUpdateSQL(), info.getUpdateValues(), info.getUpdateTypes(), 0);
		} else {
			return update(info.getUpdateSQL(), info.getUpdateValues(), info.getUpdateTypes());
		}
	}

	/**
	 * Works like update, but limits the SET clause to the named fields. The field names are passed
	 * to the helper exactly as given.
	 */
	public int updateFileds(AbstractEntity<?> model, Set<String> updatefileds, String table, Cache cache)
			throws Exception {
		evictCache(cache, makeEntityCacheKey(model, table));

		SimpleBeanInfo info = SimpleBean2DBHelper.getUpdateFiledsInfo(model, updatefileds, table);
		if (info == null) {
			return 0;
		}

		if (info.getHasLob()) {
			return updateLob(info.getUpdateSQL(), info.getUpdateValues(), info.getUpdateTypes(), 0);
		} else {
			return update(info.getUpdateSQL(), info.getUpdateValues(), info.getUpdateTypes());
		}
	}

	/**
	 * Deletes by the primary key values taken from the given entity, after evicting its table:id
	 * key.
	 */
	public int delete(AbstractEntity<?> id, String table, Cache cache) throws Exception {
		evictCache(cache, makeEntityCacheKey(id, table));

		SimpleBeanInfo info = SimpleBean2DBHelper.getDeleteInfo(id, table);
		return info != null ? update(info.getDeleteSQL(), info.getPrimaryValues(), info.getPrimaryTypes()) : 0;
	}

	public int[] delete(AbstractEntity<?>[] ids, String table, Cache cache) throws Exception {
		if (ids == null || ids.length < 1) {
			return new int[0];
		}
		SimpleBeanInfo info = SimpleBean2DBHelper.getDeleteInfo(ids[0], table);
		if (info == null) {
			return null;
		}

		Object[][] objArry = new Object[ids.length][info.getPrimaryValues().length];
		objArry[0] = info.getPrimaryValues();
		// The first key is evicted outside the loop, because the loop starts at 1 to reuse the
		// first entity's already built info.
		evictCache(cache, makeEntityCacheKey(ids[0], table));
		for (int i = 1; i < objArry.length; i++) {
			evictCache(cache, makeEntityCacheKey(ids[i], table));
			objArry[i] = SimpleBean2DBHelper.getDeleteInfo(ids[i], table).getPrimaryValues();
		}
		return batchUpdate(info.getDeleteSQL(), objArry, info.getPrimaryTypes());
	}

	/**
	 * Only the first returned row is mapped, into the runtime class of the id argument. When the
	 * cache is null, strKey stays null and the final putCache does nothing.
	 */
	public AbstractEntity<?> select(AbstractEntity<?> id, String table, Cache cache) throws Exception {
		String strKey = cache != null ? makeEntityCacheKey(id, table) : null;
		AbstractEntity<?> obj = cache != null && !ObjectUtils.isEmpty(strKey)
				? getCache(cache, strKey) : null;
		if (obj != null) {
			return obj;
		}

		SimpleBeanInfo info = SimpleBean2DBHelper.getSelectInfo(id, table);
		if (info == null) {
			return null;
		}
		List<Map<String, Object>> rows = query(info.getSelectSQL(), info.getPrimaryValues(), info.getPrimaryTypes());
		if (ObjectUtils.isEmpty(rows)) {
			return null;
		}

		obj = SimpleBean2DBHelper.map2Bean(rows.get(0), id.getClass());
		putCache(cache, strKey, obj);
		return obj;
	}

	public <T> Collection<T> selectMultiple(T id, String table, Cache cache) throws Exception {

		SimpleBeanInfo info = SimpleBean2DBHelper.getSelectInfo(id, table);
		if (info == null) {
			return null;
		}

		// The key is built from the select SQL and the primary values, not from table:id, so
		// entity evictions never clear it.
		String strKey = cache != null ? makeSQLCacheKey(info.getSelectSQL(), info.getPrimaryValues()) : null;
		List<T> lst = cache != null && !ObjectUtils.isEmpty(strKey) ? getCache(cache, strKey) : null;
		// A cached empty list counts as a miss and leads to a new query. An empty result returns
		// null rather than an empty collection.
		if (!ObjectUtils.isEmpty(lst)) {
			return lst;
		}
		List<Map<String, Object>> rows = query(info.getSelectSQL(), info.getPrimaryValues(), info.getPrimaryTypes());
		if (ObjectUtils.isEmpty(rows)) {
			return null;
		}
		lst = new ArrayList<T>(rows.size());
		for (Map<String, Object> map : rows) {
			// The cast is unchecked, so the beans are actually of id's class whatever T the caller
			// expects.
			lst.add((T) SimpleBean2DBHelper.map2Bean(map, id.getClass()));
		}
		putCache(cache, strKey, lst);
		return lst;
	}

	public List<Map<String, Object>> query(String sql, Object[] params, int[] paramTypes, Cache cache) {
		String strKey = cache != null ? makeSQLCacheKey(sql, params) : null;
		List<Map<String, Object>> lst = cache != null && !ObjectUtils.isEmpty(strKey)
				? getCache(cache, strKey) : null;
		// Results that ObjectUtils.isEmpty calls empty are neither served from the cache nor
		// stored by putCache, so each such query reaches the database again.
		if (!ObjectUtils.isEmpty(lst)) {
			return lst;
		}
		lst = super.query(sql, params, paramTypes);
		putCache(cache, strKey, lst);
		return lst;
	}

	public List<Map<String, Object>> queryByPage(String sql, Object[] params, int[] paramTypes, int pageno,
			int pagesize, Cache cache) {
		// Page number and size are part of the key, so each page is cached under its own entry.
		String strKey = cache != null ? makeSQLCacheKey(sql, params, pageno, pagesize) : null;
		List<Map<String, Object>> lst = cache != null && !ObjectUtils.isEmpty(strKey)
				? getCache(cache, strKey) : null;
		if (!ObjectUtils.isEmpty(lst)) {
			return lst;
		}
		lst = super.queryByPage(sql, params, paramTypes, pageno, pagesize);
		putCache(cache, strKey, lst);
		return lst;
	}

	public Object[][] queryForArray(String sql, Object[] params, int[] paramTypes, Boolean withTitle, Cache cache) {
		String strKey = cache != null ? makeSQLCacheKey(sql, params) : null;
		// Arrays are cached apart from query's lists, and apart for each withTitle value.
		if (strKey != null) {
			strKey = strKey + ":array:" + withTitle;
		}
		Object[][] arry = cache != null && !ObjectUtils.isEmpty(strKey)
				? getCache(cache, strKey) : null;
		if (!ObjectUtils.isEmpty(arry)) {
			return arry;
		}
		arry = super.queryForArray(sql, params, paramTypes, withTitle);
		putCache(cache, strKey, arry);
		return arry;
	}

	private String makeEntityCacheKey(AbstractEntity<?> model, String table) {
		// A null model gives a null key, which makes getCache and evictCache return without
		// touching the cache.
		if (model == null) {
			return null;
		}
		StringBuffer sbf = new StringBuffer(1000);
		// With table "user" and id 5 the key is "user:5". With an empty table it is just "5",
		// which can then clash across tables.
		if (ObjectUtils.isEmpty(table)) {
			sbf.append(model.getId());
		} else {
			sbf.append(table).append(":").append(model.getId());
		}
		return sbf.toString();
	}

	private String makeSQLCacheKey(String sql, Object[] params) {
		if (ObjectUtils.isEmpty(sql)) {
			return null;
		}
		StringBuffer sbf = new StringBuffer(1000);
		sbf.append(StringUtils.trimToEmpty(sql));
		// Without params the trimmed SQL is returned with its inner whitespace kept. With params,
		// whitespace is stripped from the SQL only, so values differing in spaces keep their own key.
		if (ObjectUtils.isEmpty(params)) {
			return sbf.toString();
		}
		// 去除SQL中的空字符
		sbf = new StringBuffer(sbf.toString().replaceAll("\\s", ""));
		for (Object p : params) {
			StringUtils.appendBuffer(sbf, String.valueOf(p), ":");
		}
		return sbf.toString();
	}

	private String makeSQLCacheKey(String sql, Object[] params, int pageno, int pagesize) {
		if (ObjectUtils.isEmpty(sql)) {
			return null;
		}
		StringBuffer sbf = new StringBuffer(1000);
		// Page number and size follow the trimmed SQL. For "select * from t", page 2 and size 10,
		// the key starts "select * from t:2:10", or "select*fromt:2:10" once params cause
		// whitespace removal from the SQL.
		sbf.append(StringUtils.trimToEmpty(sql)).append(":").append(pageno).append(":").append(pagesize);
		if (ObjectUtils.isEmpty(params)) {
			return sbf.toString();
		}
		sbf = new StringBuffer(sbf.toString().replaceAll("\\s", ""));
		for (Object p : params) {
			StringUtils.appendBuffer(sbf, String.valueOf(p), ":");
		}
		return sbf.toString();
	}

	@SuppressWarnings("unchecked")
	private <T> T getCache(Cache cache, String key) {
		if (cache == null || ObjectUtils.isEmpty(key)) {
			return null;
		}
		log.debug(String.format("cacheName:%s, get key:%s", cache.getName(), key));

		Cache.ValueWrapper value = null;
		try {
			value = cache.get(key);
		} catch (Exception e) {
			log.error(key, e);
		}
		return value != null ? (T) value.get() : null;
	}

	/**
	 * Put failures are logged and swallowed, so the database result is still returned to the
	 * caller.
	 */
	private void putCache(Cache cache, String key, Object value) {
		if (cache == null || ObjectUtils.isEmpty(key) || ObjectUtils.isEmpty(value)) {
			return;
		}
		log.debug(String.format("cacheName:%s, put key:%s", cache.getName(), key));
		try {
			cache.put(key, value);
		} catch (Exception e) {
			log.error(key, e);
		}
	}

	/**
	 * As with putCache, an evict failure is only logged, and the write that called it goes on.
	 */
	private void evictCache(Cache cache, String key) {
		if (cache == null || ObjectUtils.isEmpty(key)) {
			return;
		}
		log.debug(String.format("cacheName:%s, evict key:%s", cache.getName(), key));
		try {
			cache.evict(key);
		} catch (Exception e) {
			log.error(key, e);
		}
	}
}
