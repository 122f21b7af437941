package com.mividex.slotapi.ext;

/**
 * Helper methods for the Base64 encoding syntax as described by RFC 2045
 */
public class Base64Helper {

    /**
     * Encodes the specified byte array and returns the encoded String
     */
    public static String encode(byte[] byteArr) {
        // null in gives null out; an empty array gives "".
        return Base64Codec.encode(byteArr);
    }

    /**
     * Decodes the specified Base64 encoded String and returns the decoded byte array
     *
     * @param str the BASE64 encoded string
     * @return the decoded byte array, or null if the string may not be decoded
     */
    public static byte[] decode(String str) {
        // null when the text is not valid Base64.
        return Base64Codec.decode(str);
    }

}
