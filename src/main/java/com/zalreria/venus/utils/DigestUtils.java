package com.zalreria.venus.utils;

import java.security.MessageDigest;

/**
 * <ul>
 * 摘要工具类
 * <li>md5加密</li>
 * <li>16进制转换</li>
 * </ul>
 * 
 */
public class DigestUtils {

	private DigestUtils() {
		throw new AssertionError();
	}

	/**
	 * 转化为32位md5串(加密)
	 * 
	 * @param data 待加密的字符
	 * @return 加密后的字符
	 */
	public static String md5(String data) {
		if (data == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, which on Android is UTF-8. The same
			// text can hash differently where the default differs.
			md.update(data.getBytes());
			// The 16-byte MD5 digest becomes 32 lowercase hex characters.
			return new String(encodeHex(md.digest()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
			'e', 'f' };

	/**
	 * 字节数组转为16进制
	 * 
	 * @param data 待转化为16进制的字节数组
	 */
	protected static char[] encodeHex(byte[] data) {
		int l = data.length;
		char[] out = new char[l << 1];
		// two characters form the hex value.
		for (int i = 0, j = 0; i < l; i++) {
			// High nibble first. Masking before the shift keeps negative bytes in range: byte -1
			// -> 0xF0 >>> 4 = 15 -> 'f'.
			out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
			out[j++] = DIGITS_LOWER[0x0F & data[i]];
		}
		return out;
	}

}
