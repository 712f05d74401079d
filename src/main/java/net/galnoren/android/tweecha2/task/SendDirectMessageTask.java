package net.galnoren.android.tweecha2.task;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.ArrayList;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.Settings;
import net.galnoren.android.util.DialogUtils;

import twitter4j.DirectMessage;
import twitter4j.Twitter;

/**
 * Sends a direct message, start(recipientScreenName, text), with the first uploaded media when
 * there is one. On success the message is stored and the compose screen finishes with RESULT_OK
 * and "key_status"; on failure the error is shown and the screen stays with its text.
 */
public class SendDirectMessageTask extends BackgroundTask {
	private final Activity activity;
	private final Twitter twitter;
	private final ArrayList<Long> mediaIds;
	private ProgressDialog progressDialog = null;
	private Exception exception = null;

	public SendDirectMessageTask(Activity activity, Twitter twitter, ArrayList<Long> mediaIds) {
		this.activity = activity;
		this.twitter = twitter;
		this.mediaIds = new ArrayList<Long>(mediaIds);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = DialogUtils.showProgress(activity, activity.getString(R.string.info_connecting));
	}

	@Override
	protected Object doInBackground(Object... params) {
		final String recipient = (String) params[0];
		final String text = (String) params[1];
		try {
			final DirectMessage message;
			if (mediaIds.isEmpty()) {
				message = twitter.sendDirectMessage(recipient, text);
			} else {
				message = twitter.sendDirectMessage(twitter.showUser(recipient).getId(), text, mediaIds.get(0));
			}
			final String account = Settings.getScreenName(activity);
			return UpdateStatusTask.store(activity, new NotificationItem(account, message, account, recipient));
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object key) {
		if (UpdateStatusTask.failed(activity, progressDialog, exception)) {
			return;
		}
		UpdateStatusTask.finishWithStatus(activity, key);
	}
}
