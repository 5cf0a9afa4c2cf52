package com.obrivel.http;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.Filter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.FileSystemUtils;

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
	public void recordsTheBodyOfAMatchingRequest() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/user");
		request.setContent("name=a".getBytes());
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertSame(request, chain.getRequest());
		assertEquals("name=a", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void passesOtherRequestsOn() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/page");
		request.setContent("name=a".getBytes());
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertSame(request, chain.getRequest());
		assertFalse(file.exists());
		assertEquals("name=a", new String(ServletUtils.readRequestStream(request)));
	}
}
