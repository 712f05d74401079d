/*
 * Polls the current account for new mentions, home-timeline items and direct messages, and stores
 * counts and newest items through SinceIdStore. Each start runs refreshAll on its own thread.
 * refreshAll reads the account id and screen name once from the session's Twitter object and runs
 * the three checks in that order, so a TwitterException from the mentions check skips the other
 * two for that pass. Whatever the outcome, the task then schedules the next start if polling is
 * on, and stops the service.
 */
package net.galnoren.android.tweecha2.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

import net.galnoren.android.debug.ErrorLogger;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.tweecha2.TimelineLoader;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.SinceIdStore;
import net.galnoren.android.util.AlarmScheduler;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Started service that polls the current account once per start on a background thread, schedules
 * the next start while polling is on, then stops itself. Binding is not supported.
 */
public class TweechaService extends Service {

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * Fetches one page of up to 50 mentions newer than the stored since-id. A since-id of 0 or
	 * less is left off, so the request returns the latest page.
	 */
	public void checkMentions(final Twitter twitter, final long accountId, final String screenName) throws TwitterException {

		if (Preferences.isMentionsEnabled(this)) {
			final Paging paging = new Paging(1, 50);
			final long sinceId = SinceIdStore.getMentionsSinceId(this, screenName);
			if (0 < sinceId) {
				paging.setSinceId(sinceId);
			}

			final ResponseList<Status> statuses = twitter.getMentionsTimeline(paging);
			final long oldMentionCount = SinceIdStore.getMentionCount(this, accountId);
			// New mentions are the fetched count minus the stored count: stored 3, fetched 5 gives
			// 2, saved with the first status in the response. When the fetched count is not
			// larger, nothing is saved.
			if (oldMentionCount < statuses.size()) {
				final int newMentionCount = statuses.size() - (int) oldMentionCount;
				SinceIdStore.saveMentions(this, accountId, screenName, statuses.get(0), newMentionCount);
			}
		}

	}

	public void checkTimeline(final Twitter twitter, final long accountId, final String screenName) {

		int newTimelineCount = 0;
		if (Preferences.isTimelineNotifyEnabled(this) && Preferences.isTimelineVisibleEnabled(this)) {
			final long sinceId = SinceIdStore.getTimelineSinceId(this, screenName);
			List<NotificationItem> timeline = null;
			try {

				// Any exception from loading is printed and swallowed, which leaves timeline null.
				timeline = TimelineLoader.load(this.getApplicationContext(), screenName, 0, sinceId, 50, true);

			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			// loading failed, so there is nothing to count
			if (timeline == null) {
				return;
			}
			final int oldTimelineCount = (int) SinceIdStore.getTimelineCount(this, accountId);
			// Loaded 8 with 5 stored gives 3, which is saved along with the first loaded item; a
			// result of zero or less saves nothing.
			newTimelineCount = timeline.size() - oldTimelineCount;
			if (0 < newTimelineCount) {
				SinceIdStore.saveTimeline(this, accountId, screenName, timeline.get(0), newTimelineCount);
			}
		}
	}

	public void checkDirectMessages(final Twitter twitter, final long accountId, final String screenName)
		throws TwitterException {
		int newDirectMessageCount = 0;
		if (Preferences.isDirectMessageEnabled(this)) {
			final Paging paging = new Paging(1, 50);
			final long sinceId = SinceIdStore.getDirectMessageSinceId(this, screenName);
			if (0 < sinceId) {
				paging.setSinceId(sinceId);
			}
			final ResponseList<DirectMessage> dms = twitter.getDirectMessages(paging);
			// With a since-id, only messages whose id is above it count: since-id 100 and ids 105,
			// 102, 99 give 2. Without one, every fetched message counts.
			if (0 < sinceId) {
				newDirectMessageCount = 0;
				for (final DirectMessage d : dms) {
					if (sinceId < d.getId()) {
						newDirectMessageCount++;
					}
				}
			} else {
				newDirectMessageCount = dms.size();
			}

			// Saves only when the new count exceeds the stored count.
			if (SinceIdStore.getDirectMessageCount(this, accountId) < newDirectMessageCount) {
				SinceIdStore.saveDirectMessage(this, accountId, screenName, dms.get(0), newDirectMessageCount);

			}
		}
	}

	public void refreshAll() {
		// No session means no account to poll, so the pass ends quietly; the caller still
		// reschedules and stops.
		if (AccountManager.getCurrentSession(this) == null) {
			return;
		}
		final Twitter twitter = AccountManager.getCurrentSession(this).getTwitter();
		if (twitter != null) {
			try {
				final long accountId = twitter.getId();
				final String screenName = twitter.getScreenName();
				checkMentions(twitter, accountId, screenName);
				checkTimeline(twitter, accountId, screenName);
				checkDirectMessages(twitter, accountId, screenName);
			} catch (final TwitterException ex) {
				ErrorLogger.log("tweecha", ex.getMessage());
				ex.printStackTrace();
			} catch (final Exception ex) {
				ErrorLogger.log("tweecha", ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Order matters: refresh first, then book the next start, then stop, so the alarm is set
	 * before the service goes away.
	 */
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			refreshAll();
			// Stops after a single pass; with polling on, the next start comes after the interval.
			if (Preferences.isPollingEnabled(TweechaService.this)) {
				AlarmScheduler.schedule(TweechaService.this, Preferences.getPollingInterval(TweechaService.this), 0.5,
					TweechaService.class);
			}
			stopSelf();
		}

	};

	@Override
	public void onStart(final Intent intent, final int startId) {
		// Network calls cannot run on the main thread, so every start gets a new worker thread.
		new Thread(null, refreshTask, "Tweecha_Service").start();
	}
}
