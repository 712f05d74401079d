/*
 * Each test signs in on a fresh stub server and builds one screen, opening RetweetedByActivity for
 * a status id through open(). Lists load asynchronously, so the tests wait for the adapter or a
 * toast before checking the title, the rows and the intent that a row tap starts. In the seed,
 * status 10 has one retweeter and status 12 has none.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Who retweeted (job d), the retweets-and-favourites screen (job e) and the user's screen (job f).
 */
@RunWith(RobolectricTestRunner.class)
public class RetweetedByActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		Stub.server();
		Stub.signInTweecha2(context);
	}

	/**
	 * The screen reads the status to look up from the status_id extra.
	 */
	private RetweetedByActivity open(long statusId) {
		return Robolectric.buildActivity(RetweetedByActivity.class,
				new Intent(context, RetweetedByActivity.class).putExtra("status_id", statusId)).setup().get();
	}

	@Test
	public void theRetweetersAreListedWithTheCountAndARowOpensTheUser() throws Exception {
		final RetweetedByActivity activity = open(10);
		final ListView list = (ListView) activity.findViewById(R.id.mainListView);
		Stub.idleUntil(() -> list.getAdapter() != null);

		// The title carries the retweet count in parentheses, here 1.
		assertEquals("Retweeted by (1)", activity.getTitle().toString());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("@carol", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.userScreenNameTextView)).getText().toString());

		// Robolectric's shadow performs the click on position 0, which opens carol's SubActivity.
		shadowOf(list).performItemClick(0);
		final Intent user = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("carol", user.getStringExtra("screen_name"));
	}

	@Test
	public void noRetweetsIsToldAndListsNothing() throws Exception {
		final RetweetedByActivity activity = open(12);
		// With no retweets the screen only shows a toast. The test waits for that text because the
		// lookup is asynchronous.
		Stub.idleUntil(() -> "Nobody has retweeted this tweet.".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals("Retweeted by (0)", activity.getTitle().toString());
		// With zero retweeters no adapter is set at all, rather than an empty one.
		assertNull(((ListView) activity.findViewById(R.id.mainListView)).getAdapter());
	}

	@Test
	public void retweetsAndFavoritesOpensWithItsLayout() {
		final RetweetsAndFavoritesActivity activity = Robolectric.buildActivity(RetweetsAndFavoritesActivity.class).setup().get();

		assertNotNull(activity.findViewById(android.R.id.content));
		// Only checks that the layout was inflated: the content view holds exactly one child.
		assertEquals(1, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}

	@Test
	public void theUsersScreenShowsTheUserAndTheirTweets() throws Exception {
		// These are the same extras a member tap produces on the list-members screen.
		final SubActivity activity = Robolectric.buildActivity(SubActivity.class, new Intent(context, SubActivity.class)
				.putExtra("screen_name", "bob").putExtra("item_name", "sys:tweets")).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.subListView);
		Stub.idleUntil(() -> list.getAdapter() != null);

		assertEquals("Bob", ((TextView) activity.findViewById(R.id.subNameTextView)).getText().toString());
		// bob's timeline in the seed has 3 tweets. The first row is status 14, keyed under the
		// signed-in account alice.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("view from the office today",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.messageTextView)).getText().toString());

		shadowOf(list).performItemClick(0);
		final Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("alice:status:14", detail.getStringExtra("tweet_data"));
	}
}
