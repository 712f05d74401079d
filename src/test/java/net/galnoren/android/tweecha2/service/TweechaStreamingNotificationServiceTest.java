/*
 * Tests the user-stream notification service against the test server's streaming endpoint. start
 * builds the service once per test, sends a start command and waits until the server counts
 * exactly one connection for the screen name. fire makes the second account act on the signed-in
 * one, and storedKinds and assertNotifications poll the tweets table and the notification manager
 * until the expected state appears. Each event kind has its own switch. The two event tests turn
 * on complementary halves and fire all six kinds, so the kinds left off must leave neither a row
 * nor a notification. The After hook stops streaming so no connection carries into the next test's
 * counts.
 */
package net.galnoren.android.tweecha2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.twitter.TwitterFactoryHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.twitter.TwitterStubServer;
import twitter4j.auth.AccessToken;

/**
 * The user-stream service (job b): each event kind gated by its switch, the stream switch, a
 * changed account and a dropped stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TweechaStreamingNotificationServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;
	/**
	 * Null until the first start, then reused so later start commands reach the same running
	 * service, as an account change does.
	 */
	private ServiceController<TweechaStreamingNotificationService> controller;

	@Before
	public void signIn() throws Exception {
		server = Stub.server();
		Stub.signInTweecha2(context);
		set("stream_notification", true);
	}

	@After
	public void stop() {
		// Puts the keepalive back to 10 s, undoing the short one the account test sets.
		server.setKeepaliveSeconds(10);
		if (controller != null) {
			// Closes the stream so its connection is not counted in the next test.
			controller.get().stopStreaming(true, "test end");
		}
	}

	private void set(String key, boolean on) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, on).commit();
	}

	private int connections(String screenName) throws Exception {
		// The server lists each open stream with its screen name and connection count, and a name
		// that is not listed counts as 0.
		final JSONArray streams = new JSONObject(server.streamsJson()).getJSONArray("streams");
		for (int i = 0; i < streams.length(); i++) {
			if (screenName.equals(streams.getJSONObject(i).getString("screen_name"))) {
				return streams.getJSONObject(i).getInt("connections");
			}
		}
		return 0;
	}

	private boolean connected(String screenName, int count) {
		try {
			return connections(screenName) == count;
		} catch (Exception e) {
			// Rethrown unchecked because this runs inside idleUntil's condition lambda.
			throw new IllegalStateException(e);
		}
	}

	private void start(String screenName) throws Exception {
		if (controller == null) {
			controller = Robolectric.buildService(TweechaStreamingNotificationService.class,
					new Intent(context, TweechaStreamingNotificationService.class)).create();
		}
		// The check below counts connections on the server, not the service's own state.
		controller.startCommand(0, 1);
		// Waits for exactly 1, so a duplicate connection for the same account would not satisfy
		// it.
		Stub.idleUntil(() -> connected(screenName, 1));
	}

	/** bob does each thing to alice, in this order. */
	private void fire(String... kinds) throws Exception {
		for (String kind : kinds) {
			switch (kind) {
			case "mention":
				server.act("{\"as\":\"bob\",\"action\":\"tweet\",\"text\":\"@alice lunch?\"}");
				break;
			case "retweet":
				server.act("{\"as\":\"bob\",\"action\":\"retweet\",\"id\":15}");
				break;
			case "favorite":
				server.act("{\"as\":\"bob\",\"action\":\"favorite\",\"id\":11}");
				break;
			case "follow":
				// Unfollowing first makes the follow a new follow event even if the accounts
				// already follow each other.
				server.act("{\"as\":\"bob\",\"action\":\"unfollow\",\"target\":\"alice\"}");
				server.act("{\"as\":\"bob\",\"action\":\"follow\",\"target\":\"alice\"}");
				break;
			case "list":
				// The list is created with the second account's token, the one the account test
				// signs in with, so that account owns the list whose add event the stream reports.
				final long list = TwitterFactoryHelper.create(context, AccountManager.getConsumerKey(context),
						AccountManager.getConsumerSecret(context), new AccessToken("2-seedtoken", "seedsecret2"))
						.createUserList("Team", true, "").getId();
				server.act("{\"as\":\"bob\",\"action\":\"list_add\",\"list\":" + list + ",\"target\":\"alice\"}");
				break;
			// Any other kind, here "dm", sends a direct message.
			default:
				server.act("{\"as\":\"bob\",\"action\":\"dm\",\"to\":\"alice\",\"text\":\"see you\"}");
			}
		}
	}

	/** The kinds of the stored items, once the last one is there. */
	private List<String> storedKinds(String last) throws Exception {
		final List<String> kinds = new ArrayList<String>();
		// Re-read from scratch on each poll because rows arrive as stream events are handled. The
		// last fired kind marks that handling has caught up.
		Stub.idleUntil(() -> {
			kinds.clear();
			// Ordered by kind so the result matches a sorted expected list.
			try (Cursor c = DataStore.getInstance(context).getDatabase().rawQuery("SELECT kind FROM tweets ORDER BY kind", null)) {
				while (c.moveToNext()) {
					kinds.add(c.getString(0));
				}
			}
			return kinds.contains(last);
		});
		return kinds;
	}

	/** The notification texts, once they are as expected (they follow the stored items). */
	private void assertNotifications(List<String> expected) throws Exception {
		// When the wait gives up, the plain assertEquals reports the expected and actual lists
		// instead of only a timeout.
		try {
			Stub.idleUntil(() -> notifications().equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, notifications());
		}
	}

	private List<String> notifications() {
		final List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		java.util.Collections.sort(texts);
		return texts;
	}

	@Test
	public void mentionFavoriteAndListAreNotifiedAndStoredOnlyWhenSwitchedOn() throws Exception {
		set("notify_mention", true);
		set("notify_favorite", true);
		set("notify_list", true);
		start("alice");
		fire("retweet", "follow", "dm", "mention", "favorite", "list");

		// The mention is stored with kind "status". The retweet, follow and message were fired
		// first with their switches off and left no row.
		assertEquals(List.of("favorite", "list", "status"), storedKinds("list"));
		// The favorite and the list add share one "Notifications" entry with a count of 2, whose
		// text is the newest event. The mention has its own entry.
		assertNotifications(List.of("New mentions: 1 | @bob: @alice lunch?", "Notifications: 2 | @bob added you to the list Team"));
	}

	@Test
	public void retweetFollowAndMessageAreNotifiedAndStoredOnlyWhenSwitchedOn() throws Exception {
		set("notify_retweet", true);
		set("notify_follow", true);
		set("notify_direct_message", true);
		start("alice");
		fire("mention", "favorite", "list", "retweet", "follow", "dm");

		// The mention, favorite and list add were fired first with their switches off, so only
		// these three kinds are stored.
		assertEquals(List.of("follow", "message", "retweet"), storedKinds("message"));
		// Here the follow is the newest of the two events in the shared entry, and the message
		// gets its own direct-message entry.
		assertNotifications(List.of("New direct messages: 1 | @bob: see you", "Notifications: 2 | @bob followed you"));
	}

	@Test
	public void aChangedAccountReconnectsADroppedStreamRestartsLaterAndTheSwitchStops() throws Exception {
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		server.setKeepaliveSeconds(0.2); // a closed stream is noticed at the next line
		start("alice");
		// Changes the current account while the first account's stream is open.
		Stub.signInTweecha2(context, "bob", 2, "2-seedtoken", "seedsecret2");
		start("bob");
		// The old account's connection must close once the new one is up, leaving one stream.
		Stub.idleUntil(() -> connected("alice", 0));

		// The server closes the stream, and the short keepalive lets the service notice this soon.
		server.act("{\"action\":\"drop_streams\",\"user\":\"bob\"}");
		// The reconnect is scheduled as an alarm instead of being done at once.
		Stub.idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
		assertEquals(TweechaStreamingNotificationService.class.getName(),
				shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// The retry is set 15 minutes ahead, with 5 s of slack.
		assertEquals(15 * 60000L, alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis(), 5000);

		set("stream_notification", false);
		// A second start command, startId 2, arrives with the stream switch off.
		controller.startCommand(0, 2);
		// The service stops itself within the start command, so no wait is needed, and it cancels
		// the retry alarm.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertNull(alarms.peekNextScheduledAlarm());
		// Closing the connection happens asynchronously, so the test waits for the server to show
		// it gone.
		Stub.idleUntil(() -> connected("bob", 0));
	}
}
