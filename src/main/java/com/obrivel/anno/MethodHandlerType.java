package com.obrivel.anno;

import com.obrivel.util.ObjectUtils;

/**
 * 拦截器的类型
 * 
 */
public enum MethodHandlerType {

	/**
	 * 请求检查
	 */
	permit,
	
	/**
	 * TOKEN检查
	 */
	token,
	
	/**
	 * 日志记录
	 */
	log,
	
	/**
	 * 验证码检查
	 */
	captch,
	
	/**
	 * 参数校验
	 */
	valid,
	
	/**
	 * 数据源
	 */
	datasource;

	/**
	 * 检查是否包含该名称的拦截器名称
	 * @param source 拦截器名称列表
	 * @param dest 要检查的拦截器名称
	 * @return 存在则返回0或其他大于0的值，表示拦截器名称在拦截器名称列表的位置索引，不存在则返回-1
	 */
	public static int contain(MethodHandlerType[] source, MethodHandlerType dest) {
		// A null or empty list, or a null dest, gives -1. A null element inside source throws
		// here.
		if(ObjectUtils.isEmpty(source) || dest == null) return -1;
		for(int i = 0; i < source.length; i++) {
			if(source[i].equals(dest))
				return i;
		}
		return -1;
	}
	
	/**
	 * 检查是否包含该位置索引的数据源名称
	 * @param source 数据源列表
	 * @param position 要检查的数据源位置索引
	 * @return 存在则返回该位置的数据源名称，否则返回null
	 */
	public static String contain(String[] source, int position) {
		// A negative or out-of-range position gives null rather than throwing, so a -1 from the
		// other contain can be passed straight in.
		if(ObjectUtils.isEmpty(source) || position < 0 || position > source.length - 1)
			return null;
			
		return source[position];
	}
}
