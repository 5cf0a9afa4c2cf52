/*
 * Supplies a handler parameter annotated with @Pagination and declared as MapWrapper, by wrapping
 * the search-condition map that PaginationHelper.getServerCondition builds from the annotation's
 * key, newSearch and history settings. Spring calls supportsParameter to pick this resolver and
 * then resolveArgument for each such parameter.
 */
package com.obrivel.pagination;

import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 查询分页对象查询条件的注入<br/>
 * 独立使用时才需要加入适配器中配置，如果指定了{@link RequestMappingHandlerAdapter}的
 * customArgumentResolvers或customArgumentResolvers属性则不必配置本类，因为在初始化调用方法中已经加入该类了<br/>
 * <property name="customArgumentResolvers">  <br/>
 * 		<list>  <br/>
 * 				<bean class="com.obrivel.pagination.PaginationMethodArgumentResolver"/>  <br/>
 * 		</list>  <br/>
 * </property>  <br/>
 * 请求连接形如：  <br/>
 * 1.index.jsp[GET]  <br/>
 * 2.index.jsp?pageno=1&pagesize=20[POST]  <br/>
 * 3.index.jsp?id=1&name=1&pageno=1&pagesize=20[POST]
 * 
 * @see ModelAttributeMethodProcessor
 * @see RequestMappingHandlerAdapter
 */
public class PaginationMethodArgumentResolver implements
		HandlerMethodArgumentResolver {

	@Override
	public MapWrapper resolveArgument(MethodParameter parameter,
			ModelAndViewContainer container, NativeWebRequest request,
			WebDataBinderFactory binderFactory) throws Exception {
		// The annotation is non-null here because supportsParameter accepts only annotated
		// parameters.
		Pagination anno = parameter.getParameterAnnotation(Pagination.class);
		// With the default empty key no session map is found, so unless newSearch is set the
		// result holds just the cleaned request parameters.
		Map<String, Object> map = PaginationHelper.getServerCondition(request,
				anno.value(), anno.newSearch(), anno.history());
		return new MapWrapper(map);
	}

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// Both conditions are required: a MapWrapper parameter without @Pagination is left to
		// other resolvers.
		if (ClassUtils.isAssignable(parameter.getParameterType(),
				MapWrapper.class) && parameter.hasParameterAnnotation(Pagination.class))
			return true;
		return false;
	}

}
