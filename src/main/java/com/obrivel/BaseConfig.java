/*
 * Extends Spring's placeholder configurer so that, after it resolves placeholders in the bean
 * definitions, each loaded property is also copied into a static map that any code can read
 * through getProperty. The logger and loglevel keys are not stored there; they set LogHelper's
 * backend and level instead.
 */
package com.obrivel;

import com.obrivel.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 读取配置参数类
 * 
 * 
 */
public class BaseConfig extends PropertyPlaceholderConfigurer {

	/** 已读取的配置参数，键不区分大小写查找 */
	protected static Map<String, Object> ctxPropertiesMap;
	
	/**
	 * Needs processProperties to have run first, because the map is created there. It scans every
	 * key with equalsIgnoreCase, so getProperty("DB.URL") finds a key stored as "db.url". A null
	 * or blank key returns null.
	 */
	public static Object getProperty(String key)
	{
		if (key == null || key.length() <1 || key.trim().length() < 1) return null;
		key = StringUtils.trimToEmpty(key);
		
		for (String strKey : ctxPropertiesMap.keySet())
		{
			if (strKey.equalsIgnoreCase(key)) {
				return ctxPropertiesMap.get(strKey);
			}
		}
		
		return null;
	}
	
	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess,
                                     Properties props) throws BeansException {
		super.processProperties(beanFactoryToProcess, props);

		if (ctxPropertiesMap == null)
		{
			ctxPropertiesMap = new HashMap<String, Object>();
		}
		
		initialize(props);
	}
	
	/**
	 * 读取配置的Properties参数，logger 与 loglevel 用于设置 LogHelper
	 * 
	 * @param props 配置参数
	 */
	protected void initialize(Properties props)
	{
		String strKey = "";
		String strValue = "";
		Map.Entry<Object, Object> entry = null;

		for (Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator(); it.hasNext();)
		{
			entry = it.next();
			strKey = (String) entry.getKey();
			strValue = StringUtils.trimToEmpty(entry.getValue());

			// The map is static, so when several configurers load the same key, the first one to
			// load it keeps its value.
			if (ctxPropertiesMap.containsKey(strKey)) continue;
			
			if ("logger".equalsIgnoreCase(strKey)) {
				if (strValue.contains("logging")) {
					LogHelper.setLogType("commons-logging");
				} else if (strValue.contains("slf4j")) {
					LogHelper.setLogType("slf4j");
				}
			} 
			else if ("loglevel".equalsIgnoreCase(strKey)) {
				LogHelper.setLogLevel(strValue);
			} 
			else {
				ctxPropertiesMap.put(strKey, strValue);
			}
		}
	}
}
