package net.galnoren.android.debug;

import android.util.Log;

/**
 * Trace logging of the tweecha2 screens: a stopwatch over a screen's start.
 */
public final class ErrorLogger {
	private static final String TAG = "ErrorLogger";

	/**
	 * The stopwatch; its methods are static, so the field and the class name both reach them.
	 */
	public static final class Tracer {
		private static long startedAt = 0;

		private Tracer() {
		}

		/**
		 * Starts timing; reset starts from zero again.
		 */
		public static void start(boolean reset) {
			if (reset || startedAt == 0) {
				startedAt = System.currentTimeMillis();
			}
		}

		/**
		 * Logs the time since start.
		 */
		public static void stop() {
			Log.d(TAG, "elapsed " + (System.currentTimeMillis() - startedAt) + " ms");
		}
	}

	public static final Tracer tracer = new Tracer();

	private ErrorLogger() {
	}
}
