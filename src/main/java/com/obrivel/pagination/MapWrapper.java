/*
 * Holds the map of paginated query conditions as one injectable object; the same map reference
 * given to the constructor is returned by getMap.
 */
package com.obrivel.pagination;

import java.util.Map;

/**
 * 分页查询条件的包装对象，由 {@link PaginationMethodArgumentResolver} 注入
 * 
 */
public class MapWrapper {

	private final Map<String, Object> map;

	public MapWrapper(Map<String, Object> map) {
		this.map = map;
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
