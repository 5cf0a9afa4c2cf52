/*
 * Produces MD5 digests and renders them as lowercase hex.
 */
package com.obrivel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 * 
 */
public class MD5Helper {

	public byte[] hash(byte[] bts) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(bts);
	}

	/**
	 * 注释：摘要转为32位小写十六进制字符串
	 * @param bts
	 * @return
	 */
	public String md5Bytes2String(byte[] bts) {
		StringBuffer sbf = new StringBuffer(32);
		for (byte b : bts) {
			// Masking drops sign extension. Byte -1 gives (b >> 4) & 0xF = 15 and b & 0xF = 15, so
			// it appends "ff".
			sbf.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sbf.toString();
	}
}
