/*
 * Hashes a slice of a byte array with one of two algorithm names held in public static fields.
 * digest and digestSecondary differ only in which field they pass to digestWithAlgorithm.
 */
package com.mividex.support;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is implemented to return hash value for speciffied message
 * with the specific hash algorithm.
 */
public class HashUtils {

    /**
     * primary hash algorithm
     */
    public static String primaryAlgorithm = "";

    /**
     * secondary hash algorithm
     */
    public static String secondaryAlgorithm = "";

    public static byte[] digest(byte[] buffer, int off, int len) {
        return digestWithAlgorithm(buffer, off, len, primaryAlgorithm);
    }

    public static byte[] digestSecondary(byte[] buffer, int off, int len) {
        return digestWithAlgorithm(buffer, off, len, secondaryAlgorithm);
    }

    private static byte[] digestWithAlgorithm(byte[] buffer, int off, int len, String algorithm) {
        byte[] hash = null;
        // A null buffer or a zero length returns null without hashing, which callers can't tell
        // apart from an unknown algorithm.
        if (buffer == null || len == 0) {
            return hash;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(buffer, off, len);
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }
}
