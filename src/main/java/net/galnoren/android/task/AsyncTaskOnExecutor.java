package net.galnoren.android.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread pool, so tasks do not wait for each other.
 */
public abstract class AsyncTaskOnExecutor<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute2(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
