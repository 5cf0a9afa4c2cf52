/*
 * Exercises the static request helpers: overriding the method with a _method parameter, cleaning
 * and reading form maps, and building URLs under the context path. It also covers choosing among
 * Ant-style URL patterns and reading values named by a handler's @RequestMapping paths. Each test
 * builds Spring mock requests and checks the returned values directly.
 */
package com.obrivel.http;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;

public class RequestUtilTest {

	@RequestMapping("/user")
	public static class UserController {
		@RequestMapping({ "/{id}", "/{id}/view" })
		public void show() {
		}
	}

	@Test
	public void methodOverrideOnlyOnPost() {
		MockHttpServletRequest post = new MockHttpServletRequest("POST", "/x");
		post.addParameter("_method", "put");
		assertEquals("PUT", RequestUtil.getHttpMethod(new ServletWebRequest(post)));
		// Here the method is given in lower case and the override is ignored: only a POST honours
		// _method, and the result is upper case either way.
		MockHttpServletRequest get = new MockHttpServletRequest("get", "/x");
		get.addParameter("_method", "delete");
		assertEquals("GET", RequestUtil.getHttpMethod(new ServletWebRequest(get)));
	}

	@Test
	public void parameterMapsAndFormValues() {
		Map<String, String[]> form = new HashMap<String, String[]>();
		form.put("a", new String[] { " 1 " });
		form.put("ids[]", new String[] { " 7", "8 " });
		form.put("c", new String[0]);
		// The empty array for c is dropped, leaving a and ids[]; a single value is stored as a
		// plain string and is not trimmed.
		Map<String, Object> map = RequestUtil.cleanParameterMap(form);
		assertEquals(2, map.size());
		assertEquals(" 1 ", map.get("a"));
		assertNull(RequestUtil.cleanParameterMap(null));
		assertTrue(RequestUtil.isEmpty(map, "c"));

		// Reading trims the value, and the plain name ids finds the entry stored under ids[],
		// returning its first value; a[] likewise finds a.
		assertEquals("1", RequestUtil.getFormValue(map, "a"));
		assertEquals("7", RequestUtil.getFormValue(map, "ids"));
		assertArrayEquals(new String[] { "7", "8" }, RequestUtil.getFormValues(map, "ids"));
		assertArrayEquals(new String[] { "1" }, RequestUtil.getFormValues(map, "a[]"));
		assertNull(RequestUtil.getFormValues(map, "none"));
	}

	@Test
	public void urlUnderContextPathAndRoot() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setContextPath("/app");
		assertEquals("/app/user/list", RequestUtil.url(request, "user/list"));
		assertEquals("/app/user/list", RequestUtil.url(request, "/app/user/list"));
		// The path /application starts with the characters /app but not with the /app path
		// segment, so it still gets the prefix.
		assertEquals("/app/application/x", RequestUtil.url(request, "/application/x"));
		assertEquals("https://x/y", RequestUtil.url(request, "https://x/y"));
		request.setContextPath("");
		assertEquals("/user/list", RequestUtil.url(request, "user/list"));
		assertEquals("/user/list", RequestUtil.url(request, "/user/list"));
	}

	@Test
	public void urlPathMatcherPrefersExactThenLongest() {
		Map<String, Object> urls = new LinkedHashMap<String, Object>();
		urls.put("/user/**", "any");
		urls.put("/user/list/*", "list");
		urls.put("/user/list/1", "one");
		assertEquals("one", RequestUtil.urlPathMatcher(urls, "/user/list/1"));
		assertEquals("list", RequestUtil.urlPathMatcher(urls, "/user/list/2"));
		assertEquals("any", RequestUtil.urlPathMatcher(urls, "/user/2"));
		assertNull(RequestUtil.urlPathMatcher(urls, "/role"));
	}

	@Test
	public void mappingValuesAndUriVariables() throws Exception {
		HandlerMethod method = new HandlerMethod(new UserController(), "show");
		assertEquals(Arrays.asList("/user/{id}", "/user/{id}/view"), RequestUtil.getRequestMappingValues(method));

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/user/7");
		request.addParameter("name", "x");
		request.addParameter("tags", new String[] { "a", "b" });
		// Each name is trimmed. The name id comes from the {id} path variable, the empty name and
		// an unknown name both give null, and a parameter with two values comes back as a String
		// array.
		Object[] values = RequestUtil.getRequestValues(request, method, new String[] { "name", " id", "", "tags", "none" });
		assertEquals("x", values[0]);
		assertEquals("7", values[1]);
		assertNull(values[2]);
		assertArrayEquals(new String[] { "a", "b" }, (String[]) values[3]);
		assertNull(values[4]);
	}
}
