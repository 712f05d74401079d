/*
 * change asks for the retweet of the original id; StatusChangeTask stores the returned status and,
 * on success, calls onChanged on the main thread.
 */
package net.galnoren.android.tweecha.core.task;

import android.app.Activity;

import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;

import twitter4j.Twitter;

/**
 * Retweets a status and stores the new retweet.
 */
public class RetweetTask extends StatusChangeTask {

	public interface RetweetTaskListener {
		void onPostRetweet();
	}

	private final RetweetTaskListener _listener;

	public RetweetTask(Activity activity, TweetData tweetData, RetweetTaskListener listener) {
		super(activity, tweetData);
		_listener = listener;
	}

	@Override
	twitter4j.Status change(Twitter twitter) throws Exception {
		return twitter.retweetStatus(_tweetData.getOriginalId());
	}

	@Override
	void onChanged(twitter4j.Status retweet) {
		DialogUtils.showInfoToast(_activity, _activity.getString(R.string.info_retweeted));
		_listener.onPostRetweet();
	}
}
