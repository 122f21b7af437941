/*
 * Gates two log calls on a static level compared against android.util.Log priorities, and prefixes
 * each tag with "WeBridge-".
 */
package com.webank.mbank.web.webview;

import android.util.Log;

/**
 * Log of the web view core. Silent until setLogLevel lowers the level, like WeLog.
 */
public class WeBridgeLogger {

    /**
     * 10 is above Log.ERROR (6), so neither d nor e logs until the level is lowered; for example,
     * setLogLevel(Log.ERROR) enables e only.
     */
    private static int level = 10;

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String message) {
        if (level <= Log.DEBUG) {
            Log.d("WeBridge-" + tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (level <= Log.ERROR) {
            Log.e("WeBridge-" + tag, message);
        }
    }
}
