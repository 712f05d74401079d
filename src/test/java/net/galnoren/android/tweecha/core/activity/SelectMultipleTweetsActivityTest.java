/*
 * Robolectric tests for the screen that lets the user pick several timeline rows and reply to
 * their authors at once. The setup caches two statuses by bob and stores the user carol, and
 * start() opens the screen over four item keys with the first one preselected. A selected row
 * shows a ColorDrawable background, and an unselected row has none. Replying builds an "@name"
 * line, one entry per author in the order the rows were chosen, and passes it to TweetActivity.
 * The compose result is then handed back to the caller.
 */
package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.twitter.TweetData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SelectMultipleTweetsActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		Stub.server();
		Stub.signInCore(context);
		// bob's statuses 10 and 14 and the user carol, stored as a column would have stored them
		TweetDataCache.getWithRequest(context, "alice:status:10");
		TweetDataCache.getWithRequest(context, "alice:status:14");
		// carol is stored as a user row under the account "alice" with id 3, built from the stub
		// server's showUser(3).
		TweechaSQLiteOpenHelper.getInstance(context).insertOrReplaceTweetData(new TweetData[] { new TweetData("alice",
				TweetData.TweetDataType.user, 3, "carol", null, TweechaCore.getTwitterInfo(context).getTwitter().showUser(3)) });
	}

	@Test
	public void repliesToTheSelectedAuthorsAndPassesTheComposeResultBack() throws Exception {
		final SelectMultipleTweetsActivity screen = start();
		final ListView list = (ListView) screen.findViewById(R.id.mainListView);
		// Row 0 is already selected, so tapping rows 1 and 2 gives status 10, status 14 and user
		// 3. Both statuses are bob's, so bob is named once, followed by carol.
		tap(list, 1);
		tap(list, 2);
		screen.findViewById(R.id.replyImageButton).performClick();

		final ShadowActivity.IntentForResult compose = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(TweetActivity.class.getName(), compose.intent.getComponent().getClassName());
		assertEquals("each author once, in the order selected", "@bob @carol ", compose.intent.getStringExtra("tweet_texts"));

		// A cancelled compose leaves the screen open, while an OK result finishes it and forwards
		// the "key_status" extra unchanged.
		shadowOf(screen).receiveResult(compose.intent, Activity.RESULT_CANCELED, null);
		assertFalse("a cancelled compose keeps the selection screen", screen.isFinishing());
		shadowOf(screen).receiveResult(compose.intent, Activity.RESULT_OK, new Intent().putExtra("key_status", "alice:status:99"));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("alice:status:99", shadowOf(screen).getResultIntent().getStringExtra("key_status"));
	}

	@Test
	public void onlyStatusAndUserRowsToggleAndAnEmptySelectionSendsNothing() throws Exception {
		final SelectMultipleTweetsActivity screen = start();
		final ListView list = (ListView) screen.findViewById(R.id.mainListView);
		// Row 0 starts selected because its key matches the "selected_id" extra.
		assertTrue("the row it was opened from starts selected", list.getAdapter().getView(0, null, list).getBackground() instanceof ColorDrawable);
		assertNull("a read-more row is never selected", tap(list, 3).getBackground());
		// Unselecting row 0 empties the selection, so the following reply click starts no
		// activity.
		assertNull("a second tap unselects", tap(list, 0).getBackground());

		screen.findViewById(R.id.replyImageButton).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Rows can still be selected after a reply with nothing selected.
		assertTrue(tap(list, 2).getBackground() instanceof ColorDrawable);

		// Cancel finishes the screen with RESULT_CANCELED.
		screen.findViewById(R.id.cancelImageButton).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	/**
	 * The four keys, in list order, are status 10, status 14, user 3 and a read-more row. Only
	 * status and user rows are expected to be selectable.
	 */
	private SelectMultipleTweetsActivity start() {
		final ArrayList<String> ids = new ArrayList<String>(Arrays.asList("alice:status:10", "alice:status:14",
				"alice:user:3", "alice:read_more:5"));
		return Robolectric.buildActivity(SelectMultipleTweetsActivity.class, new Intent(context, SelectMultipleTweetsActivity.class)
				.putExtra("column_id", "sys:timeline").putStringArrayListExtra("item_ids", ids)
				.putExtra("selected_id", "alice:status:10")).setup().get();
	}

	/** Taps a row as the list shows it; returns that row. */
	private static View tap(ListView list, int position) {
		// The row built here is passed to performItemClick, so the click handler's changes to it,
		// such as its background, can be read from the returned view.
		final View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}
}
