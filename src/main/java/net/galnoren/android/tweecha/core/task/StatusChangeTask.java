package net.galnoren.android.tweecha.core.task;

import android.app.Activity;

import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;

import twitter4j.Twitter;

/**
 * One change to a status (favourite, retweet) for the current account: the status Twitter answers
 * is stored; a failure shows the error, a success goes to onChanged.
 */
abstract class StatusChangeTask extends AsyncTaskOnExecutor<Void, Void, twitter4j.Status> {
	final Activity _activity;
	final TweetData _tweetData;
	private Exception _e = null;

	StatusChangeTask(Activity activity, TweetData tweetData) {
		_activity = activity;
		_tweetData = tweetData;
	}

	/**
	 * The call to Twitter (background thread).
	 */
	abstract twitter4j.Status change(Twitter twitter) throws Exception;

	/**
	 * After a success (main thread).
	 */
	abstract void onChanged(twitter4j.Status status);

	@Override
	protected twitter4j.Status doInBackground(Void... params) {
		try {
			final twitter4j.Status status = change(TweechaCore.getTwitterInfo(_activity).getTwitter());
			FavoriteTask.store(_activity, _tweetData, status);
			return status;
		} catch (Exception e) {
			_e = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(twitter4j.Status status) {
		if (status == null) {
			DialogUtils.showError(_activity, _e, null);
			return;
		}
		onChanged(status);
	}
}
