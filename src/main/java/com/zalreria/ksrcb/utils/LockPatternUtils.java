package com.zalreria.ksrcb.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zalreria.ksrcb.view.LockPatternView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The gesture pattern kept on this device (its SHA-1 only), and the pattern encrypted for the
 * bank's server.
 */
public class LockPatternUtils {

    private final SharedPreferences prefs;

    public LockPatternUtils(Context context) {
        prefs = context.getSharedPreferences("lock_pattern", Context.MODE_PRIVATE);
    }

    public boolean savedPatternExists() {
        return prefs.contains("pattern");
    }

    public void saveLockPattern(List<LockPatternView.Cell> pattern) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(patternToString(pattern).getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString("pattern", Base64.encodeToString(hash, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearLock() {
        prefs.edit().remove("pattern").commit();
    }

    /** The cells as digits 0-8, row by row. */
    private static String patternToString(List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern) {
            sb.append(cell.getRow() * 3 + cell.getColumn());
        }
        return sb.toString();
    }

    /**
     * The pattern's digits, AES-128-CBC encrypted under the MD5 of the device's key info with the
     * MD5 of the challenge as IV, in Base64 (with line breaks).
     */
    public static String patternToBase64(List<LockPatternView.Cell> pattern, String keyInfo, String challenge) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] key = md5.digest(keyInfo.getBytes(StandardCharsets.UTF_8));
            byte[] iv = md5.digest(String.valueOf(challenge).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(patternToString(pattern).getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
