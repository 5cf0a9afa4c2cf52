/*
 * Builds identifiers from random type-4 UUIDs with the dashes removed.
 */
package com.obrivel.util;

import java.util.UUID;

/**
 * 唯一标识生成
 * 
 */
public class IdentityHelper {

	/**
	 * 注释：随机 UUID，去掉"-"后的32位十六进制字符串
	 * @return
	 */
	public static String uuid2() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
