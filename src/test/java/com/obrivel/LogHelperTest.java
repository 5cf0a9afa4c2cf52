/*
 * Tests LogHelper's daily file output under WEB-INF/log in the WebHome directory, and its global
 * level filter. The first test expects each message as a header line (logger name plus millisecond
 * timestamp) followed by the message text, with the exception and its stack frames after an error.
 * The second test expects an unknown level name to disable even error, and a blank level to leave
 * warn enabled.
 */
package com.obrivel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class LogHelperTest {

	@After
	public void reset() {
		LogHelper.setLogLevel("error");
		System.clearProperty("WebHome");
	}

	@Test
	public void writesEachMessageUnderItsOwnHeaderInTheDailyFile() throws Exception {
		File home = Files.createTempDirectory("web").toFile();
		new File(home, "WEB-INF").mkdir();
		System.setProperty("WebHome", home.getPath());
		LogHelper.setLogLevel("info");
		LogHelper log = LogHelper.getLog(LogHelperTest.class);
		log.info("first %s", "message");
		// The level is info here, so debug must be dropped; the fixed line indexes below depend on
		// it.
		log.debug("dropped");
		log.warn("second");
		log.error("what failed", new IllegalStateException("boom"));
		// a logger keeps the backend it was made with when the type is set later
		LogHelper.setLogType("slf4j");
		try {
			log.warn("third");
		} finally {
			LogHelper.setLogType(null);
		}

		// The file is named by the current date in yyyyMMdd form.
		File file = new File(home, "WEB-INF/log/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		List<String> lines = Files.readAllLines(file.toPath());
		// At least 8 lines: three header and message pairs, the exception line and at least one
		// stack frame, with the message from the slf4j period last.
		assertTrue(lines.size() > 7);
		String header = "com\\.obrivel\\.LogHelperTest \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";
		assertTrue(lines.get(0), lines.get(0).matches(header));
		assertEquals("first message", lines.get(1));
		assertTrue(lines.get(2), lines.get(2).matches(header));
		assertEquals("second", lines.get(3));
		assertTrue(lines.get(4), lines.get(4).matches(header));
		assertEquals("what failed", lines.get(5));
		assertEquals("java.lang.IllegalStateException: boom", lines.get(6));
		assertTrue(lines.get(7), lines.get(7).startsWith("\tat com.obrivel.LogHelperTest."));
		assertEquals("third", lines.get(lines.size() - 1));
	}

	@Test
	public void levelFilter() {
		// The logger is created before the level changes, so these checks show the level is read
		// globally at each call and is not fixed per logger.
		LogHelper log = LogHelper.getLog("levels");
		LogHelper.setLogLevel("warn");
		assertTrue(log.isErrorEnabled() && log.isWarnEnabled());
		assertFalse(log.isInfoEnabled());
		LogHelper.setLogLevel("  ");
		assertTrue(log.isWarnEnabled());
		LogHelper.setLogLevel("verbose");
		assertFalse(log.isErrorEnabled());
		LogHelper.setLogLevel("debug");
		assertTrue(log.isDebugEnabled());
	}
}
