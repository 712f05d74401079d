/*
 * Drives the polling service under Robolectric against the test Twitter server and checks what it
 * notifies, which since-ids it stores and what alarm it leaves. Each test signs in with every
 * notify switch on. run starts the service through create and a start command, waits until the
 * service stops itself, then reads every notification's title and text as sorted strings. The
 * first test depends on the ids stored by earlier runs, and the last one checks what the
 * application's onCreate starts and schedules.
 */
package net.galnoren.android.tweecha2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.SinceIdStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.twitter.TwitterStubServer;

/**
 * The polling service (job a): new mentions, timeline tweets and messages since the stored ids.
 */
@RunWith(RobolectricTestRunner.class)
public class TweechaServiceTest {
	/**
	 * One application context holds the preferences, since-ids and notifications, so state written
	 * by one run is seen by the next run in the same test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;

	@Before
	public void signIn() throws Exception {
		// Kept so a test can make the server act between runs.
		server = Stub.server();
		Stub.signInTweecha2(context);
		// The master "notification" switch and each per-kind switch start on, so the off-test can
		// turn only the master off and any change it sees comes from that switch alone.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification", true)
				.putBoolean("notify_mentions", true).putBoolean("notify_timeline", true)
				.putBoolean("show_timeline", true).putBoolean("notify_direct_messages", true).commit();
	}

	/** Starts the service as Android does, waits for it to stop; the notification titles. */
	static List<String> run(Context context, Class<? extends android.app.Service> service) throws Exception {
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without this, a run with nothing new would still return the previous run's
		// notifications.
		manager.cancelAll();
		// Flags 0 and startId 1 make this a first start, and the wait below expects the service to
		// call stopSelf when it is done.
		final android.app.Service s = Robolectric.buildService(service, new Intent(context, service)).create().startCommand(0, 1).get();
		// Polling finishes asynchronously, so the notifications are read only after the service
		// has stopped itself.
		Stub.idleUntil(() -> shadowOf(s).isStoppedBySelf());
		final List<String> titles = new ArrayList<String>();
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// Title and text are joined with " | " so one string checks both the count in the
			// title and the newest item in the text.
			titles.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Sorting makes the result independent of the order the service posts in, so expected
		// lists are written alphabetically.
		Collections.sort(titles);
		return titles;
	}

	@Test
	public void newItemsAreNotifiedWithTheirIdsStoredAndNothingNewNotifiesNothing() throws Exception {
		assertEquals(List.of("New direct messages: 1 | @bob: hi alice, here is the address for tomorrow",
				"New mentions: 2 | @bob: @alice great, I'll bring snacks & drinks",
				"New tweets: 6 | @alice: reading http://example.com/article about twitter clients"),
				run(context, TweechaService.class));
		// The stored ids are the highest ids seen per kind for this account, and the next run
		// fetches only items after them.
		assertEquals(12, SinceIdStore.getMentionsSinceId(context, "alice"));
		assertEquals(15, SinceIdStore.getTimelineSinceId(context, "alice"));
		assertEquals(30, SinceIdStore.getDirectMessageSinceId(context, "alice"));

		// The ids are unchanged and there is nothing new, so nothing is posted, which shows the
		// stored since-ids are used.
		assertTrue(run(context, TweechaService.class).isEmpty());

		// one more mention after those: told, with the unread total
		server.act("{\"as\":\"bob\",\"action\":\"tweet\",\"text\":\"@alice one more\"}");
		// The 2 earlier mentions plus 1 new one give 3, so the run that posted nothing did not
		// reset the count.
		assertTrue(run(context, TweechaService.class).contains("New mentions: 3 | @bob: @alice one more"));
	}

	@Test
	public void pollingOffOrNoAccountFetchesAndNotifiesNothing() throws Exception {
		// With the master switch off, the service must still stop itself, because run waits for
		// that. It must also fetch nothing, which the since-id left at 0 shows.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification", false).commit();
		assertTrue(run(context, TweechaService.class).isEmpty());
		assertEquals(0, SinceIdStore.getMentionsSinceId(context, "alice"));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification", true).commit();
		// With no current account, the service has no one to poll for.
		Preferences.setCurrentAccountKey(context, null);
		assertTrue(run(context, TweechaService.class).isEmpty());
	}

	@Test
	public void theAppsStartPollsAndSchedulesTheNextPollOnlyWithNotificationsOn() throws Exception {
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The interval is stored as a string of minutes, and 30 here gives the 30 × 60000 ms
		// checked below.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("notification_interval", "30").commit();
		// Cleared so started() lists only what the next onCreate starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		RuntimeEnvironment.getApplication().onCreate();
		// The streaming service is started first, and it starts whether or not notifications are
		// on, as the second half checks.
		assertEquals(List.of(TweechaStreamingNotificationService.class.getName(), TweechaService.class.getName()), started());

		assertTrue(run(context, TweechaService.class).contains("New mentions: 2 | @bob: @alice great, I'll bring snacks & drinks"));
		// The next alarm's intent targets the polling service itself, so each poll schedules the
		// following one.
		assertEquals(TweechaService.class.getName(),
				shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// The delay is measured from now, with 5 s of slack for the time the run took.
		assertEquals(30 * 60000L, alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis(), 5000);

		// With notifications off, onCreate starts only the streaming service and cancels the poll
		// alarm that the run above had scheduled.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification", false).commit();
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(List.of(TweechaStreamingNotificationService.class.getName()), started());
		assertEquals(null, alarms.peekNextScheduledAlarm());
	}

	/** The services started since the last call, by class name. */
	private static List<String> started() {
		final List<String> names = new ArrayList<String>();
		// getNextStartedService removes each intent from the shadow's queue, so a later call sees
		// only newer starts.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		return names;
	}
}
