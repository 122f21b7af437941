/*
 * Stand-in for the closed iProtect CommonUtils: the device id is the SHA-256 (first 16 bytes, hex)
 * of the ANDROID_ID (or, without one, a random id kept in the app's preferences) and the package
 * name. With encryption asked for and a public modulus given, the id followed by the timestamp is
 * RSA-encrypted (exponent 65537) to hex.
 */
package cn.zalreria.iprotect.utils;

import android.content.Context;
import android.provider.Settings;

import com.zalreria.ksrcb.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

public class CommonUtils {

    public static String deviceID(Context context, boolean encrypt, String modulus, String timestamp) {
        try {
            String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (seed == null || seed.length() == 0) seed = AlgUtils.stored(context, "device_seed");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((seed + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            String id = StringUtils.Bytes2HexString(Arrays.copyOf(digest, 16));
            PublicKey key = encrypt && modulus != null && modulus.length() > 0 ? AlgUtils.rsaKey(modulus) : null;
            if (key == null) return id;
            return StringUtils.Bytes2HexString(AlgUtils.rsaEncrypt(key, (id + (timestamp == null ? "" : timestamp)).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
