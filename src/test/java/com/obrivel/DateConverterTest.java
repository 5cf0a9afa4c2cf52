/*
 * Registers DateConverter in a Spring conversion service. It expects the converter to try its
 * configured pattern first and then fall back to the default patterns.
 */
package com.obrivel;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.springframework.core.convert.support.DefaultConversionService;

public class DateConverterTest {

	@Test
	public void configuredPatternThenDefaults() throws Exception {
		DateConverter converter = new DateConverter();
		converter.setParsePatterns(Arrays.asList("dd.MM.yyyy"));
		DefaultConversionService service = new DefaultConversionService();
		service.addConverter(converter);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(sdf.parse("2015-01-02 00:00:00"), service.convert("02.01.2015", Date.class));
		assertEquals(sdf.parse("2015-01-02 10:20:00"), service.convert("2015-01-02 10:20", Date.class));
		// The slash form parses only because the defaults still apply after a custom pattern is
		// set.
		assertEquals(sdf.parse("2015-01-02 00:00:00"), service.convert("2015/01/02", Date.class));
		// Month 13 must give null instead of rolling over into the next year, and blank text must
		// also give null.
		assertNull(converter.convert("02.13.2015"));
		assertNull(converter.convert(" "));
	}
}
