package com.obrivel.pagination;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 通过注解获取查询分页
 * 请求连接形如：
 * 1.index.jsp[GET][POST]
 * 2.index.jsp?pageno=1&pagesize=20
 * 3.index.jsp?id=1&name=1&pageno=1&pagesize=20
 * 4.index.jsp?[POST]
 * 5.index.jsp?pagesize=1&pagesize=10[POST]
 * 6.index.jsp?id=1&name=1&pageno=1&pagesize=20[POST]	注意！id和name是包含在post请求的body中的
 * 
 * 	值得注意的是，如果采用@SessionAttributes("search")或许可以减少对服务器的压力，
 * 但是切记要做登录控制
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Pagination {

	/**
	 * 唯一标识添加到Session中的对象
	 * 
	 * @return
	 */
	String value() default "";

	/**
	 * 默认采用session中分页记录的查询条件 <br/>
	 * true表示采用POST中提交的查询条件作为分页查询条件 <br/>
	 * 
	 * @return
	 */
	boolean newSearch() default false;

	/**
	 * 是否采用session中分页中上次记录的查询条件，该选项具有最高优先级 <br/>
	 * 
	 * @return
	 */
	boolean history() default false;

}
