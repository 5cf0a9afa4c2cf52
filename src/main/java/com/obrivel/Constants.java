package com.obrivel;

/**
 * 通用常量类接口
 *
 */
public interface Constants {
	
	/** 验证码保存在SESSION中的名字 */
	String CAPTCHA_SESSION_NAME = "captcha_code";
	
	/** 验证码功能页面参数名 */
	String CAPTCHA_INPUT_NAME = "captcha";
	
	/** 树形结构最顶层节点ID编号，统一使用"0" */
	String ROOT_DEFAULT_ID = "0";
	
	/** 生成的 TOKEN NAMESPACE */
	String TOKEN_NAMESPACE = "session_token";
	
	/** 生成的 TOKEN SPLIT */
	String TOKEN_SPLIT_CHAR = "-";
	
	/** 生成的 TOKEN NAME */
	String TOKEN_DEFAULT_NAME = "default_token_name";
	
	/** 分页的参数对象名称：页码 */
	String PAGINATION_PAGE_NO = "pageno";
	
	/** 分页的参数对象名称：每页记录数 */
	String PAGINATION_PAGE_SIZE = "pagesize";
	
	/** 分页的参数对象名称：跳转到页码 */
	String PAGINATION_GOTO_PAGE = "gotopage";
	
	/** 分页的参数对象名称：总页数 */
	String PAGINATION_TOTAL_PAGE = "totalpage";
	
	/** 分页的参数对象名称：总记录数 */
	String PAGINATION_TOTAL_ROWS = "totalrows";
	
	/** 查询结果列表的参数对象名称 */
	String SEARCH_RESULT_LIST = "resultList";
	
	/** 查询参数的变量名称前缀 */
	String SEARCH_INPUT_PREFIX = "search.";
	
	/* ----------------------------------------------------------------------------
	 * XML解析工具常量参数定义
	 */
	/** Xerces 的 feature 属性键前缀 */
	String XERCES_FEATURE_PREFIX = "http://apache.org/xml/features/";

	/** Xerces 的 property 属性键前缀 */
	String XERCES_PROPERTY_PREFIX = "http://apache.org/xml/properties/";
	
	/** Schema 校验功能 */
	String SCHEMA_VALIDATION_FEATURE = "validation/schema";

	/** Schema 地址属性 */
	String SCHEMA_NONS_LOCATION = "schema/external-noNamespaceSchemaLocation";
}
