/*
 * Reads a whole file into memory and decodes it with a named charset; a missing path, a directory,
 * a read error or an unknown charset name gives null.
 */
package com.zalreria.venus.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具类
 */
public class FileUtils {

	/**
	 * The whole content of the file, unchanged, in the given charset; null when the file does
	 * not exist or cannot be read.
	 */
	public static StringBuilder readFile(String filePath, String charsetName) {
		File file = new File(filePath);
		// isFile is false for a directory as well as for a path that does not exist.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoding once, after all bytes are in, keeps a multi-byte character split across two
			// 8192-byte reads intact; an unknown charsetName throws UnsupportedEncodingException,
			// an IOException, so the method returns null.
			return new StringBuilder(out.toString(charsetName));
		} catch (IOException e) {
			return null;
		} finally {
			// A failed close is ignored because the result is already decided.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
