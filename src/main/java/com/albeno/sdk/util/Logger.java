/*
 * Static one-line wrappers over android.util.Log at info, warning, error and debug, all under the
 * tag ISAR so one logcat filter shows them.
 */
package com.albeno.sdk.util;

import android.util.Log;

/**
 * The SDK's log lines, under one tag.
 */
public class Logger {

    private static final String TAG = "ISAR";

    public static void LOGI(String msg) {
        Log.i(TAG, msg);
    }

    public static void LOGW(String msg) {
        Log.w(TAG, msg);
    }

    public static void LOGE(String msg) {
        Log.e(TAG, msg);
    }

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }
}
