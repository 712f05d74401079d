/*
 * The selection screen is opened on four cached items: S10 preselected, then S12, a direct message
 * and a saved user entry. tap() toggles rows by position, and background() tells whether a row is
 * highlighted. The reply button starts TweetActivity with the selected tweets' texts, and the
 * compose result is passed back so the screen finishes with that key. The order of taps matters,
 * because the texts follow the order of selection.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import twitter4j.User;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SelectMultipleTweetsActivityTest {
	/**
	 * Keys take the form "<account>:<kind>:<id>".
	 */
	private static final String S10 = "alice:status:10", S12 = "alice:status:12", MESSAGE = "alice:message:30";
	private final Context context = RuntimeEnvironment.getApplication();
	private String user;

	@Before
	public void signIn() throws Exception {
		Stub.server();
		Stub.signInTweecha2(context);
		// The items are fetched first so the screen and TweetRepository.find can read them
		// locally.
		TweetRepository.fetch(context, S10);
		TweetRepository.fetch(context, S12);
		TweetRepository.fetch(context, MESSAGE);
		final User bob = TwitterClientProvider.getSession(context).getTwitter().showUser("bob");
		// The user row is a NotificationItem built from bob's profile and saved to the DataStore.
		// Its data id becomes the fourth key.
		final NotificationItem item = new NotificationItem("alice", NotificationItem.StatusKind.user, bob.getId(),
				"bob", null, -1, bob.getCreatedAt(), bob);
		DataStore.getInstance(context).save(new NotificationItem[] { item });
		user = item.getDataId();
	}

	private SelectMultipleTweetsActivity open() {
		// Rows follow item_ids, so positions 0 to 3 are S10, S12, MESSAGE and user. selected_id
		// starts S10 selected.
		return Robolectric.buildActivity(SelectMultipleTweetsActivity.class, new Intent(context, SelectMultipleTweetsActivity.class)
				.putExtra("column_id", "sys:timeline").putExtra("selected_id", S10)
				.putStringArrayListExtra("item_ids", new ArrayList<String>(Arrays.asList(S10, S12, MESSAGE, user)))).setup().get();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.mainListView);
	}

	private static void tap(Activity activity, int... rows) {
		for (int row : rows) {
			shadowOf(list(activity)).performItemClick(row);
		}
	}

	/**
	 * Returns null when the row has no background, which the tests read as not selected.
	 */
	private static Integer background(Activity activity, int row) {
		final ColorDrawable drawable = (ColorDrawable) list(activity).getChildAt(row).getBackground();
		return drawable == null ? null : drawable.getColor();
	}

	@Test
	public void repliedTweetsKeyComesBack() throws Exception {
		// With the confirmation preference off, the tweet button posts at once and no dialog has
		// to be answered.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirmation_tweet", false).commit();
		final SelectMultipleTweetsActivity activity = open();
		assertEquals(4, list(activity).getAdapter().getCount());
		// Adds S12 to the preselected S10.
		tap(activity, 1);
		activity.findViewById(R.id.replyImageButton).performClick();

		final ShadowActivity.IntentForResult compose = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(TweetActivity.class.getName(), compose.intent.getComponent().getClassName());
		assertEquals(1, compose.requestCode);
		// Each selected text is followed by one space, in selection order: "<text of 10> <text of
		// 12> ".
		final String texts = TweetRepository.find(context, S10).getText() + " " + TweetRepository.find(context, S12).getText() + " ";
		assertEquals(texts, compose.intent.getStringExtra("tweet_texts"));

		// The compose intent is run as a real TweetActivity, so the full post and the result round
		// trip are exercised.
		final TweetActivity tweet = Robolectric.buildActivity(TweetActivity.class, compose.intent).setup().get();
		tweet.findViewById(R.id.tweetButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Stub.idleUntil(tweet::isFinishing);
		final Intent sent = shadowOf(tweet).getResultIntent();
		assertEquals(texts, TweetRepository.find(context, sent.getStringExtra("key_status")).getText());

		// A RESULT_OK from compose finishes the selection screen and passes on the same
		// key_status.
		shadowOf(activity).receiveResult(compose.intent, shadowOf(tweet).getResultCode(), sent);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(sent.getStringExtra("key_status"), shadowOf(activity).getResultIntent().getStringExtra("key_status"));
	}

	@Test
	public void onlyStatusAndUserRowsToggleTextsOnceInOrder() {
		final SelectMultipleTweetsActivity activity = open();
		final int selected = context.getColor(R.color.selected_row_light);
		assertEquals((Integer) selected, background(activity, 0));
		// Trace: 0 deselects S10, 2 (the message) changes nothing, 3 selects the user, 1 selects
		// S12 and 0 selects S10 again. The order is therefore S12, then S10.
		tap(activity, 0, 2, 3, 1, 0);
		assertNull(background(activity, 2));
		assertEquals((Integer) selected, background(activity, 3));
		// Deselecting the user row leaves S12 and S10, which gives the reply text checked below.
		tap(activity, 3);
		assertNull(background(activity, 3));

		activity.findViewById(R.id.replyImageButton).performClick();
		assertEquals(TweetRepository.find(context, S12).getText() + " " + TweetRepository.find(context, S10).getText() + " ",
				shadowOf(activity).getNextStartedActivity().getStringExtra("tweet_texts"));
	}

	@Test
	public void noSelectionOrCancelledComposeGivesNoResult() {
		final SelectMultipleTweetsActivity activity = open();
		// Tapping 0 clears the only selection, so the reply button starts nothing.
		tap(activity, 0);
		activity.findViewById(R.id.replyImageButton).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		tap(activity, 1);
		activity.findViewById(R.id.replyImageButton).performClick();
		// A cancelled compose leaves the selection screen open.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.cancelImageButton).performClick();
		assertTrue(activity.isFinishing());
		// The cancel button finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
