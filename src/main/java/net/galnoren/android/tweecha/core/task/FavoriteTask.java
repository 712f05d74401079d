package net.galnoren.android.tweecha.core.task;

import android.app.Activity;

import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;

import twitter4j.Twitter;

/**
 * Favourites a status, or takes the favourite back when it is already favourited, and stores the
 * status as Twitter answers it.
 */
public class FavoriteTask extends StatusChangeTask {

	public interface FavoriteTaskListener {
		void onPostFavorite(boolean favorited);
	}

	private final FavoriteTaskListener _listener;

	public FavoriteTask(Activity activity, TweetData tweetData, FavoriteTaskListener listener) {
		super(activity, tweetData);
		_listener = listener;
	}

	@Override
	twitter4j.Status change(Twitter twitter) throws Exception {
		return _tweetData.isFavorited() ? twitter.destroyFavorite(_tweetData.getOriginalId())
				: twitter.createFavorite(_tweetData.getOriginalId());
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
	void onChanged(twitter4j.Status status) {
		DialogUtils.showInfoToast(_activity, _activity.getString(status.isFavorited() ? R.string.info_favorited
				: R.string.info_unfavorited));
		_listener.onPostFavorite(status.isFavorited());
	}
}
