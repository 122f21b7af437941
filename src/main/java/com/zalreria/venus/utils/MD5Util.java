/*
 * Hashes a file's bytes with MD5, streaming 8192 bytes at a time.
 */
package com.zalreria.venus.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5工具类
 */
public class MD5Util {

	/** MD5 of the file's bytes as 32 lower-case hex characters; null when it cannot be read. */
	public static String getFileMD5String(File file) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
			// The 16-byte digest goes through DigestUtils.encodeHex; any exception, including a
			// missing file or a null argument, gives null.
			return new String(DigestUtils.encodeHex(md.digest()));
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
