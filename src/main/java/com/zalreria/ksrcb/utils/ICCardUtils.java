package com.zalreria.ksrcb.utils;

import android.nfc.tech.IsoDep;

import org.xutils.common.util.LogUtil;

/**
 * APDU helpers for NfcManager: commands and responses are written as upper-case hex.
 */
public class ICCardUtils {

    /** Sends the hex command; the response (data and status word) as hex, or null on failure. */
    public static String transceive(String command, IsoDep isodep) {
        return toHexString(getTransceiveByte(command, isodep));
    }

    /** Sends the hex command; the response bytes, or null on failure. */
    public static byte[] getTransceiveByte(String command, IsoDep isodep) {
        try {
            return isodep.transceive(StringUtils.HexString2Bytes(command));
        } catch (Exception e) {
            LogUtil.w("transceive " + command + " failed: " + e.getMessage());
            return null;
        }
    }

    public static String toHexString(byte[] bytes) {
        return bytes == null ? null : StringUtils.Bytes2HexString(bytes);
    }

    /** The hex of the text's bytes, e.g. "01" gives "3031". */
    public static String toHexString(String text) {
        return StringUtils.Bytes2HexString(text.getBytes());
    }

    /** The first length bytes as a big-endian unsigned number. */
    public static int toInt(byte[] bytes, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }
}
