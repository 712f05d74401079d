/*
 * Both calls run in doInBackground on the current account's Twitter, and each returned status goes
 * through FavoriteTask.store. Any exception stops the sequence and is kept in _e, which
 * onPostExecute reads on the main thread to choose between the error and the success toast.
 */
package net.galnoren.android.tweecha.core.task;

import android.app.Activity;

import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;

import twitter4j.Twitter;

/**
 * Retweets a status, then favourites it unless it already is; the listener hears whether the
 * status ended up favourited.
 */
public class RetweetAndFavoriteTask extends AsyncTaskOnExecutor<Void, Void, Boolean> {

	public interface RetweetAndFavoriteTaskListener {
		void onPostRetweetAndFavorite(boolean favorited);
	}

	private final Activity _activity;
	private final TweetData _tweetData;
	private final RetweetAndFavoriteTaskListener _listener;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
	 * first.
	 */
	private Exception _e = null;

	public RetweetAndFavoriteTask(Activity activity, TweetData tweetData, RetweetAndFavoriteTaskListener listener) {
		_activity = activity;
		_tweetData = tweetData;
		_listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// If the retweet throws, createFavorite is never called and this starting value is what
		// doInBackground returns.
		boolean favorited = _tweetData.isFavorited();
		try {
			final Twitter twitter = TweechaCore.getTwitterInfo(_activity).getTwitter();
			FavoriteTask.store(_activity, _tweetData, twitter.retweetStatus(_tweetData.getOriginalId()));
			if (!favorited) {
				final twitter4j.Status status = twitter.createFavorite(_tweetData.getOriginalId());
				FavoriteTask.store(_activity, _tweetData, status);
				favorited = status.isFavorited();
			}
		} catch (Exception e) {
			_e = e;
		}
		return favorited;
	}

	@Override
	protected void onPostExecute(Boolean favorited) {
		if (_e != null) {
			DialogUtils.showError(_activity, _e, null);
		} else {
			DialogUtils.showInfoToast(_activity, _activity.getString(R.string.info_retweeted_and_favorited));
		}
		// An error always reports false, even for a status that was already favourited.
		_listener.onPostRetweetAndFavorite(_e == null && favorited);
	}
}
