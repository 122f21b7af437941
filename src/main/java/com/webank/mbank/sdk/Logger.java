/*
 * Static logging front end: each call goes to the installed LogWriter when there is one, and
 * otherwise to logcat only when its priority is at least the configured level. Tagged calls log
 * under "WeBank-" plus the tag, and untagged calls log under "WeBank". The level starts at 10,
 * above every logcat priority, so nothing reaches logcat until setLevel lowers it, while a writer
 * receives everything.
 */
package com.webank.mbank.sdk;

import android.util.Log;

public class Logger {
    /**
     * When non-null it receives every message whatever the level; setting it to null restores the
     * logcat path.
     */
    private static LogWriter writer;

    public abstract static class LogWriter {
        public abstract void verbose(String tag, String msg);

        public abstract void debug(String tag, String msg);

        public abstract void info(String tag, String msg);

        public abstract void warn(String tag, String msg);

        public abstract void error(String tag, String msg);

        /**
         * Not abstract, so a writer that does not override it drops wtf messages.
         */
        public void wtf(String tag, String msg) {
        }
    }

    private static final String TAG = "WeBank";
    private static final String TAG_PREFIX = TAG + '-';
    private static int level;

    static {
        // Runs once at class load so the level is already 10 before any logging call.
        reset();
    }

    public static void setLevel(int level) {
        // Example: setLevel(Log.INFO) lets info, warn, error and wtf reach logcat and drops
        // verbose and debug.
        Logger.level = level;
    }

    // 高于所有 Log 级别，默认不输出到 logcat
    public static void reset() {
        // Logcat priorities run from Log.VERBOSE (2) to Log.ASSERT (7), so 10 passes none of the
        // level checks.
        Logger.level = 10;
    }

    public static void setWriter(LogWriter writer) {
        Logger.writer = writer;
    }

    /**
     * The untagged variants use "WeBank" on its own, without the dash.
     */
    public static void verbose(String msg) {
        if (writer != null) {
            writer.verbose(TAG, msg);
        } else if (level <= Log.VERBOSE) {
            Log.v(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (writer != null) {
            writer.debug(TAG, msg);
        } else if (level <= Log.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (writer != null) {
            writer.info(TAG, msg);
        } else if (level <= Log.INFO) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (writer != null) {
            writer.warn(TAG, msg);
        } else if (level <= Log.WARN) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (writer != null) {
            writer.error(TAG, msg);
        } else if (level <= Log.ERROR) {
            Log.e(TAG, msg);
        }
    }

    public static void wtf(String msg) {
        if (writer != null) {
            writer.wtf(TAG, msg);
        } else if (level <= Log.ASSERT) {
            Log.wtf(TAG, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        // Example: verbose("BaseSdk", msg) logs under "WeBank-BaseSdk".
        String logTag = TAG_PREFIX + tag;
        if (writer != null) {
            writer.verbose(logTag, msg);
        } else if (level <= Log.VERBOSE) {
            Log.v(logTag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        String logTag = TAG_PREFIX + tag;
        if (writer != null) {
            writer.debug(logTag, msg);
        } else if (level <= Log.DEBUG) {
            Log.d(logTag, msg);
        }
    }

    public static void info(String tag, String msg) {
        String logTag = TAG_PREFIX + tag;
        if (writer != null) {
            writer.info(logTag, msg);
        } else if (level <= Log.INFO) {
            Log.i(logTag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        String logTag = TAG_PREFIX + tag;
        if (writer != null) {
            writer.warn(logTag, msg);
        } else if (level <= Log.WARN) {
            Log.w(logTag, msg);
        }
    }

    public static void error(String tag, String msg) {
        String logTag = TAG_PREFIX + tag;
        if (writer != null) {
            writer.error(logTag, msg);
        } else if (level <= Log.ERROR) {
            Log.e(logTag, msg);
        }
    }

    public static void wtf(String tag, String msg) {
        String logTag = TAG_PREFIX + tag;
        if (writer != null) {
            writer.wtf(logTag, msg);
        } else if (level <= Log.ASSERT) {
            Log.wtf(logTag, msg);
        }
    }
}
