/*
 * Collects identifiers from Build and from the telephony service; the IMEI lookup turns a
 * SecurityException or a null id into an empty string.
 */
package com.webank.mbank.web.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device details that the container hands to the page and to crash reports.
 */
public class DeviceInfo {

    /**
     * The IMEI, or "" where the app may not read it (API 29+, or no READ_PHONE_STATE).
     */
    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        // From API 29 on, the telephony service is not touched at all.
        if (Build.VERSION.SDK_INT >= 29) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static Map<String, String> getDeviceExtras(Context context) {
        // LinkedHashMap keeps brand, model and os_version in insertion order whenever the map is
        // iterated.
        Map<String, String> extras = new LinkedHashMap<>();
        extras.put("brand", Build.BRAND);
        extras.put("model", Build.MODEL);
        extras.put("os_version", Build.VERSION.RELEASE);
        return extras;
    }
}
