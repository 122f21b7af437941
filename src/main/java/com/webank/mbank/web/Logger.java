/*
 * Static logging hook that forwards log lines and errors to one installed LogDelegate, dropping
 * both while none is set. A delegate's default println writes through android.util.Log; each
 * subclass must supply onError.
 */
package com.webank.mbank.web;

import android.util.Log;

public class Logger {

    private static LogDelegate delegate;

    public static void setDelegate(LogDelegate delegate) {
        Logger.delegate = delegate;
    }


    public static void println(int level, String tag, String msg) {
        if (delegate != null) {
            delegate.println(level, tag, msg);
        }
    }

    public static void logError(Throwable t) {
        if (delegate != null) {
            delegate.onError(t);
        }
    }

    public static abstract class LogDelegate {

        public void println(int level, String tag, String msg) {
            Log.println(level, tag, msg);
        }

        public abstract void onError(Throwable e);
    }

}
