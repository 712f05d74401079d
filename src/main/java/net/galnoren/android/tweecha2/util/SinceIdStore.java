package net.galnoren.android.tweecha2.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.data.DataStore;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * What the notification services have seen per account: the newest id of each kind
 * ("since_id:&lt;kind&gt;:&lt;screen name&gt;", the next fetch starts above it) and the unread
 * count ("unread:&lt;kind&gt;:&lt;account id&gt;"). Each save stores them, keeps the newest item in
 * the tweets table and posts (updates) the kind's notification, tagged with the screen name.
 */
public final class SinceIdStore {
	/** The kinds; ordinal + 1 is the notification id. */
	private enum Kind {
		mentions, timeline, direct_messages, notifications, statuses, user_tweets
	}

	private static final String CHANNEL = "notifications";

	private SinceIdStore() {
	}

	public static long getMentionsSinceId(Context context, String screenName) {
		return sinceId(context, Kind.mentions, screenName);
	}

	/**
	 * How many items above the stored since-id are counted already: none, since each save moves
	 * the since-id up to the newest item it counts (the unread total is kept apart).
	 */
	public static long getMentionCount(Context context, long accountId) {
		return 0;
	}

	/**
	 * count more mentions, newest the latest.
	 */
	public static void saveMentions(Context context, long accountId, String screenName, Status newest, int count) {
		save(context, Kind.mentions, accountId, screenName, newest.getId(), unread(context, Kind.mentions, accountId) + count,
				new NotificationItem(screenName, newest), R.string.notification_mentions);
	}

	public static long getTimelineSinceId(Context context, String screenName) {
		return sinceId(context, Kind.timeline, screenName);
	}

	/**
	 * How many items above the stored since-id are counted already: none, since each save moves
	 * the since-id up to the newest item it counts (the unread total is kept apart).
	 */
	public static long getTimelineCount(Context context, long accountId) {
		return 0;
	}

	/**
	 * count more timeline tweets (already stored), newest the latest.
	 */
	public static void saveTimeline(Context context, long accountId, String screenName, NotificationItem newest, int count) {
		save(context, Kind.timeline, accountId, screenName, newest.getId(), unread(context, Kind.timeline, accountId) + count,
				newest, R.string.notification_timeline);
	}

	public static long getDirectMessageSinceId(Context context, String screenName) {
		return sinceId(context, Kind.direct_messages, screenName);
	}

	/**
	 * How many items above the stored since-id are counted already: none, since each save moves
	 * the since-id up to the newest item it counts (the unread total is kept apart).
	 */
	public static long getDirectMessageCount(Context context, long accountId) {
		return 0;
	}

	/**
	 * count more messages, newest the latest.
	 */
	public static void saveDirectMessage(Context context, long accountId, String screenName, DirectMessage newest, long count) {
		save(context, Kind.direct_messages, accountId, screenName, newest.getId(), unread(context, Kind.direct_messages, accountId) + count,
				new NotificationItem(screenName, newest, screenName(context, newest.getSenderId(), accountId, screenName),
						screenName(context, newest.getRecipientId(), accountId, screenName)),
				R.string.notification_direct_messages);
	}

	/**
	 * count more notifications of what from did (the item is stored by the caller).
	 */
	public static void saveNotification(Context context, long accountId, String screenName, String message, User from, int count) {
		final long unread = unread(context, Kind.notifications, accountId) + count;
		setUnread(context, Kind.notifications, accountId, unread);
		post(context, Kind.notifications, screenName, R.string.notification_events, unread, message);
	}

	/**
	 * count more tweets of the stream.
	 */
	public static void saveStatus(Context context, long accountId, String screenName, Status status, int count) {
		save(context, Kind.statuses, accountId, screenName, status.getId(), unread(context, Kind.statuses, accountId) + count,
				new NotificationItem(screenName, status), R.string.notification_timeline);
	}

	/**
	 * count more tweets of a watched user.
	 */
	public static void saveUserTweet(Context context, long accountId, String screenName, Status status, int count) {
		save(context, Kind.user_tweets, accountId, screenName, status.getId(), unread(context, Kind.user_tweets, accountId) + count,
				new NotificationItem(screenName, status), R.string.notification_user_tweet);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static long sinceId(Context context, Kind kind, String screenName) {
		return prefs(context).getLong("since_id:" + kind.name() + ":" + screenName, 0);
	}

	private static long unread(Context context, Kind kind, long accountId) {
		return prefs(context).getLong("unread:" + kind.name() + ":" + accountId, 0);
	}

	private static void setUnread(Context context, Kind kind, long accountId, long unread) {
		prefs(context).edit().putLong("unread:" + kind.name() + ":" + accountId, unread).apply();
	}

	/**
	 * Stores the newest id (only upwards) and the unread count, the item when given, and posts
	 * the notification with the item's text.
	 */
	private static synchronized void save(Context context, Kind kind, long accountId, String screenName, long newestId,
			long unread, NotificationItem item, int titleRes) {
		if (sinceId(context, kind, screenName) < newestId) {
			prefs(context).edit().putLong("since_id:" + kind.name() + ":" + screenName, newestId).apply();
		}
		setUnread(context, kind, accountId, unread);
		if (item != null) {
			DataStore.getInstance(context).save(new NotificationItem[] { item });
			post(context, kind, screenName, titleRes, unread, context.getString(R.string.notification_text, item.getUserName(), item.getText()));
		}
	}

	/**
	 * The name of userId: the account's own, else asked from Twitter (its id when that fails).
	 */
	private static String screenName(Context context, long userId, long accountId, String accountScreenName) {
		if (userId == accountId) {
			return accountScreenName;
		}
		try {
			return TwitterClientProvider.getSession(context).getTwitter().showUser(userId).getScreenName();
		} catch (TwitterException e) {
			return String.valueOf(userId);
		}
	}

	@SuppressWarnings("deprecation")
	private static void post(Context context, Kind kind, String screenName, int titleRes, long unread, String text) {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon_tweecha_4jp).setContentTitle(context.getString(titleRes, unread))
				.setContentText(text).setAutoCancel(true);
		manager.notify(screenName, kind.ordinal() + 1, builder.build());
	}
}
