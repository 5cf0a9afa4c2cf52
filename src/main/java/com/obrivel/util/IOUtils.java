/*
 * Copies by delegating to Spring's StreamUtils.copy, which reads in buffered chunks and flushes
 * the output before returning the byte count.
 */
package com.obrivel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.util.StreamUtils;

/**
 * 流工具类
 * 
 */
public class IOUtils {

	/**
	 * 注释：复制输入流到输出流，两个流都不关闭
	 * @return 复制的字节数
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException {
		return StreamUtils.copy(in, out);
	}
}
