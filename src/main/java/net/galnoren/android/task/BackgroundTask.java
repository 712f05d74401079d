package net.galnoren.android.task;

import android.os.AsyncTask;

/**
 * The tweecha2 screens' background task on the AsyncTask thread pool. The params array reaches
 * doInBackground as it was given, so subclasses cast it back to its own type (String[], Void[],
 * ...). It wraps an AsyncTask instead of extending it: its subclasses name twitter4j's Status,
 * which AsyncTask's nested Status would hide.
 */
public abstract class BackgroundTask {
	private final AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
		@Override
		protected void onPreExecute() {
			BackgroundTask.this.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			return BackgroundTask.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			BackgroundTask.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			BackgroundTask.this.onCancelled();
		}
	};

	public AsyncTask<Object, Object, Object> start(Object... params) {
		return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground(Object[] params);

	protected void onPostExecute(Object result) {
	}

	protected void onCancelled() {
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return task.isCancelled();
	}
}
