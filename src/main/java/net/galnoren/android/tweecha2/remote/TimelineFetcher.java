package net.galnoren.android.tweecha2.remote;

import twitter4j.Paging;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Statuses addressed to a user, searched on Twitter and stored in the tweets table of the
 * current account. Worker thread.
 */
public final class TimelineFetcher {
	private TimelineFetcher() {
	}

	/**
	 * The replies to userName newer than statusId ("to:" search), stored.
	 */
	public static void load(Context context, String userName, long statusId) throws TwitterException {
		search(context, "to:" + userName, 0, statusId, 100, true);
	}

	/**
	 * A page of the statuses mentioning userName: ids up to maxId and above sinceId (either 0 =
	 * no bound), at most count; stored when store.
	 */
	public static List<NotificationItem> loadPage(Context context, String userName, long maxId, long sinceId, int count, boolean store) throws TwitterException {
		return search(context, "@" + userName, maxId, sinceId, count, store);
	}

	private static List<NotificationItem> search(Context context, String q, long maxId, long sinceId, int count, boolean store) throws TwitterException {
		final Twitter twitter = TwitterClientProvider.getSession(context).getTwitter();
		final Query query = new Query(q).count(count);
		if (0 < maxId) {
			query.setMaxId(maxId);
		}
		if (0 < sinceId) {
			query.setSinceId(sinceId);
		}
		final String account = Preferences.getCurrentAccountKey(context);
		final List<NotificationItem> items = new ArrayList<NotificationItem>();
		for (Status status : twitter.search(query).getTweets()) {
			items.add(AccountManager.toItem(context, account, status));
		}
		if (store) {
			DataStore.getInstance(context).save(items.toArray(new NotificationItem[0]));
		}
		return items;
	}

	/**
	 * A page of the home timeline of the current account (userName): ids up to maxId and above
	 * sinceId (either 0 = no bound), at most count, newest first; stored when store.
	 */
	public static List<NotificationItem> loadTimeline(Context context, String userName, long maxId, long sinceId, int count, boolean store) throws TwitterException {
		final Paging paging = new Paging(1, count);
		if (0 < maxId) {
			paging.setMaxId(maxId);
		}
		if (0 < sinceId) {
			paging.setSinceId(sinceId);
		}
		final List<NotificationItem> items = new ArrayList<NotificationItem>();
		for (Status status : TwitterClientProvider.getSession(context).getTwitter().getHomeTimeline(paging)) {
			items.add(AccountManager.toItem(context, userName, status));
		}
		if (store) {
			DataStore.getInstance(context).save(items.toArray(new NotificationItem[0]));
		}
		return items;
	}
}
