package net.galnoren.android.task;

import android.os.AsyncTask;

/**
 * The tweecha2 screens' AsyncTask on the thread pool. The params array reaches doInBackground as
 * it was given, so subclasses cast it back to its own type (String[], Void[], ...).
 */
public abstract class BackgroundTask extends AsyncTask<Object, Object, Object> {

	public AsyncTask<Object, Object, Object> start(Object... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
