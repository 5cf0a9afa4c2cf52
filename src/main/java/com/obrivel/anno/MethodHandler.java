/*
 * Marks a method, at run time, with the interceptor kinds listed in types and the strings listed
 * in values; both stay empty unless given.
 */
package com.obrivel.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标示要用的拦截器
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface MethodHandler {

	public MethodHandlerType[] types() default {};
	
	public String[] values() default {};
}
