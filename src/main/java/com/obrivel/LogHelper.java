/*
 * Gives callers one logging interface whose backend is fixed when getLog runs. It uses
 * commons-logging or SLF4J when the static logType names one of them, and otherwise a fallback
 * that appends to a daily file. The static logType and logLevel are shared by all instances and
 * are set by BaseConfig.initialize, so a logger obtained before logType is set keeps the file
 * fallback. Each level method checks logLevel, then passes the message to the logging field, the
 * slf4j field or the file, in that order.
 */
package com.obrivel;

import com.obrivel.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogHelper选择具体日志记录方式
 *
 */
public class LogHelper {
	
	/**
	 * Compared case-insensitively in getLog; null or any other value selects the file fallback.
	 */
	private static String logType;
	public static void setLogType(String logType) {
		LogHelper.logType = logType;
	}
	
	/* 无法识别的非空级别将关闭全部日志 */
	private static int logLevel = 4;			// 1:DEBUG/2:INFO/3:WARN/4:ERROR
	/**
	 * Maps ERROR, WARN, INFO and DEBUG to 4, 3, 2 and 1 in any case. A blank level keeps the
	 * current value, and any other non-blank text sets -1, which every is...Enabled check treats
	 * as off.
	 */
	public static void setLogLevel(String level) {
		level = StringUtils.trimToEmpty(level).toUpperCase();
		if (level.equalsIgnoreCase("ERROR")){
			logLevel = 4;
		} else if (level.equalsIgnoreCase("WARN")){
			logLevel = 3;
		} else if (level.equalsIgnoreCase("INFO")){
			logLevel = 2;
		} else if (level.equalsIgnoreCase("DEBUG")){
			logLevel = 1;
		} else if (level.length() > 0) {
			logLevel = -1;
		}
	}
	
	public static LogHelper getLog(Class<?> clazz)
	{
		if (logType != null && logType.equalsIgnoreCase("commons-logging")){
			return new LogHelper(LogFactory.getLog(clazz));
		}
		else if (logType != null && logType.equalsIgnoreCase("slf4j")) {
			return new LogHelper(LoggerFactory.getLogger(clazz));
		}
		
		return new LogHelper(clazz);
	}
	
	public static LogHelper getLog(String classname)
	{
		if (logType != null && logType.equalsIgnoreCase("commons-logging"))
		{
			return new LogHelper(LogFactory.getLog(classname));
		}
		else if (logType != null && logType.equalsIgnoreCase("slf4j")) {
			return new LogHelper(LoggerFactory.getLogger(classname));
		}
		
		return new LogHelper(classname);
	}
	
	/**
	 * Each private constructor sets one of logging, slf4j or clazz, and that choice decides which
	 * branch the level methods take.
	 */
	private Log logging = null;
	public boolean isErrorEnabled(){
		if (logLevel > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void error(String msg, Throwable e){
		if (!isErrorEnabled()) return;
		
		if (logging != null){
			logging.error(msg, e);
		} else if (slf4j != null) {
			slf4j.error(msg, e);
		} else {
			writeLog(iniLogFile(""), msg, e);
		}
	}
	
	public void error(String msg){
		if (!isErrorEnabled()) return;
		
		if (logging != null){
			logging.error(msg);
		} else if (slf4j != null) {
			slf4j.error(msg);
		} else {
			writeLog(iniLogFile(""), msg);
		}
	}
	
	public void error(String msg, Object... objects){
		if (!isErrorEnabled()) return;
		
		// Formats only when arguments are given, so a message containing a literal % and no
		// arguments is logged unchanged. A single Throwable argument binds to error(String,
		// Throwable) instead of this method.
		String str = (objects != null && objects.length >= 1 ? String.format(msg, objects) : msg);
		error(str);
	}
	
	public boolean isWarnEnabled(){
		// Passes for levels 1 to 3. With WARN (3), warn passes but info fails, because
		// isInfoEnabled needs a value below 3.
		if (logLevel > 0 && logLevel < 4) {
			return true;
		} else {
			return false;
		}
	}
	
	public void warn(String msg){
		if (!isWarnEnabled()) return;
		
		if (logging != null){
			logging.warn(msg);
		} else if (slf4j != null) {
			slf4j.warn(msg);
		} else {
			writeLog(iniLogFile(""), msg);
		}
	}
	
	public void warn(String msg, Object... objects){
		if (!isWarnEnabled()) return;
		
		String str = (objects != null && objects.length >= 1 ? String.format(msg, objects) : msg);
		warn(str);
	}
	
	public boolean isInfoEnabled(){
		if (logLevel > 0 && logLevel < 3) {
			return true;
		} else {
			return false;
		}
	}
	
	public void info(String msg){
		if (!isInfoEnabled()) return;
		
		if (logging != null){
			logging.info(msg);
		} else if (slf4j != null) {
			slf4j.info(msg);
		} else {
			writeLog(iniLogFile(""), msg);
		}
	}
	
	public void info(String msg, Object... objects){
		if (!isInfoEnabled()) return;
		
		String str = (objects != null && objects.length >= 1 ? String.format(msg, objects) : msg);
		info(str);
	}
	
	public boolean isDebugEnabled(){
		if (logLevel > 0 && logLevel < 2) {
			return true;
		} else {
			return false;
		}
	}
	
	public void debug(String msg){
		if (!isDebugEnabled()) return;
		
		if (logging != null){
			logging.debug(msg);
		} else if (slf4j != null) {
			slf4j.debug(msg);
		} else {
			writeLog(iniLogFile(""), msg);
		}
	}
	
	public void debug(String msg, Object... objects){
		if (!isDebugEnabled()) return;
		
		String str = (objects != null && objects.length >= 1 ? String.format(msg, objects) : msg);
		debug(str);
	}
	
	private LogHelper(Log log)
	{
		this.logging = log;
	}
	
	private Logger slf4j = null;
	private LogHelper(Logger log)
	{
		this.slf4j = log;
	}
	
	private String clazz = "";
	private LogHelper(Class<?> clazz)
	{
		this.clazz = clazz.getName();
	}
	
	private LogHelper(String classname)
	{
		this.clazz = (classname != null ? classname.trim() : "");
	}
	
	/**
	 * Opens the file in append mode on each call and writes a header line with the logger name and
	 * a millisecond timestamp, then the message, then err's stack trace. Any failure is dropped
	 * rather than thrown to the caller.
	 */
	private synchronized void writeLog(File logfile, String msg, Throwable err)
	{
		Date timeTemp = Calendar.getInstance().getTime();
		SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		String servdt = sdfTemp.format(timeTemp);
		StringBuffer sbf = new StringBuffer(500);
		sbf.append(this.clazz).append(" ").append(servdt).append("\r\n");
		
		byte[] btsDate = sbf.toString().getBytes();
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(logfile, true);
			fos.write(btsDate, 0, btsDate.length);
			
			fos.write((msg + "\r\n").getBytes());
			// If err is null this throws inside the try, so the header and message stay written
			// and the exception is swallowed.
			err.printStackTrace(new PrintStream(fos));
			
			fos.flush();
		} catch (Exception e) {
			/* 写日志失败时忽略 */
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				/* 关闭失败时忽略 */
			}
		}
	}
	
	private synchronized void writeLog(File logfile, String msg)
	{
		Date timeTemp = Calendar.getInstance().getTime();
		SimpleDateFormat sdfTemp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		String servdt = sdfTemp.format(timeTemp);
		StringBuffer sbf = new StringBuffer(500);
		sbf.append(this.clazz).append(" ").append(servdt).append("\r\n");
		
		byte[] btsDate = sbf.toString().getBytes();
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(logfile, true);
			fos.write(btsDate, 0, btsDate.length);
			
			fos.write((msg + "\r\n").getBytes());
			
			fos.flush();
		} catch (Exception e) {
			/* 写日志失败时忽略 */
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				/* 关闭失败时忽略 */
			}
		}
	}
	
	/**
	 * Picks the directory in this order: logdir if it is non-blank (the callers here always pass
	 * an empty string), then WEB-INF/log under the WebHome system property, then log under
	 * user.dir. With WebHome set to /srv/app, the path is /srv/app/WEB-INF/log/ followed by the
	 * yyyyMMdd date and .log, so each day gets a new file.
	 */
	private static File iniLogFile(String logdir)
	{
		String WebPath = "WebHome";
		String filepath = "";
		StringBuffer sbf = new StringBuffer(500);
		
		if (StringUtils.trimToEmpty(logdir).length() > 0){
			filepath = StringUtils.trimToEmpty(logdir);
		} else if (StringUtils.trimToEmpty(System.getProperty(WebPath)).length() > 0) {
			sbf.append(StringUtils.trimToEmpty(System.getProperty(WebPath)));
			if (!sbf.toString().endsWith(File.separator)) {
				sbf.append(File.separator);
			}
			sbf.append("WEB-INF");
			sbf.append(File.separator);
			sbf.append("log");
			filepath = sbf.toString();
		} else {
			sbf.append(System.getProperty("user.dir", ""));
			sbf.append(File.separator);
			sbf.append("log");
			filepath = sbf.toString();
		}
		
		File filedir = new File(filepath);
		// mkdir creates only the last directory level. If a parent is missing, no directory is
		// made and the later open fails inside writeLog's catch.
		if (!filedir.isDirectory()) filedir.mkdir();
		
		Date timeTemp = Calendar.getInstance().getTime();
		SimpleDateFormat sdfFile = new SimpleDateFormat("yyyyMMdd");
		
		String filedt = sdfFile.format(timeTemp);
		sbf.delete(0, sbf.length());
		sbf.append(filepath);
		
		if (!filepath.endsWith(File.separator)){
			sbf.append(File.separator);
		}
		
		sbf.append(filedt);
		sbf.append(".log");
		
		return new File(sbf.toString());
	}
}
