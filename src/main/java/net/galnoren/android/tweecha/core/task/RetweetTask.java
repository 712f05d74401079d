package net.galnoren.android.tweecha.core.task;

import android.app.Activity;

import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;


/**
 * Retweets a status and stores the new retweet.
 */
public class RetweetTask extends AsyncTaskOnExecutor<Void, Void, twitter4j.Status> {

	public interface RetweetTaskListener {
		void onPostRetweet();
	}

	private final Activity _activity;
	private final TweetData _tweetData;
	private final RetweetTaskListener _listener;
	private Exception _e = null;

	public RetweetTask(Activity activity, TweetData tweetData, RetweetTaskListener listener) {
		_activity = activity;
		_tweetData = tweetData;
		_listener = listener;
	}

	@Override
	protected twitter4j.Status doInBackground(Void... params) {
		try {
			final twitter4j.Status retweet = TweechaCore.getTwitterInfo(_activity).getTwitter()
					.retweetStatus(_tweetData.getOriginalId());
			FavoriteTask.store(_activity, _tweetData, retweet);
			return retweet;
		} catch (Exception e) {
			_e = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(twitter4j.Status retweet) {
		if (retweet == null) {
			DialogUtils.showError(_activity, _e, null);
			return;
		}
		DialogUtils.showInfoToast(_activity, _activity.getString(R.string.info_retweeted));
		_listener.onPostRetweet();
	}
}
