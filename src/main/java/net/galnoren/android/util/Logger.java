/*
 * Writes the app's debug and warning messages to logcat under one shared tag.
 */
package net.galnoren.android.util;

import android.util.Log;

/**
 * Debug log.
 */
public final class Logger {
	private static final String TAG = "galnoren";

	private Logger() {
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void log(String message, Throwable e) {
		Log.d(TAG, message, e);
	}

	/**
	 * message may be null.
	 */
	public static void logException(String message, Throwable e) {
		// Goes out at warning level, above the debug level of the log methods.
		Log.w(TAG, message, e);
	}
}
