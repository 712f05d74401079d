package net.galnoren.android.tweecha.core.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;

import twitter4j.DirectMessage;
import twitter4j.Twitter;

/**
 * Sends a direct message: execute2(recipientScreenName, text). On success the message is stored
 * and the activity (the context) finishes with RESULT_OK and "key_status" = the message's item
 * key; a failure shows the error.
 */
public class SendMessageTask extends AsyncTaskOnExecutor<String, Void, Object> {
	private final Context _context;
	private final Twitter _twitter;
	private ProgressDialog _progress;

	public SendMessageTask(Context context, Twitter twitter) {
		_context = context;
		_twitter = twitter;
	}

	@Override
	protected void onPreExecute() {
		_progress = DialogUtils.showProgress(_context, _context.getString(R.string.info_connecting));
	}

	@Override
	protected Object doInBackground(String... params) {
		try {
			final String recipient = params[0];
			final DirectMessage message = _twitter.sendDirectMessage(recipient, params[1]);
			final String sender = _twitter.getScreenName();
			return TweetTask.store(_context, new TweetData(sender, message, sender, recipient));
		} catch (Exception e) {
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (TweetTask.failed(_context, _progress, result)) {
			return;
		}
		TweetTask.finishWithStatus((Activity) _context, (String) result);
	}
}
