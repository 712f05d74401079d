package net.galnoren.android.tweecha.core.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.twitter.TweetData;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;

/**
 * A request of the core screens, with the current account's client: about one status, or a
 * column ("sys:replies": the replies to a user since an id) whose items getTweetData fetches.
 */
public class TweechaRequestData implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String REQUEST_REPLIES = "sys:replies";

	public transient Context _context;
	public transient Twitter _twitter;
	public long _statusId;
	public String _requestKey;
	public String _screenName;
	public long _sinceId;
	public List<TweetData> _addItems = new ArrayList<TweetData>();

	public TweechaRequestData(Context context, long statusId) {
		_context = context;
		_statusId = statusId;
		_twitter = TweechaCore.getTwitterInfo(context).getTwitter();
	}

	public TweechaRequestData(Context context, String requestKey, String screenName, long sinceId) {
		_context = context;
		_requestKey = requestKey;
		_screenName = screenName;
		_sinceId = sinceId;
		_twitter = TweechaCore.getTwitterInfo(context).getTwitter();
	}

	/**
	 * Fetches the column's items into _addItems (network; not on the main thread). "sys:replies"
	 * searches the tweets to _screenName newer than _sinceId.
	 */
	public void getTweetData() throws Exception {
		if (!REQUEST_REPLIES.equals(_requestKey)) {
			throw new IllegalArgumentException("Unknown request: " + _requestKey);
		}
		final Query query = new Query("to:" + _screenName);
		query.setSinceId(_sinceId);
		query.setCount(100);
		final QueryResult result = _twitter.search(query);
		final String account = TweechaPreference.getScreenName(_context);
		for (Status status : result.getTweets()) {
			_addItems.add(new TweetData(account, status));
		}
	}

	/**
	 * Main thread, after getTweetData: keeps the fetched items in the item cache.
	 */
	public void updateTweetData() throws Exception {
		for (TweetData item : _addItems) {
			TweetDataCache.set(item);
		}
	}
}
