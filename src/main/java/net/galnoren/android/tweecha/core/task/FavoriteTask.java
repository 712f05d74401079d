package net.galnoren.android.tweecha.core.task;

import android.app.Activity;

import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;

import twitter4j.Twitter;

/**
 * Favourites a status, or takes the favourite back when it is already favourited, and stores the
 * status as Twitter answers it.
 */
public class FavoriteTask extends AsyncTaskOnExecutor<Void, Void, twitter4j.Status> {

	public interface FavoriteTaskListener {
		void onPostFavorite(boolean favorited);
	}

	private final Activity _activity;
	private final TweetData _tweetData;
	private final FavoriteTaskListener _listener;
	private Exception _e = null;

	public FavoriteTask(Activity activity, TweetData tweetData, FavoriteTaskListener listener) {
		_activity = activity;
		_tweetData = tweetData;
		_listener = listener;
	}

	@Override
	protected twitter4j.Status doInBackground(Void... params) {
		try {
			final Twitter twitter = TweechaCore.getTwitterInfo(_activity).getTwitter();
			final twitter4j.Status status = _tweetData.isFavorited() ? twitter.destroyFavorite(_tweetData.getOriginalId())
					: twitter.createFavorite(_tweetData.getOriginalId());
			store(_activity, _tweetData, status);
			return status;
		} catch (Exception e) {
			_e = e;
			return null;
		}
	}

	/**
	 * Keeps status, as read for the account of tweetData, in the store and in memory.
	 */
	static TweetData store(Activity activity, TweetData tweetData, twitter4j.Status status) {
		final TweetData updated = new TweetData(tweetData.getAccountScreenName(), status);
		TweetTask.store(activity, updated);
		return updated;
	}

	@Override
	protected void onPostExecute(twitter4j.Status status) {
		if (status == null) {
			DialogUtils.showError(_activity, _e, null);
			return;
		}
		DialogUtils.showInfoToast(_activity, _activity.getString(status.isFavorited() ? R.string.info_favorited
				: R.string.info_unfavorited));
		_listener.onPostFavorite(status.isFavorited());
	}
}
