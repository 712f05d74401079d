package net.galnoren.android.tweecha.core.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;

/**
 * Posts a tweet (a reply when inReplyToStatusId is set; the photo, when given, uploaded first).
 * On success the draft is deleted, the new status is stored, and the activity finishes with
 * RESULT_OK and "key_status" = the status's item key. A failure shows the error and leaves the
 * screen (and its text) as it is.
 */
public class TweetTask extends AsyncTaskOnExecutor<Void, Void, Object> {
	private final Activity _activity;
	private final Twitter _twitter;
	private final String _text;
	private final long _inReplyToStatusId;
	private final String _photoPath;
	private final String _draftKey;
	private ProgressDialog _progress;

	/**
	 * provider: the photo service; only Twitter's own upload is served (the screen switches the
	 * retired ones to it).
	 */
	public TweetTask(Activity activity, Twitter twitter, TweechaPreference.MediaProviderType provider, String text,
			long inReplyToStatusId, String photoPath, String draftKey) {
		_activity = activity;
		_twitter = twitter;
		_text = text;
		_inReplyToStatusId = inReplyToStatusId;
		_photoPath = photoPath;
		_draftKey = draftKey;
	}

	@Override
	protected void onPreExecute() {
		_progress = DialogUtils.showProgress(_activity, _activity.getString(R.string.info_connecting));
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			return storeStatus(_activity, _twitter, _text, _inReplyToStatusId, _photoPath);
		} catch (Exception e) {
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (failed(_activity, _progress, result)) {
			return;
		}
		if (_draftKey != null && _draftKey.length() > 0) {
			TweechaSQLiteOpenHelper.getInstance(_activity).deleteDraft(_draftKey);
		}
		finishWithStatus(_activity, (String) result);
	}

	/**
	 * statuses/update (after media/upload of the photo, if any); the new status is stored and its
	 * item key returned. Network: not on the main thread.
	 */
	static String storeStatus(Activity activity, Twitter twitter, String text, long inReplyToStatusId,
			String photoPath) throws Exception {
		final StatusUpdate update = new StatusUpdate(text);
		if (0 < inReplyToStatusId) {
			update.setInReplyToStatusId(inReplyToStatusId);
		}
		if (photoPath != null && photoPath.length() > 0) {
			update.setMediaIds(twitter.uploadMedia(new File(photoPath)).getMediaId());
		}
		final twitter4j.Status status = twitter.updateStatus(update);
		return store(activity, new TweetData(status.getUser().getScreenName(), status));
	}

	/**
	 * Keeps tweetData in the store and in memory; answers its item key.
	 */
	static String store(Context context, TweetData tweetData) {
		TweechaSQLiteOpenHelper.getInstance(context).insertOrReplaceTweetData(new TweetData[] { tweetData });
		return TweetDataCache.set(tweetData);
	}

	/**
	 * Closes progress; when result is the exception a post ended in, shows it and answers true.
	 */
	static boolean failed(Context context, ProgressDialog progress, Object result) {
		DialogUtils.dismiss(progress);
		if (result instanceof Exception) {
			DialogUtils.showError(context, (Exception) result, null);
			return true;
		}
		return false;
	}

	/**
	 * RESULT_OK with "key_status", then finish: what the screens that started the compose screen
	 * wait for.
	 */
	static void finishWithStatus(Activity activity, String key) {
		final Intent data = new Intent();
		data.putExtra("key_status", key);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
