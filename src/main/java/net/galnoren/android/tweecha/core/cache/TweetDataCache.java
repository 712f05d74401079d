package net.galnoren.android.tweecha.core.cache;

import android.content.Context;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.text.ParseException;

import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.DialogUtils;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Items of the core screens by key: kept in memory, read from the tweets table, or fetched from
 * Twitter (and then stored).
 */
public final class TweetDataCache {
	private static final LruCache<String, TweetData> CACHE = new LruCache<String, TweetData>(512);

	private static Context _application = null;

	private TweetDataCache() {
	}

	/**
	 * The memory belongs to one application (a new one starts empty, as its store does).
	 */
	private static synchronized void forApplication(Context context) {
		if (_application != context.getApplicationContext()) {
			_application = context.getApplicationContext();
			CACHE.evictAll();
		}
	}

	/**
	 * Keeps the item in memory (a retweet also its original); returns its key.
	 */
	public static String set(TweetData tweetData) {
		if (tweetData.hasRetweetedStatus()) {
			CACHE.put(tweetData.getRetweetedStatusDataKey(),
					new TweetData(tweetData.getAccountScreenName(), tweetData.getStatus().getRetweetedStatus()));
		}
		CACHE.put(tweetData.getKey(), tweetData);
		return tweetData.getKey();
	}

	/**
	 * The item from memory or the store; null when neither has it.
	 */
	public static TweetData get(Context context, String key) throws IOException, ClassNotFoundException {
		forApplication(context);
		TweetData tweetData = CACHE.get(key);
		if (tweetData == null) {
			tweetData = TweechaSQLiteOpenHelper.getInstance(context).selectTweetData(key);
			if (tweetData != null) {
				set(tweetData);
			}
		}
		return tweetData;
	}

	/**
	 * As get; a null key or a missing item gives null, a read error null after showing it.
	 */
	public static TweetData getAndShowError(Context context, String key) {
		if (key == null) {
			return null;
		}
		try {
			return get(context, key);
		} catch (Exception e) {
			DialogUtils.showError(context, e, null);
			return null;
		}
	}

	/**
	 * As get, else fetched with the current account's client (statuses/show, or the direct
	 * message with its two users) and stored (network; not on the main thread).
	 */
	public static TweetData getWithRequest(Context context, String key)
			throws TwitterException, IOException, ClassNotFoundException, ParseException {
		TweetData tweetData = get(context, key);
		if (tweetData != null) {
			return tweetData;
		}
		final String[] parts = key.split(":");
		if (parts.length != 3) {
			throw new ParseException("Not an item key: " + key, 0);
		}
		final long id;
		try {
			id = Long.parseLong(parts[2]);
		} catch (NumberFormatException e) {
			throw new ParseException("Not an item key: " + key, parts[0].length() + parts[1].length() + 2);
		}
		final Twitter twitter = TweechaCore.getTwitterInfo(context).getTwitter();
		if (TweetData.TweetDataType.message.name().equals(parts[1])) {
			final DirectMessage message = twitter.showDirectMessage(id);
			tweetData = new TweetData(parts[0], message, twitter.showUser(message.getSenderId()).getScreenName(),
					twitter.showUser(message.getRecipientId()).getScreenName());
		} else {
			tweetData = TweechaUtils.createTweetData(context, parts[0], twitter.showStatus(id));
		}
		TweechaSQLiteOpenHelper.getInstance(context).insertOrReplaceTweetData(new TweetData[] { tweetData });
		set(tweetData);
		return tweetData;
	}
}
