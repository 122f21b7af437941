/*
 * Stand-in for the closed iProtect SecKeyUtils: named secret keys (16 random bytes) kept in the
 * app's preferences. generateSecKey answers 0 when it makes the key, 16 when the key exists.
 * getCipheredSecKey: the key followed by the timestamp, RSA-encrypted (PKCS#1 v1.5) with the
 * modulus and exponent set by setPublicModulus (hex; an exponent that is not hex is read as
 * Base64), hex. SHA1: HMAC-SHA1 under the named key of the hex data, hex.
 */
package cn.zalreria.iprotect.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zalreria.ksrcb.utils.StringUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecKeyUtils {

    private final SharedPreferences prefs;
    private BigInteger modulus, exponent;

    public SecKeyUtils(Context context) {
        prefs = context.getSharedPreferences("iprotect_seckeys", Context.MODE_PRIVATE);
    }

    public void setPublicModulus(String modulus, String exponent) {
        try {
            this.modulus = new BigInteger(modulus, 16);
            this.exponent = exponent.matches("[0-9a-fA-F]+") ? new BigInteger(exponent, 16) : new BigInteger(1, Base64.decode(exponent, Base64.DEFAULT));
        } catch (Exception e) {
            this.modulus = this.exponent = null;
        }
    }

    public int generateSecKey(String name) {
        if (prefs.contains(name)) return 16;
        byte[] key = new byte[16];
        new java.security.SecureRandom().nextBytes(key);
        prefs.edit().putString(name, StringUtils.Bytes2HexString(key)).commit();
        return 0;
    }

    public String getCipheredSecKey(String name, String unused, String timestamp) {
        String key = prefs.getString(name, null);
        if (key == null || modulus == null) return null;
        try {
            byte[] data = (key + (timestamp == null ? "" : timestamp)).getBytes(StandardCharsets.UTF_8);
            return StringUtils.Bytes2HexString(AlgUtils.rsaEncrypt(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)), data));
        } catch (Exception e) {
            return null;
        }
    }

    public String SHA1(String name, String unused, String hexData) {
        String key = prefs.getString(name, null);
        if (key == null || hexData == null) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(StringUtils.HexString2Bytes(key), "HmacSHA1"));
            return StringUtils.Bytes2HexString(mac.doFinal(StringUtils.HexString2Bytes(hexData)));
        } catch (Exception e) {
            return null;
        }
    }

    public String Base64ToHex(String base64) {
        return base64 == null ? null : StringUtils.Bytes2HexString(Base64.decode(base64, Base64.DEFAULT));
    }

    public String HexToBase64(String hex) {
        return hex == null ? null : Base64.encodeToString(StringUtils.HexString2Bytes(hex), Base64.NO_WRAP);
    }
}
