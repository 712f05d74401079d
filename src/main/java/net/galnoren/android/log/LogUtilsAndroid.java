package net.galnoren.android.log;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stopwatch and error log of the core screens.
 */
public class LogUtilsAndroid {
	public static LogUtilsAndroid s_instance = new LogUtilsAndroid();

	private long _begin = 0;
	private boolean _enabled = false;

	/**
	 * Starts the stopwatch; enabled turns its output on.
	 */
	public void outputStopwatchTotalBegin(boolean enabled) {
		_enabled = enabled;
		outputStopwatchTotalBegin();
	}

	public void outputStopwatchTotalBegin() {
		_begin = SystemClock.elapsedRealtime();
	}

	public void outputStopwatchTotalEnd() {
		if (_enabled) {
			Log.d("stopwatch", "total " + (SystemClock.elapsedRealtime() - _begin) + " ms");
		}
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
