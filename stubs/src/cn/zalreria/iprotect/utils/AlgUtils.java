/*
 * Stand-in for the closed iProtect AlgUtils: JDK crypto. getCipherText encrypts the plain text with
 * the given public key (algorithm "" or "RSA": hex modulus, exponent 65537, or hex X.509 DER;
 * "ECC"/"SM2": hex P-256 point, ECIES with the JSON's "kdf") into hex: 0 ok, 100 bad algorithm or
 * parameters, 101 bad public key, 102 encryption failed. readKeyInfo gives this device's key info,
 * made once and kept in the app's preferences. The other members are the shared helpers of the
 * iProtect stand-ins (hex goes through the app's StringUtils).
 */
package cn.zalreria.iprotect.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.zalreria.ksrcb.utils.StringUtils;

import org.json.JSONObject;

public class AlgUtils {

    public static int getCipherText(String algorithm, String publicKey, String plainText, String param, StringBuffer cipherText) {
        String kdf;
        try {
            kdf = new JSONObject(param == null || param.length() == 0 ? "{}" : param).optString("kdf", "");
        } catch (Exception e) {
            return 100;
        }
        if (plainText == null) return 100;
        String alg = algorithm == null ? "" : algorithm.toUpperCase();
        // SM2 is handled as the ECC case here, with ECIES on P-256. The SM2 algorithm itself uses
        // its own curve and the SM3 hash, so these ciphertexts are not SM2 ciphertexts.
        boolean ecc = alg.equals("ECC") || alg.equals("SM2");
        if (!ecc && alg.length() > 0 && !alg.equals("RSA")) return 100;
        PublicKey key = ecc ? eccKey(publicKey) : rsaKey(publicKey);
        if (key == null) return 101;
        try {
            byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
            cipherText.append(StringUtils.Bytes2HexString(ecc ? eciesEncrypt(key, kdf, data) : rsaEncrypt(key, data)));
            return 0;
        } catch (Exception e) {
            return 102;
        }
    }

    public static int readKeyInfo(Context context, StringBuffer keyInfo) {
        keyInfo.append(stored(context, "key_info"));
        return 0;
    }

    /** A random 16-byte hex value kept under name in the app's preferences. */
    static String stored(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("iprotect", Context.MODE_PRIVATE);
        String value = prefs.getString(name, null);
        if (value == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            value = StringUtils.Bytes2HexString(b);
            prefs.edit().putString(name, value).commit();
        }
        return value;
    }

    // ---- shared helpers ----
    public static byte[] rsaEncrypt(PublicKey key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);
        return c.doFinal(data);
    }

    /** Hex modulus (exponent 65537) or hex X.509 DER. */
    public static PublicKey rsaKey(String key) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(key, 16), BigInteger.valueOf(65537)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex (or Base64) X.509 SubjectPublicKeyInfo of an RSA key. */
    public static PublicKey derKey(String der) {
        try {
            byte[] b = der.matches("[0-9a-fA-F]+") ? StringUtils.HexString2Bytes(der) : android.util.Base64.decode(der, android.util.Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(b));
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex PUBLICKEYBLOB: 8-byte header, "RSA1", bit length, exponent, little-endian modulus. */
    public static PublicKey blobKey(String blob) {
        try {
            byte[] b = StringUtils.HexString2Bytes(blob);
            int bits = (b[12] & 0xff) | (b[13] & 0xff) << 8 | (b[14] & 0xff) << 16 | (b[15] & 0xff) << 24;
            long exp = (b[16] & 0xffL) | (b[17] & 0xffL) << 8 | (b[18] & 0xffL) << 16 | (b[19] & 0xffL) << 24;
            byte[] mod = new byte[bits / 8];
            for (int i = 0; i < mod.length; i++) mod[i] = b[20 + mod.length - 1 - i];
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, mod), BigInteger.valueOf(exp)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Hex P-256 point: 04|X|Y or X|Y. */
    public static PublicKey eccKey(String point) {
        try {
            String p = point.length() == 130 && point.startsWith("04") ? point.substring(2) : point;
            if (p.length() != 128) return null;
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            ECPoint w = new ECPoint(new BigInteger(p.substring(0, 64), 16), new BigInteger(p.substring(64), 16));
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params.getParameterSpec(ECParameterSpec.class)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Ephemeral point (04|X|Y) | AES-128-CBC(key = SHA-256(ECDH secret | kdf)[0..16], iv = [16..32]). */
    public static byte[] eciesEncrypt(PublicKey key, String kdf, byte[] data) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(((ECPublicKey) key).getParams());
        KeyPair eph = g.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(eph.getPrivate());
        ka.doPhase(key, true);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(ka.generateSecret());
        byte[] k = md.digest(kdf.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
        byte[] ct = c.doFinal(data);
        ECPoint w = ((ECPublicKey) eph.getPublic()).getW();
        byte[] out = new byte[65 + ct.length];
        out[0] = 4;
        System.arraycopy(fixed(w.getAffineX()), 0, out, 1, 32);
        System.arraycopy(fixed(w.getAffineY()), 0, out, 33, 32);
        System.arraycopy(ct, 0, out, 65, ct.length);
        return out;
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray(), out = new byte[32];
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }
}
