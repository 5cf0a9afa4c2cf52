/*
 * Checks that the JSON and XML senders write the body with a UTF-8 content type and headers that
 * turn off caching. It also checks that a request is recognised by its X-Requested-With header and
 * an ajaxUpload parameter.
 */
package com.obrivel.http;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AjaxUtilsTest {

	@Test
	public void sendsJsonAndXmlUncached() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		AjaxUtils.sendJson(response, "{\"a\":\"中\"}");
		assertEquals("application/json;charset=utf-8", response.getContentType());
		// The length counts UTF-8 bytes, not characters: eight ASCII characters plus three bytes
		// for the one CJK character make 11.
		assertEquals(11, response.getContentLength());
		assertEquals("no-cache", response.getHeader("Pragma"));
		assertEquals("no-cache", response.getHeader("Cache-Control"));
		assertEquals(0L, response.getDateHeader("Expires"));
		assertEquals("{\"a\":\"中\"}", response.getContentAsString());

		response = new MockHttpServletResponse();
		AjaxUtils.sendXml(response, "<a/>");
		assertEquals("application/xml;charset=utf-8", response.getContentType());
		assertEquals("<a/>", response.getContentAsString());
	}

	@Test
	public void recognisesAjaxRequests() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertFalse(AjaxUtils.isAjaxRequest(request));
		assertFalse(AjaxUtils.isAjaxUploadRequest(request));
		// The header value is in lower case and the ajaxUpload parameter is empty, yet both checks
		// below still pass.
		request.addHeader("X-Requested-With", "xmlhttprequest");
		request.addParameter("ajaxUpload", "");
		assertTrue(AjaxUtils.isAjaxRequest(request));
		assertTrue(AjaxUtils.isAjaxUploadRequest(request));
	}
}
