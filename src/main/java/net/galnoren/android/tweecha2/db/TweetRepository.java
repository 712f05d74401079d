package net.galnoren.android.tweecha2.db;

import android.content.Context;

import java.io.IOException;
import java.text.ParseException;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * The tweecha2 items by key, from the tweets table of the one database; fetched from Twitter
 * when asked to.
 */
public final class TweetRepository {
	private static Context appContext = null;

	private TweetRepository() {
	}

	/**
	 * The stored item, or null.
	 */
	public static NotificationItem find(Context context, String dataId) {
		appContext = context.getApplicationContext();
		return dataId == null ? null : DataStore.getInstance(context).load(dataId);
	}

	/**
	 * The current account's stored status.
	 */
	public static NotificationItem findById(Context context, long statusId) {
		return find(context, NotificationItem.createKey(Preferences.getCurrentAccountKey(context),
				NotificationItem.StatusKind.status.name(), statusId));
	}

	/**
	 * The stored item, else the one Twitter gives (then stored).
	 */
	public static NotificationItem fetch(Context context, String dataId)
			throws TwitterException, IOException, ClassNotFoundException, ParseException {
		final NotificationItem item = find(context, dataId);
		return item != null ? item : download(context, dataId);
	}

	/**
	 * The item as Twitter gives it now (then stored); null when Twitter no longer has it.
	 */
	public static NotificationItem refresh(Context context, String dataId) throws TwitterException, ParseException {
		try {
			return download(context, dataId);
		} catch (TwitterException e) {
			if (e.getStatusCode() == 404) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * Stores the item; returns its key.
	 */
	public static String store(NotificationItem item) {
		DataStore.getInstance(appContext).save(new NotificationItem[] { item });
		return item.getDataId();
	}

	private static NotificationItem download(Context context, String dataId) throws TwitterException, ParseException {
		final String[] parts = dataId.split(":");
		if (parts.length != 3) {
			throw new ParseException("Not an item key: " + dataId, 0);
		}
		final long id;
		try {
			id = Long.parseLong(parts[2]);
		} catch (NumberFormatException e) {
			throw new ParseException("Not an item key: " + dataId, parts[0].length() + parts[1].length() + 2);
		}
		final Twitter twitter = TwitterClientProvider.getSession(context).getTwitter();
		final NotificationItem item;
		if (NotificationItem.StatusKind.message.name().equals(parts[1])) {
			final DirectMessage message = twitter.showDirectMessage(id);
			item = new NotificationItem(parts[0], message, twitter.showUser(message.getSenderId()).getScreenName(),
					twitter.showUser(message.getRecipientId()).getScreenName());
		} else {
			item = AccountManager.toItem(context, parts[0], twitter.showStatus(id));
		}
		DataStore.getInstance(context).save(new NotificationItem[] { item });
		return item;
	}
}
