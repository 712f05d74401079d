package net.galnoren.android.log;

import android.util.Log;

/**
 * Stopwatch logging of the core screens.
 */
public class LogUtilsAndroid {
	private static final String TAG = "LogUtilsAndroid";

	public static LogUtilsAndroid s_instance = new LogUtilsAndroid();

	private long _totalBeginAt = 0;

	/**
	 * Starts timing; reset starts from zero again.
	 */
	public void outputStopwatchTotalBegin(boolean reset) {
		if (reset || _totalBeginAt == 0) {
			_totalBeginAt = System.currentTimeMillis();
		}
	}

	/**
	 * Logs the time since the begin.
	 */
	public void outputStopwatchTotalEnd() {
		Log.d(TAG, "total " + (System.currentTimeMillis() - _totalBeginAt) + " ms");
	}
}
