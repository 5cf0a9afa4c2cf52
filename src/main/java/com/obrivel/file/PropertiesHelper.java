/*
 * Loads a properties resource, in plain or XML format, into an in-memory Properties object and
 * also resolves the same path to an existing file on disk. Values are trimmed when read and when
 * written, and save() rewrites that file from memory in the format chosen at construction. If
 * loading fails, the error is logged, the file is never located and save() does nothing.
 */
package com.obrivel.file;

import com.obrivel.LogHelper;
import com.obrivel.util.ResourceUtils;
import com.obrivel.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class PropertiesHelper {

	LogHelper log = LogHelper.getLog(PropertiesHelper.class);

	private boolean ISXML = false;
	private File PROPSFILE = null;
	private Properties PROPS = new Properties();

	/**
	 * 构造函数,路径一般使用classpath
	 * 
	 * @param filePath
	 */
	public PropertiesHelper(String filePath) {
		InputStream is = null;
		try {
			is = ResourceUtils.getInputStreamForPath(filePath);
			readContent(is);
			PROPSFILE = findFile(filePath);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			ResourceUtils.close(is);
		}
	}

	/**
	 * 构造函数,路径一般使用classpath
	 * 
	 * @param filePath
	 */
	public PropertiesHelper(String filePath, boolean isXml) {
		InputStream is = null;
		try {
			// Must be set before readContent, since it picks the parser.
			ISXML = isXml;
			is = ResourceUtils.getInputStreamForPath(filePath);
			readContent(is);
			PROPSFILE = findFile(filePath);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			ResourceUtils.close(is);
		}
	}

	/**
	 * get property
	 * 
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		if (PROPS.isEmpty()) {
			return null;
		}
		String p = PROPS.getProperty(key);
		// Surrounding whitespace is dropped, so a stored "  8080 " comes back as "8080".
		return p != null ? p.trim() : null;
	}

	/**
	 * set property
	 * 
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		PROPS.setProperty(key, StringUtils.trimToEmpty(value));
	}

	/**
	 * 将新的属性修改,同步到源文件
	 */
	public void save() {
		// With no resolved file, for example a path inside a jar, changes stay in memory only.
		if (this.PROPSFILE == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			// Truncates the file and writes every property again, so comments in the source file
			// are lost.
			fos = new FileOutputStream(this.PROPSFILE);
			if(!ISXML){
				this.PROPS.store(fos, "");
			}else{
				this.PROPS.storeToXML(fos, "");
			}
			fos.flush();
		} catch (Exception e) {
			log.error("", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void readContent(InputStream is) throws IOException {
		if(!ISXML){
			PROPS.load(is);
		}else{
			PROPS.loadFromXML(is);
		}
	}

	private File findFile(String filePath) {
		File file = null;
		try {
			URL url = ResourceUtils.getURLForPath(filePath);
			if (url != null) {
				// A jar URI is opaque, so File throws here; the exception is caught and logged,
				// and null is returned.
				file = new File(url.toURI());
			}
		} catch (Exception e) {
			log.error("", e);
		}
		// A missing file gives null rather than a new path, so save() never creates a file.
		return file != null && file.exists() ? file : null;
	}
}
