package net.galnoren.android.tweecha.core;

import android.app.Activity;
import android.util.Log;

/**
 * Reports exceptions that nothing caught to the log before the previous handler (the system's,
 * which ends the process) gets them.
 */
public final class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ErrorReporter";

	private final Thread.UncaughtExceptionHandler _previous;

	private ErrorReporter(Thread.UncaughtExceptionHandler previous) {
		_previous = previous;
	}

	/**
	 * Installs the reporter once for the process.
	 */
	public static synchronized void setup(Activity activity) {
		final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof ErrorReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e(TAG, "Uncaught exception in " + thread.getName(), e);
		if (_previous != null) {
			_previous.uncaughtException(thread, e);
		}
	}

	/**
	 * Reports an exception that was caught and ignored.
	 */
	public static void report(Throwable e) {
		Log.e(TAG, "Reported exception", e);
	}
}
