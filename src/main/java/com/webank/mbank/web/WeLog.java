/*
 * Static logger that prefixes every tag with WeWeb- and sends each message to an installed
 * LogSink, or, with no sink, to logcat when the level allows. A message prints to logcat only when
 * the configured level is at or below its priority's android.util.Log constant.
 */
package com.webank.mbank.web;

import android.util.Log;

/**
 * 简单日志类
 *
 */

public class WeLog {
    /**
     * Minimum priority printed to logcat; 10 is above Log.ASSERT (7), so after a reset nothing
     * reaches logcat.
     */
    private static int level;

    /**
     * When set, receives every message whatever the level.
     */
    private static LogSink sink;

    static {
        resetLogLevel();
    }

    /**
     * 重置日志等级,此等级下不输出日志
     */
    public static void resetLogLevel() {
        level = 10;
    }

    /**
     * Example: setLogLevel(Log.WARN) prints warn, error and wtf and drops verbose, debug and info;
     * the level has no effect while a sink is set.
     */
    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void setSink(LogSink sink) {
        WeLog.sink = sink;
    }

    public static void verbose(String tag, String message) {
        String tagWithPrefix = "WeWeb-" + tag;
        // The sink is checked first, so the level never filters sink output.
        if (sink != null) {
            sink.verbose(tagWithPrefix, message);
        } else if (level <= Log.VERBOSE) {
            Log.v(tagWithPrefix, message);
        }
    }

    public static void debug(String tag, String message) {
        String tagWithPrefix = "WeWeb-" + tag;
        if (sink != null) {
            sink.debug(tagWithPrefix, message);
        } else if (level <= Log.DEBUG) {
            Log.d(tagWithPrefix, message);
        }
    }

    public static void info(String tag, String message) {
        String tagWithPrefix = "WeWeb-" + tag;
        if (sink != null) {
            sink.info(tagWithPrefix, message);
        } else if (level <= Log.INFO) {
            Log.i(tagWithPrefix, message);
        }
    }

    public static void warn(String tag, String message) {
        String tagWithPrefix = "WeWeb-" + tag;
        if (sink != null) {
            sink.warn(tagWithPrefix, message);
        } else if (level <= Log.WARN) {
            Log.w(tagWithPrefix, message);
        }
    }

    public static void error(String tag, String message) {
        String tagWithPrefix = "WeWeb-" + tag;
        if (sink != null) {
            sink.error(tagWithPrefix, message);
        } else if (level <= Log.ERROR) {
            Log.e(tagWithPrefix, message);
        }
    }

    public static void wtf(String tag, String message) {
        String tagWithPrefix = "WeWeb-" + tag;
        if (sink != null) {
            sink.wtf(tagWithPrefix, message);
        } else if (level <= Log.ASSERT) {
            Log.wtf(tagWithPrefix, message);
        }
    }

    /**
     * Replacement output for all levels; wtf has an empty default, so a subclass that does not
     * override it drops those messages.
     */
    public static abstract class LogSink {

        /**
         * 调试等级启用的日志
         */
        public abstract void verbose(String tag, String message);

        /**
         * 是debug等级的日志
         */
        public abstract void debug(String tag, String message);

        /**
         * 是info等级的日志
         */
        public abstract void info(String tag, String message);

        /**
         * 是警告信息的日志
         */
        public abstract void warn(String tag, String message);

        /**
         * 错误时输出的日志
         */
        public abstract void error(String tag, String message);

        /**
         * 对应{@link Log#wtf(String, String)}
         */
        public void wtf(String tag, String message) {

        }
    }

}
