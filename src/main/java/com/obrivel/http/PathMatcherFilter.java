/*
 * Servlet filter base that runs subclass logic only for requests whose lookup path matches one of
 * the configured Ant patterns, and passes every other request straight down the chain. The servlet
 * init reads the comma-separated patterns, trims each one, and then calls the subclass init. For
 * each request, doFilter resolves the path with UrlPathHelper and asks matches. A match goes to
 * the abstract HTTP overload, and anything else goes to chain.doFilter.
 */
package com.obrivel.http;

import com.obrivel.util.StringUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.util.UrlPathHelper;

/**
 * 
 * 注释：按请求路径过滤的Filter，init-param "patterns" 为逗号分隔的Ant路径，未配置时过滤全部请求
 *
 */
public abstract class PathMatcherFilter implements Filter {

	private PathMatcher matcher = new AntPathMatcher();

	private UrlPathHelper urlPathHelper = new UrlPathHelper();

	/**
	 * Null means no patterns were configured, and matches then accepts every path. Set once in
	 * init and read on every request.
	 */
	private String[] patterns = null;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		String str = StringUtils.trimToEmpty(filterConfig.getInitParameter("patterns"));
		if (str.length() > 0) {
			patterns = StringUtils.stripAll(str.split(","));
		}
		// Subclass initialisation runs after the patterns are parsed, so it already sees them.
		init();
	}

	/**
	 * 子类的初始化
	 */
	public abstract void init() throws ServletException;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		if (matches(urlPathHelper.getLookupPathForRequest(req))) {
			doFilter(req, (HttpServletResponse) response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * 匹配的请求的处理
	 */
	public abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException;

	@Override
	public void destroy() {
	}

	private boolean matches(String path) {
		if (patterns == null) {
			return true;
		}
		for (String pattern : patterns) {
			if (matcher.match(pattern, path)) {
				return true;
			}
		}
		return false;
	}
}
