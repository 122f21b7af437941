/*
 * Computes the lowercase hexadecimal MD5 digest of a string; errors are logged instead of thrown.
 */
package com.webank.mbank.keyboard;

import android.util.Log;

import java.security.MessageDigest;

public final class Md5Util {
    public static String md5(String string) {
        String result = "";
        try {
            // getBytes uses the platform default charset; a null argument lands in the catch and
            // yields an empty string.
            result = md5Hex(string.getBytes());
        } catch (Exception e) {
            Log.e("MD5", e.toString());
        }
        return result;
    }

    private static final String md5Hex(byte[] array) {
        char[] hexChars = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(array);
            byte[] temp = md.digest();
            int len = temp.length;
            char[] characters = new char[len * 2];
            int k = 0;
            for (int i = 0; i < len; i++) {
                byte b = temp[i];
                // The byte is sign-extended to int, but masking after the unsigned shift keeps
                // only the high nibble: byte 0xA7 gives 'a' and then '7'. The 16-byte digest
                // becomes 32 characters.
                characters[k++] = hexChars[b >>> 4 & 0x0f];
                characters[k++] = hexChars[b & 0x0f];
            }
            result = new String(characters);
        } catch (Exception e) {
            Log.e("MD5", e.toString());
        }
        // Null if the digest could not be computed; md5 passes that null on to its caller.
        return result;
    }
}
