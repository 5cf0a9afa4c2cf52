/*
 * Covers the servlet helpers: dumping a request or response as text, finding the client address
 * through proxy headers, reading the body, and setting cache and cookie headers. It also fetches
 * IP details over HTTP. Most checks use Spring's mock request and response. The IP lookup goes
 * through a loopback HTTP server that is set as the JVM's HTTP proxy.
 */
package com.obrivel.http;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServletUtilsTest {

	@Test
	public void dumpsRequestAndResponse() {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/a");
		request.addHeader("Accept", "text/html");
		request.addHeader("Accept", "text/xml");
		request.addParameter("p", new String[] { "1", "2" });
		Cookie cookie = new Cookie("c", "v");
		cookie.setPath("/");
		request.setCookies(cookie, new Cookie("d", "w"));
		String str = ServletUtils.request2String(request);
		// Each entry starts on a new CRLF line, and repeated header or parameter values are joined
		// with ||.
		assertTrue(str, str.contains("\r\nHeader:Accept=text/html||text/xml"));
		assertTrue(str, str.contains("\r\nParameter:p=1||2"));
		// Each cookie is written as domain/path/name:value, with a semicolon between cookies. The
		// cookie c has a null domain and path /, giving null///c:v, while d has neither, giving
		// null/null/d:w.
		assertTrue(str, str.contains("\r\nCookies:null///c:v;null/null/d:w"));
		assertTrue(str, str.contains("\r\nMethod:POST"));

		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setStatus(404);
		response.addHeader("X-A", "1");
		response.addHeader("X-A", "2");
		str = ServletUtils.response2String(response);
		assertTrue(str, str.startsWith("\r\nStatus:404"));
		assertTrue(str, str.contains("\r\nHeader:X-A=1||2"));
	}

	@Test
	public void remoteAddrThroughForwardingHeaders() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The mock's default remote address is loopback, so the header is used. The list is split
		// on commas, entries are trimmed and unknown is skipped, which gives 127.0.0.9.
		request.addHeader("x-forwarded-for", "unknown, 127.0.0.9 ,127.0.0.8");
		assertEquals("127.0.0.9", ServletUtils.getRemoteAddr(request));
		request = new MockHttpServletRequest();
		// When X-Forwarded-For holds only unknown, X-Real-IP is read next.
		request.addHeader("X-Forwarded-For", "unknown");
		request.addHeader("X-Real-IP", "127.0.0.7");
		assertEquals("127.0.0.7", ServletUtils.getRemoteAddr(request));
		request = new MockHttpServletRequest();
		request.setRemoteAddr("127.0.0.6");
		assertEquals("127.0.0.6", ServletUtils.getRemoteAddr(request));
		// a client reaching the server directly cannot choose its address by header
		request = new MockHttpServletRequest();
		request.setRemoteAddr("203.0.113.5");
		request.addHeader("X-Forwarded-For", "127.0.0.9");
		assertEquals("203.0.113.5", ServletUtils.getRemoteAddr(request));
		assertEquals("unknown", ServletUtils.getRemoteAddr(null));
	}

	@Test
	public void bodyAndCacheHeaders() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The last byte is the only non-zero one, so a read that stops short of 3000 bytes fails
		// the comparison.
		byte[] body = new byte[3000];
		body[2999] = 9;
		request.setContent(body);
		assertArrayEquals(body, ServletUtils.readRequestStream(request));

		MockHttpServletResponse response = new MockHttpServletResponse();
		ServletUtils.setExpiresHeader(response, 60);
		assertEquals("private, max-age=60", response.getHeader("Cache-Control"));
		// Expires must be about 60 seconds ahead; the 50-second bound leaves slack for a slow run.
		assertTrue(response.getDateHeader("Expires") > System.currentTimeMillis() + 50000);
		response = new MockHttpServletResponse();
		ServletUtils.setNoCacheHeader(response);
		assertEquals("no-cache", response.getHeader("Pragma"));
		assertEquals("no-cache, no-store, max-age=0", response.getHeader("Cache-Control"));
		assertTrue(response.containsHeader("Expires"));
	}

	@Test
	public void cookies() {
		MockHttpServletResponse response = new MockHttpServletResponse();
		ServletUtils.setCookie(response, "name", " a b中 ", null, 60);
		// A blank name adds no cookie, which is why only two cookies are counted below.
		ServletUtils.setCookie(response, " ", "x", null, 60);
		ServletUtils.setCookies(response, Collections.singletonMap("k", "v&w"), "/app", 10);
		Cookie[] cookies = response.getCookies();
		assertEquals(2, cookies.length);
		// The value is trimmed, then URL-encoded as UTF-8: the inner space becomes + and the
		// three-byte character becomes three percent escapes. A null path becomes /.
		assertEquals("a+b%E4%B8%AD", cookies[0].getValue());
		assertEquals("/", cookies[0].getPath());
		assertEquals("v%26w", cookies[1].getValue());
		assertEquals("/app", cookies[1].getPath());

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setCookies(cookies);
		// Reading the cookie decodes the value back to its trimmed text.
		assertEquals("a b中", ServletUtils.getCookie(request, "name"));
		assertNull(ServletUtils.getCookie(request, "none"));
		// a browser sends a cookie's name and value only
		request.setCookies(new Cookie("k", "v"));
		response = new MockHttpServletResponse();
		// Removal sends the cookie again with max age 0 and path /, because the copy in the
		// request carries no path.
		ServletUtils.removeCookie(request, response, "k");
		assertEquals(0, response.getCookie("k").getMaxAge());
		assertEquals("/", response.getCookie("k").getPath());
	}

	@Test
	public void ipInfoFromTheLookupServiceStandIn() throws Exception {
		// Stand-in for the external IP lookup service, reached as an HTTP proxy on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler echoes the host of the absolute URI that a proxy receives and whatever
		// follows ip= in the query. The reply therefore shows which host and address the lookup
		// asked for.
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String query = exchange.getRequestURI().getQuery();
				byte[] reply = ("{\"host\":\"" + exchange.getRequestURI().getHost() + "\",\"region\":\"of "
						+ query.substring(query.indexOf("ip=") + 3) + "\"}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream os = exchange.getResponseBody();
				os.write(reply);
				os.close();
			}
		});
		server.start();
		// These standard properties make java.net HTTP URL connections use the loopback server as
		// proxy; port 0 above let the system pick a free port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			// The trailing CRLF shows that the method appends one after the reply line it reads.
			assertEquals("{\"host\":\"ip.taobao.com\",\"region\":\"of 127.0.0.5\"}\r\n",
					ServletUtils.getIpInfoByTaobao("127.0.0.5"));
		} finally {
			// Clearing the properties in finally keeps later tests in the same JVM off the proxy
			// even when the assertion fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
