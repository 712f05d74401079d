/*
 * Robolectric tests for the screen that lists who retweeted a status, opened with a long
 * "status_id" extra. Before each test a stub server is started and an account is signed in, and
 * the tests rely on what that server returns for each id. Status 10 is expected to have the single
 * retweeter carol, status 12 none, and status 999 to be unknown. A last test only checks that the
 * retweets-and-favorites screen inflates a layout.
 */
package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha2.activity.SubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RetweetedByActivityTest {
	/**
	 * Application context used to build intents and to look up the strings the screen is expected
	 * to show.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		Stub.server();
		Stub.signInCore(context);
	}

	/**
	 * The id goes in as a long extra; setup() runs the activity through create, start and resume
	 * before it is returned.
	 */
	private RetweetedByActivity open(long statusId) {
		return Robolectric.buildActivity(RetweetedByActivity.class,
				new Intent(context, RetweetedByActivity.class).putExtra("status_id", statusId)).setup().get();
	}

	@Test
	public void listsTheRetweetersWithTheCountAndOpensTheirScreen() throws Exception {
		final RetweetedByActivity activity = open(10L);
		final ListView list = (ListView) activity.findViewById(R.id.mainListView);
		// The list is filled in the background, so the test waits until an adapter is attached
		// before counting rows.
		Stub.idleUntil(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// A count of one appears in parentheses at the end of the action bar title.
		assertEquals(" (1)", activity.getSupportActionBar().getTitle().toString());

		// The list is given a size and laid out at 480 by 800 before a row is built from the
		// adapter and clicked.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		final android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("@carol", ((TextView) row.findViewById(R.id.userScreenNameTextView)).getText().toString());

		// Clicking the first row is expected to open SubActivity with the screen name without its
		// leading "@".
		shadowOf(list).performItemClick(0);
		final Intent user = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("carol", user.getStringExtra("screen_name"));
	}

	@Test
	public void noRetweetsIsSaidAndAnUnknownStatusShowsTheError() throws Exception {
		// For a status with no retweets a toast is shown and no adapter is ever attached.
		final RetweetedByActivity none = open(12L);
		Stub.idleUntil(() -> context.getString(R.string.info_no_retweets).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ListView) none.findViewById(R.id.mainListView)).getAdapter());

		// For an unknown status the test ends once an alert dialog appears; idleUntil keeps
		// running the main looper until it does.
		open(999L);
		Stub.idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void retweetsAndFavoritesOpensWithItsLayout() {
		// Only checks that the content view received at least one child.
		final RetweetsAndFavoritesActivity activity = Robolectric.buildActivity(RetweetsAndFavoritesActivity.class).setup().get();
		assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
	}
}
