/*
 * Calls the request-logging filter the way a container would: it is first initialised with
 * comma-separated path patterns, then given a request, a response and a chain. A POST under a
 * matching pattern must have its body written to the log file and still be readable by the servlet
 * behind the chain. Any other request must go on unwrapped and leave no file.
 */
package com.obrivel.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.DelegatingServletInputStream;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;

public class LogRequestAndResponseFilterTest {

	/** The file the filter names: relative to the working folder on this system. */
	private final File file = new File("D:/temp/request.txt");

	/** Called as a servlet container calls it. */
	private Filter filter = new LogRequestAndResponseFilter();

	@Before
	public void setUp() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("patterns", "/api/**, /upload");
		filter.init(config);
	}

	@After
	public void tearDown() {
		FileSystemUtils.deleteRecursively(new File("D:"));
	}

	@Test
	public void recordsTheBodyOfAMatchingRequestAfterTheHandlerReadsIt() throws Exception {
		// a container's request stream can be read once
		final ServletInputStream once = new DelegatingServletInputStream(new ByteArrayInputStream("name=a".getBytes()));
		// Overriding getInputStream makes the body readable only once, so the test fails if the
		// filter reads the body without handing the same bytes on.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/user") {
			@Override
			public ServletInputStream getInputStream() {
				return once;
			}
		};
		final StringBuffer body = new StringBuffer();
		MockFilterChain chain = new MockFilterChain(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				body.append(StreamUtils.copyToString(req.getInputStream(), Charset.forName("UTF-8")));
			}
		});
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertEquals("name=a", body.toString());
		// The file holds exactly the body text, with nothing written around it.
		assertEquals("name=a", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void passesOtherRequestsOn() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/page");
		request.setContent("name=a".getBytes());
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		// The chain received the very same object, so the filter did not wrap a request that
		// matched no pattern.
		assertSame(request, chain.getRequest());
		assertFalse(file.exists());
		assertEquals("name=a", new String(ServletUtils.readRequestStream(request)));
	}
}
