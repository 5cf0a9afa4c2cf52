/*
 * Spring converter from String to Date. It tries the injected parsePatterns first and falls back
 * to the default DateUtils.parseDate when no patterns are set or that parse returns null.
 */
package com.obrivel;

import com.obrivel.util.DateUtils;

import java.util.Date;
import java.util.List;

import org.springframework.core.convert.converter.Converter;

/**
 * 复写 Converter 类，
 * 处理 parsePatterns 属性定义的各类日期类型
 *
 */
public class DateConverter implements Converter<String, Date> {
	
	@Override
	public Date convert(String src) {
		Date dtTmp = null;
		if (parsePatterns != null && parsePatterns.size() > 0) {
			dtTmp = DateUtils.parseDate(src, parsePatterns.toArray(new String[parsePatterns.size()]));
		}
		
		return (dtTmp != null ? dtTmp : DateUtils.parseDate(src));
	}
	
	public void setParsePatterns(List<String> parsePatterns) {
		this.parsePatterns = parsePatterns;
	}
	
	private List<String> parsePatterns = null;
}
