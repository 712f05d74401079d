/*
 * An AsyncTask base that shows an indeterminate, titleless ProgressDialog before the subclass's
 * doInBackground and dismisses it in onPostExecute. start() runs it on the shared thread pool. A
 * subclass that overrides onPostExecute has to call super, or the dialog stays open.
 */
package net.galnoren.android.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows a progress dialog with a message while it runs.
 */
public abstract class ProgressTask extends AsyncTask<Void, Void, Void> {

	protected Context context;
	private final String message;
	private ProgressDialog dialog;

	public ProgressTask(Activity activity, String message) {
		this.context = activity;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialog.show(context, null, message, true);
	}

	@Override
	protected abstract Void doInBackground(Void... params);

	@Override
	protected void onPostExecute(Void result) {
		// Skips the dismiss when the dialog was never shown or is already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void start() {
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}
}
