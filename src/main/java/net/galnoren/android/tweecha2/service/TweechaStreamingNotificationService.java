/*
 * Keeps a user stream open for the current account and turns stream events into notification
 * records. onStart cancels any pending restart alarm and stops the service when stream
 * notifications are off. It drops the connection if the current account key no longer matches the
 * cached screen name, then starts a connecting thread when not connected. startStreaming caches
 * accountId and screenName from Preferences before connecting. The listener callbacks use these
 * two fields to filter events and to key the records saved through DataStore and SinceIdStore. A
 * failed connect and any stream exception both ask AlarmScheduler to start the service again.
 */
package net.galnoren.android.tweecha2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.util.AlarmScheduler;
import net.galnoren.android.tweecha2.StreamConnection;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.SinceIdStore;
import net.galnoren.util.StringUtils;

import twitter4j.DirectMessage;
import twitter4j.StallWarning;
import twitter4j.Status;
import twitter4j.StatusDeletionNotice;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserMentionEntity;
import twitter4j.UserStreamListener;

public class TweechaStreamingNotificationService extends Service implements UserStreamListener {

	/**
	 * Used both as the log tag and as the name of the connecting thread.
	 */
	public static String serviceTag = "Tweecha_Streaming_Notification_Service";

	/**
	 * Set by startStreaming; until it first runs they hold 0 and null.
	 */
	private long accountId = 0;
	private String screenName = null;

	/**
	 * Created once per service instance, so every reconnect reuses this same connection object.
	 */
	StreamConnection streamConnection = new StreamConnection(this);

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * Disconnects only when connected. The service itself stops only if stopService is true, so a
	 * caller that passes false keeps it alive to reconnect.
	 */
	public void stopStreaming(final boolean stopService, final String reason) {
		if (streamConnection.isConnected()) {
			streamConnection.disconnect();
			Log.d(serviceTag, "stopped:"+reason);
		}
		if (stopService) {
			stopSelf();
		}
	}

	public void scheduleRestart() {
		// Same 0.5 argument as the polling service, with 15 as the first value.
		AlarmScheduler.schedule(this, 15, 0.5, TweechaStreamingNotificationService.class);
	}

	public void startStreaming() {
		Log.d(serviceTag, "started:");
		// Re-read on every connect, so after an account change the callbacks use the new account's
		// id and key.
		accountId = Preferences.getCurrentUserId(this);
		screenName = Preferences.getCurrentAccountKey(this);
		if (!streamConnection.connect(this)) {
			scheduleRestart();
		}
	}

	private Runnable streamTask = new Runnable() {

		@Override
		public void run() {
			startStreaming();
		}

	};

	@Override
	public void onStart(final Intent intent, final int startId) {
		// Cancelled first so a queued restart cannot fire while this start is deciding the
		// stream's state.
		AlarmScheduler.cancel(this, TweechaStreamingNotificationService.class);
		if (!Preferences.isStreamNotificationEnabled(this)) {
			stopStreaming(true, "stream notification disabled.");
			return;
		}
		// On an account change the stream is dropped but the service stays up. The connection is
		// then no longer connected, so the check below starts a fresh stream for the new account.
		if (!matchesScreenName(Preferences.getCurrentAccountKey(this))) {
			stopStreaming(false, "The account changed to "+Preferences.getCurrentAccountKey(this));
		}
		if (!streamConnection.isConnected()) {
			new Thread(null, streamTask, serviceTag).start();
		}
	}

	public boolean matchesScreenName(final String name) {
		return StringUtils.equalsIgnoreCase(screenName, name);
	}

	@Override
	public void onDeletionNotice(final StatusDeletionNotice notice) {
		// nothing to do.
	}

	@Override
	public void onScrubGeo(final long userId, final long upToStatusId) {
		// nothing to do.

	}

	@Override
	public void onStallWarning(final StallWarning warning) {
		// nothing to do.

	}

	public void notifyRetweet(final Status status) {
		// Only retweets of a tweet written by the current account count. The item is saved to
		// DataStore, and a notification with count 1 is recorded under the retweeting user.
		if (matchesScreenName(status.getRetweetedStatus().getUser().getScreenName())) {
			if (Preferences.isRetweetNotificationEnabled(this)) {
				final NotificationItem item = new NotificationItem(this,
					NotificationItem.Type.retweet,
					screenName,
					status.getUser(), status.getRetweetedStatus(), null);
				DataStore.getInstance(this).save(new NotificationItem[] { item });
				SinceIdStore.saveNotification(this, accountId,
					screenName, item.message, status.getUser(), 1);
			}
		}
	}

	public void notifyMention(final Status status) {
		if (Preferences.isMentionNotificationEnabled(this)) {

			final UserMentionEntity[] mentions = status.getUserMentionEntities();
			// Saves on the first matching mention and breaks, so a tweet naming the account twice
			// is counted once.
			for (final UserMentionEntity mention : mentions) {
				if (matchesScreenName(mention.getScreenName())) {
					SinceIdStore.saveMentions(this, accountId, screenName, status, 1);
					break;
				}
			}
		}
	}

	public void notifyStatus(final Status status) {
		if (Preferences.isStatusNotificationEnabled(this)) {
			SinceIdStore.saveStatus(this, accountId, screenName, status, 1);
		}
	}

	public void notifyUserTweet(final Status status) {
		if (Preferences.isUserTweetNotificationEnabled(this)) {
			// A second check, per author, on top of the global user-tweet switch.
			if (Preferences.shouldNotifyUser(this, accountId, status.getUser().getId())) {
				SinceIdStore.saveUserTweet(this, accountId, screenName, status, 1);
			}
		}
	}

	@Override
	public void onStatus(final Status status) {
		// The status and user-tweet checks see every status. A retweet goes only to notifyRetweet,
		// so its mentions never reach notifyMention.
		notifyStatus(status);
		notifyUserTweet(status);
		if (status.isRetweet()) {
			notifyRetweet(status);
		} else if (0 < status.getUserMentionEntities().length) {
			notifyMention(status);
		}

	}

	@Override
	public void onTrackLimitationNotice(final int limit) {
		// nothing to do.
	}

	@Override
	public void onException(final Exception ex) {
		// Disconnects but keeps the service running, then books a restart to reconnect.
		stopStreaming(false, ex.toString());
		scheduleRestart();
	}

	@Override
	public void onUnfollow(final User source, final User target) {
		// nothing to do.
	}

	@Override
	public void onDeletionNotice(final long directMessageId, final long userId) {
		// nothing to do.
	}

	@Override
	public void onDirectMessage(final DirectMessage message) {
		// direct message
		if (Preferences.isDirectMessageNotificationEnabled(this)) {
			// Messages the account sent itself are skipped. Each other message adds one to the
			// stored count: stored 2 is saved as 3.
			if (message.getSenderId() != accountId) {
				final long currentCount = SinceIdStore.getDirectMessageCount(this, accountId);
				SinceIdStore.saveDirectMessage(this, accountId, screenName, message, currentCount + 1);
			}
		}
	}

	@Override
	public void onFavorite(final User source, final User target, final Status status) {
		// favorite
		if (Preferences.isFavoriteNotificationEnabled(this)) {
			// Only favorites whose target is the current account are recorded, keyed by the user
			// who favorited.
			if (matchesScreenName(target.getScreenName())) {
				// favorite
				final NotificationItem item = new NotificationItem(this, NotificationItem.Type.favorite, screenName,
					source, status, null);
				DataStore.getInstance(this).save(new NotificationItem[] { item });
				SinceIdStore.saveNotification(this, accountId, screenName, item.message, source, 1);
			}
		}
	}

	@Override
	public void onFollow(final User source, final User target) {
		// follow
		if (Preferences.isFollowNotificationEnabled(this)) {
			// Only follows whose target is the current account are recorded, keyed by the new
			// follower.
			if (matchesScreenName(target.getScreenName())) {
				final NotificationItem item = new NotificationItem(this, NotificationItem.Type.follow, screenName,
					source, null, null);
				DataStore.getInstance(this).save(new NotificationItem[] { item });
				SinceIdStore.saveNotification(this, accountId, screenName, item.message, source, 1);
			}
		}
	}

	@Override
	public void onFriendList(final long[] friendIds) {
		// nothing to do.
	}

	@Override
	public void onBlock(final User source, final User target) {
		// nothing to do.
	}

	@Override
	public void onUnfavorite(final User source, final User target, final Status status) {
		// nothing to do.
	}

	@Override
	public void onRetweetedRetweet(final User source, final User target, final Status status) {
		// nothing to do.
	}

	@Override
	public void onFavoritedRetweet(final User source, final User target, final Status status) {
		// nothing to do.
	}

	@Override
	public void onQuotedTweet(final User source, final User target, final Status status) {
		// nothing to do.
	}

	@Override
	public void onUserListCreation(final User user, final UserList list) {
		// nothing to do.
	}

	@Override
	public void onUserListUpdate(final User user, final UserList list) {
		// nothing to do.
	}

	@Override
	public void onUserListMemberAddition(final User source, final User target, final UserList list) {
		if (Preferences.isListNotificationEnabled(this)) {
			// Recorded only when the source is the current account; the item and notification are
			// keyed by the target user and carry the list.
			if (matchesScreenName(source.getScreenName())) {
				final NotificationItem item = new NotificationItem(this, NotificationItem.Type.list, screenName,
					target, null, list);
				DataStore.getInstance(this).save(new NotificationItem[] {item});
				SinceIdStore.saveNotification(this, accountId, screenName,
					item.message, target, 1);
			}
		}
	}

	@Override
	public void onUserListMemberDeletion(final User source, final User target, final UserList list) {
		// nothing to do.
	}

	@Override
	public void onUserListSubscription(final User source, final User target, final UserList list) {
		// nothing to do.
	}

	@Override
	public void onUserListUnsubscription(final User source, final User target, final UserList list) {
		// nothing to do.
	}

	@Override
	public void onUserListDeletion(final User user, final UserList list) {
		// nothing to do.
	}

	@Override
	public void onUserProfileUpdate(final User user) {
		// nothing to do.
	}

	@Override
	public void onUserSuspension(final long userId) {
		// nothing to do.
	}

	@Override
	public void onUserDeletion(final long userId) {
		// nothing to do.
	}

	@Override
	public void onUnblock(final User source, final User target) {
		// nothing to do.
	}

}
