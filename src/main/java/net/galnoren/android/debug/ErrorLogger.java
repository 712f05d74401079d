package net.galnoren.android.debug;

import android.util.Log;

/**
 * Stopwatch trace of the tweecha2 screens: begin/start mark a start, end/stop log the time
 * since then.
 */
public final class ErrorLogger {
	private static final String TAG = "trace";

	/**
	 * The stopwatch (static, so it is reached through the class and through its field alike).
	 */
	public static final class Tracer {
		private static long startedAt = 0;
		private static boolean enabled = false;

		private Tracer() {
		}

		public static void start(boolean enabled) {
			Tracer.enabled = enabled;
			startedAt = System.currentTimeMillis();
		}

		public static void begin(boolean enabled) {
			start(enabled);
		}

		public static void stop() {
			if (enabled) {
				Log.d(TAG, (System.currentTimeMillis() - startedAt) + " ms");
			}
		}

		public static void end() {
			stop();
		}
	}

	public static final Tracer instance = new Tracer();

	private ErrorLogger() {
	}
}
