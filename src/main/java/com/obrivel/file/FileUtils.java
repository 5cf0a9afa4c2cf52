/*
 * Writes a byte array to a path, creating missing parent directories and either appending or
 * overwriting. A null array writes nothing, and any failure is logged against the path instead of
 * being thrown.
 */
package com.obrivel.file;

import com.obrivel.LogHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件工具类
 * 
 */
public class FileUtils {

	private static LogHelper log = LogHelper.getLog(FileUtils.class);

	/**
	 * 注释：写入字节到文件，自动创建上级目录；失败时只记录日志
	 * @param data 为 null 时不写入
	 * @param path
	 * @param append
	 */
	public static void writeBytes(byte[] data, String path, boolean append) {
		if (data == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(file, append);
			fos.write(data);
			fos.flush();
		} catch (Exception e) {
			log.error(path, e);
		} finally {
			// Closing in finally releases the file handle even when the write fails; a failure
			// while closing is ignored.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
