/*
 * Opens a resource given as a classpath: location, a URL or a file path. The path is resolved
 * through Spring's ResourceUtils.getURL, which throws FileNotFoundException for locations it
 * cannot resolve.
 */
package com.obrivel.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 资源读取工具类，路径可以是 classpath:、file: 或文件路径
 * 
 */
public class ResourceUtils {

	public static URL getURLForPath(String path) throws FileNotFoundException {
		return org.springframework.util.ResourceUtils.getURL(path);
	}

	public static InputStream getInputStreamForPath(String path) throws IOException {
		// The returned stream is owned by the caller, who can release it with close.
		return getURLForPath(path).openStream();
	}

	/**
	 * 注释：关闭输入流，忽略异常
	 * @param is
	 */
	public static void close(InputStream is) {
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
		}
	}
}
