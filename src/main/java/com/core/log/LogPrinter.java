/*
 * Static debug and info wrappers over android.util.Log, every line tagged LogPrinter.
 */
package com.core.log;

import android.util.Log;

/**
 * Log output of the venus utilities.
 */
public class LogPrinter {

	private static final String TAG = "LogPrinter";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}
}
