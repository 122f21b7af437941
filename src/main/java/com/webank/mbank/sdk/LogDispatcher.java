/*
 * Sends errors and log lines through a static list to every registered listener, in the order they
 * were added. There is no removal, so a listener stays registered for the life of the class.
 */
package com.webank.mbank.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装一个类用于进行日志回调通知
 */
public class LogDispatcher {

    public interface LogListener {
        void onError(Throwable t);

        void onLog(int level, String tag, String msg);
    }

    private static List<LogListener> listeners = new ArrayList<>();

    public static void addListener(LogListener listener) {
        // Duplicates are judged by equals; a null listener can be added once and is skipped when
        // notifying.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void notifyError(final IllegalStateException throwable) {
        for (LogListener logListener : listeners) {
            if (logListener != null) {
                logListener.onError(throwable);
            }
        }
    }

    public static void notifyLog(int level, String tag, String msg) {
        for (LogListener logListener : listeners) {
            if (logListener != null) {
                logListener.onLog(level, tag, msg);
            }
        }
    }
}
