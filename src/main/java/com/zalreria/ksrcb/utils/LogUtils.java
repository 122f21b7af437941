package com.zalreria.ksrcb.utils;

import android.util.Log;

/**
 * Log output of the cashier screens.
 */
public class LogUtils {
    private static final String TAG = "ksrcb";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
