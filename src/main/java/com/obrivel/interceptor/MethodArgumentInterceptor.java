/*
 * Lets a subclass resolve the value of one handler-method parameter outside Spring's normal
 * invocation by reusing the argument resolvers of the RequestMappingHandlerAdapter.
 * resolveArgument picks a resolver through getArgumentResolver, builds a fresh web request and
 * model container for the current request, and supplies a data binder factory from
 * getDataBinderFactory, which mirrors the adapter's own handling of @InitBinder methods. Both
 * lookups are cached in concurrent maps keyed by parameter and by controller type, so repeated
 * calls skip the scan and reflection.
 */
package com.obrivel.interceptor;

import com.obrivel.LogHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.util.Assert;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.method.HandlerMethodSelector;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.InvocableHandlerMethod;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ServletRequestDataBinderFactory;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * 提供对象参数注入{@link HandlerMethodArgumentResolver}的拦截器
 * 
 */
public class MethodArgumentInterceptor extends HandlerInterceptorAdapter {
	LogHelper log = LogHelper.getLog(MethodArgumentInterceptor.class);
	/**
	 * Field-injected after construction; only its WebBindingInitializer is used, when data binder
	 * factories are built.
	 */
	@Autowired
	private RequestMappingHandlerAdapter adapter;
	/**
	 * Filled once in the constructor from the adapter, and its order matters because the first
	 * resolver that supports a parameter wins.
	 */
	private List<HandlerMethodArgumentResolver> argumentResolvers;

	@Autowired
	public MethodArgumentInterceptor(
			RequestMappingHandlerAdapter requestMappingHandlerAdapter) {
		if (argumentResolvers == null) {
			argumentResolvers = requestMappingHandlerAdapter
					.getArgumentResolvers();
		}
	}

	/**
	 * Only resolvers that were found are cached, so a parameter no resolver supports is scanned
	 * again on every call.
	 */
	private final Map<MethodParameter, HandlerMethodArgumentResolver> argumentResolverCache = new ConcurrentHashMap<MethodParameter, HandlerMethodArgumentResolver>(
			256);
	private final Map<Class<?>, Set<Method>> initBinderCache = new ConcurrentHashMap<Class<?>, Set<Method>>(
			64);

	/**
	 * 针对method的指定parameter，生成合适的值<br/>
	 * 该方法的执行顺序是在经过interceptor处理之后但是在方法被执行（反射）之前
	 * 
	 * @param request
	 * @param response
	 * @param parameter
	 *            生成值时需要的参数
	 * @return
	 * @throws Exception
	 */
	protected Object resolveArgument(HttpServletRequest request,
			HttpServletResponse response, HandlerMethod method,
			MethodParameter parameter) throws Exception {
		// A null resolver makes Assert throw IllegalArgumentException with the parameter type's
		// name instead of failing later.
		HandlerMethodArgumentResolver resolver = getArgumentResolver(parameter);
		Assert.notNull(resolver, String.format(
				"Unknown parameter type [%s]", //
				parameter.getParameterType().getName()));
		ServletWebRequest webRequest = new ServletWebRequest(request, response);
		ModelAndViewContainer mavContainer = new ModelAndViewContainer();
		// Copies input flash attributes into the container so resolvers that read the model see
		// them as in a normal invocation.
		mavContainer.addAllAttributes(RequestContextUtils
				.getInputFlashMap(request));
		WebDataBinderFactory webDataBinderFactory = getDataBinderFactory(method);
		return resolver.resolveArgument(parameter, mavContainer,
				webRequest, webDataBinderFactory);
	}

	/**
	 * 将传入的{@link MethodParameter}和{@link HandlerMethodArgumentResolver}对照
	 * 存入内部cache中，方便反复调用{@link #resolveArgument(HttpServletRequest,
	 * HttpServletResponse, HandlerMethod, MethodParameter)}
	 * 
	 * @param parameter
	 * @return
	 */
	private HandlerMethodArgumentResolver getArgumentResolver(
			MethodParameter parameter) {
		HandlerMethodArgumentResolver result = argumentResolverCache
				.get(parameter);
		if (result == null) {
			for (HandlerMethodArgumentResolver methodArgumentResolver : argumentResolvers) {
				log.debug(String.format("Testing if argument resolver [%s] supports [%s]",
						methodArgumentResolver, parameter.getGenericParameterType()));
				if (methodArgumentResolver.supportsParameter(parameter)) {
					result = methodArgumentResolver;
					// Cached only after supportsParameter succeeds, because ConcurrentHashMap
					// rejects null values.
					argumentResolverCache.put(parameter, result);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 由请求服务的method自动配置{@link WebDataBinderFactory}使用的DataBinder()
	 * 
	 * @see org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter#getDataBinderFactory
	 * 
	 * @param handlerMethod
	 * @return
	 */
	private WebDataBinderFactory getDataBinderFactory(
			HandlerMethod handlerMethod) {
		Class<?> handlerType = handlerMethod.getBeanType();
		Set<Method> methods = initBinderCache.get(handlerType);
		if (methods == null) {
			// Uses the adapter's own filter, so the methods found are the @InitBinder methods
			// Spring would run for this controller.
			methods = HandlerMethodSelector.selectMethods(handlerType,
					RequestMappingHandlerAdapter.INIT_BINDER_METHODS);
			initBinderCache.put(handlerType, methods);
		}
		Object bean = handlerMethod.getBean();
		// The cached Method objects are wrapped anew on each call so they are invoked on the
		// current bean instance.
		List<InvocableHandlerMethod> initBinderMethods = new ArrayList<InvocableHandlerMethod>();
		for (Method method : methods) {
			initBinderMethods.add(new InvocableHandlerMethod(bean, method));
		}
		return new ServletRequestDataBinderFactory(initBinderMethods,
				adapter.getWebBindingInitializer());
	}
}
