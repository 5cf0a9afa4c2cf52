/*
 * Loads base-config.xml into a Spring context. It expects BaseConfig to return the greeting
 * property for a padded, upper-case key and null for the logger, loglevel and blank keys, and
 * expects the configured level and backend to reach LogHelper.
 */
package com.obrivel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class BaseConfigTest {

	@After
	public void reset() {
		// The log type, the log level and WebHome are process-wide state, so each is restored
		// after the test to avoid affecting other tests.
		LogHelper.setLogType(null);
		LogHelper.setLogLevel("error");
		System.clearProperty("WebHome");
	}

	@Test
	public void readsPropertiesAndSetsTheLogger() throws Exception {
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext("classpath:base-config.xml");
		try {
			assertEquals("hello", ctx.getBean("greeting").toString());
			assertEquals("hello", BaseConfig.getProperty(" GREETING "));
			assertNull(BaseConfig.getProperty("logger"));
			assertNull(BaseConfig.getProperty("loglevel"));
			assertNull(BaseConfig.getProperty(" "));

			LogHelper log = LogHelper.getLog(BaseConfigTest.class);
			assertTrue(log.isWarnEnabled());
			assertFalse(log.isInfoEnabled());
			// commons-logging is the backend, so nothing goes to the daily file
			File home = Files.createTempDirectory("web").toFile();
			new File(home, "WEB-INF").mkdir();
			System.setProperty("WebHome", home.getPath());
			log.error("to commons-logging");
			assertFalse(new File(home, "WEB-INF/log").exists());
		} finally {
			ctx.close();
		}
	}
}
