/*
 * Computes an HMAC-SHA1 tag of a string under a string key and turns the 20-byte result into hex
 * through StringUtils.Bytes2HexString.
 */
package com.zalreria.venus.utils;

import com.zalreria.ksrcb.utils.StringUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC工具类
 */
public class HMACUtils {

	/** HMAC-SHA1 of data (UTF-8) under key (UTF-8), as upper-case hex; null on failure. */
	public static String doHMACSHA1(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// Any exception here, including a null key or data, is caught below, so callers must
			// check for null.
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return StringUtils.Bytes2HexString(mac.doFinal(data.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
