package net.galnoren.android.debug;

import android.os.SystemClock;
import android.util.Log;

/**
 * Error log and stopwatch trace of the tweecha2 screens (to the system log).
 */
public final class ErrorLogger {
	private static final String TAG = "ErrorLogger";

	/** Whether the trace is written. */
	public static final LogSettings settings = new LogSettings();

	private ErrorLogger() {
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static final class LogSettings {
		private volatile boolean enabled = false;

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * Stopwatch of a screen's start: start, marks, stop.
	 */
	public static final class Tracer {
		private static long startedAt = 0;

		private Tracer() {
		}

		public static void start(boolean enable) {
			settings.setEnabled(enable);
			startedAt = SystemClock.elapsedRealtime();
		}

		public static void mark() {
			if (settings.enabled) {
				Log.d(TAG, "mark " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
			}
		}

		public static void stop() {
			if (settings.enabled) {
				Log.d(TAG, "total " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
			}
		}
	}

	/**
	 * An error of background work, to the system log.
	 */
	public static void log(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}
}
