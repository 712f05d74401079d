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
			final NotificationItem item = new NotificationItem(Settings.getScreenName(activity), status);
			DataStore.getInstance(activity).save(new NotificationItem[] { item });
			return item.getDataId();
		} catch (Exception e) {
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object key) {
		DialogUtils.dismiss(progressDialog);
		if (exception != null) {
			DialogUtils.showError(activity, exception, null);
			return;
		}
		if (draftKey != null) {
			DataStore.getInstance(activity).deleteDraft(draftKey);
		}
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra("key_status", (String) key));
		activity.finish();
	}
}
