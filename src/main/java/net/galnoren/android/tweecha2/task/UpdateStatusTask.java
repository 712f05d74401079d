package net.galnoren.android.tweecha2.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import java.util.ArrayList;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.Settings;
import net.galnoren.android.util.DialogUtils;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;

/**
 * Posts a tweet (a reply when inReplyToStatusId is positive, a quote when quotedTweetUrl is set,
 * with the uploaded media). On success the new status is stored, the draft deleted, and the
 * compose screen finishes with RESULT_OK and "key_status" (the new item's key); on failure the
 * error is shown and the screen stays with its text.
 */
public class UpdateStatusTask extends BackgroundTask {
	private final Activity activity;
	private final Twitter twitter;
	private final String text;
	private final long inReplyToStatusId;
	private final String quotedTweetUrl;
	private final long[] mediaIds;
	private final String draftKey;
	private ProgressDialog progressDialog = null;
	private Exception exception = null;

	/**
	 * unused is always null.
	 */
	public UpdateStatusTask(Activity activity, Twitter twitter, Object unused, String text, long inReplyToStatusId,
			String quotedTweetUrl, ArrayList<Long> mediaIds, String draftKey) {
		this.activity = activity;
		this.twitter = twitter;
		this.text = text;
		this.inReplyToStatusId = inReplyToStatusId;
		this.quotedTweetUrl = quotedTweetUrl;
		this.mediaIds = new long[mediaIds == null ? 0 : mediaIds.size()];
		for (int i = 0; i < this.mediaIds.length; i++) {
			this.mediaIds[i] = mediaIds.get(i);
		}
		this.draftKey = draftKey;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = DialogUtils.showProgress(activity, activity.getString(R.string.info_connecting));
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			final StatusUpdate update = new StatusUpdate(text);
			if (0 < inReplyToStatusId) {
				update.setInReplyToStatusId(inReplyToStatusId);
			}
			if (quotedTweetUrl != null && quotedTweetUrl.length() > 0) {
				update.setAttachmentUrl(quotedTweetUrl);
			}
			if (mediaIds.length > 0) {
				update.setMediaIds(mediaIds);
			}
			final twitter4j.Status status = twitter.updateStatus(update);
			return store(activity, new NotificationItem(Settings.getScreenName(activity), status));
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object key) {
		if (failed(activity, progressDialog, exception)) {
			return;
		}
		if (draftKey != null) {
			DataStore.getInstance(activity).deleteDraft(draftKey);
		}
		finishWithStatus(activity, key);
	}

	/**
	 * Keeps item in the store; answers its key.
	 */
	static String store(Activity activity, NotificationItem item) {
		DataStore.getInstance(activity).save(new NotificationItem[] { item });
		return item.getDataId();
	}

	/**
	 * Closes the progress dialog; when the post ended in exception, shows it and answers true.
	 */
	static boolean failed(Activity activity, ProgressDialog progressDialog, Exception exception) {
		DialogUtils.dismiss(progressDialog);
		if (exception != null) {
			DialogUtils.showError(activity, exception, null);
			return true;
		}
		return false;
	}

	/**
	 * RESULT_OK with "key_status" = key, then finish: what the compose screen's caller waits for.
	 */
	static void finishWithStatus(Activity activity, Object key) {
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra("key_status", (String) key));
		activity.finish();
	}
}
