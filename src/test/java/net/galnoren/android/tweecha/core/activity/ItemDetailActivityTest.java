/*
 * Tests ItemDetailActivity, which opens from a "tweet_data" extra and fills detailListView with
 * row keys such as "alice:status:11". The extra may be a bare id, an id with a query suffix, or a
 * stored "account:type:id" key. Rows list the status and its ancestors, and asking for replies
 * puts the replies at the top. Fetched statuses are stored in SQLite. Further tests cover
 * favoriting, replying, retweeting, sharing, quoting, retweeted-by and direct-message threads.
 * rows() reads the adapter's items, and Stub.idleUntil polls until the asynchronous loads land.
 */
package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.DirectMessage;
import twitter4j.Twitter;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		Stub.server();
		// Signs in as the core account whose keys are prefixed "alice:".
		Stub.signInCore(context);
	}

	private ItemDetailActivity open(String tweetData) {
		return Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(context, ItemDetailActivity.class).putExtra("tweet_data", tweetData)).setup().get();
	}

	/**
	 * Returns an empty list while the adapter is still unset, because of the null check in the
	 * loop condition.
	 */
	private static List<String> rows(Activity activity) {
		final ListAdapter adapter = ((ListView) activity.findViewById(R.id.detailListView)).getAdapter();
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	@Test
	public void bareIdShowsTheStatusItsAncestorsAndThenItsReplies() throws Exception {
		// The query suffix after the id is ignored, so the screen still shows status 11.
		final ItemDetailActivity detail = open("11?s=20");
		Stub.idleUntil(() -> rows(detail).size() == 3);
		// Status 11 comes first, then its ancestor 10, then a null item.
		assertEquals(java.util.Arrays.asList("alice:status:11", "alice:status:10", null), rows(detail));
		// Row 0 is disabled.
		assertFalse(((ListView) detail.findViewById(R.id.detailListView)).getAdapter().isEnabled(0));

		shadowOf(detail).clickMenuItem(R.id.menu_get_replies);
		// The one reply, status 12, is put at the top, which makes four rows.
		Stub.idleUntil(() -> rows(detail).size() == 4);
		assertEquals("alice:status:12", rows(detail).get(0));
		assertEquals(context.getString(R.string.info_new_replies, 1), ShadowToast.getTextOfLatestToast());

		// the ancestor and the reply are stored: a second screen needs no fetch for them
		assertEquals(1, TweechaSQLiteOpenHelper.getInstance(context)
				.selectTweetDataByInReplyToStatusId("alice", 11L).size());
		assertNotNull(TweechaSQLiteOpenHelper.getInstance(context).selectTweetData("alice:status:10"));
	}

	@Test
	public void aStoredTweetEntryIsShownAsItsStatus() throws Exception {
		// The Twitter client built from the stored core credentials talks to the stub server.
		final Twitter twitter = TweechaCore.getTwitterInfo(context).getTwitter();
		// Stores a tweet-type entry for 11, so the key "alice:tweet:11" resolves to status 11.
		TweechaSQLiteOpenHelper.getInstance(context).insertOrReplaceTweetData(new TweetData[] {
				new TweetData("alice", TweetData.TweetDataType.tweet, 11L, "alice", "bob", twitter.showStatus(11L)) });
		final ItemDetailActivity detail = open("alice:tweet:11");
		Stub.idleUntil(() -> rows(detail).size() == 3);
		assertEquals(java.util.Arrays.asList("alice:status:11", "alice:status:10", null), rows(detail));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.retweetImageButton).getVisibility());
	}

	@Test
	public void repliesOfARetweetWhoseOriginalIsNoLongerKeptAreFetched() throws Exception {
		// Status 13 is used here as a retweet; its original, 10, is retweeted in a later test.
		final ItemDetailActivity detail = open("13");
		Stub.idleUntil(() -> rows(detail).size() >= 2);
		// Removes the original from both the tweets table and the in-memory LruCache, reached by
		// reflection. If either copy survived, the replies could be found without fetching the
		// original again.
		TweechaSQLiteOpenHelper.getInstance(context).getDatabase().delete("tweets", "key = ?", new String[] { "alice:status:10" });
		final java.lang.reflect.Field memory = TweetDataCache.class.getDeclaredField("CACHE");
		memory.setAccessible(true);
		((android.support.v4.util.LruCache<?, ?>) memory.get(null)).evictAll();

		shadowOf(detail).clickMenuItem(R.id.menu_get_replies);
		// Waits for any toast, then checks that it reports one new reply.
		Stub.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.info_new_replies, 1), ShadowToast.getTextOfLatestToast());
		// The reply to the original, status 11, heads the list.
		assertEquals("alice:status:11", rows(detail).get(0));
	}

	@Test
	public void noNewRepliesIsSaidOnlyWhenAsked() throws Exception {
		final ItemDetailActivity detail = open("12");
		// Status 12 already shows four rows before replies are requested.
		Stub.idleUntil(() -> rows(detail).size() == 4);
		shadowOf(detail).clickMenuItem(R.id.menu_get_replies);
		// The no-replies toast appears after the menu click, and the row count stays at 4.
		Stub.idleUntil(() -> context.getString(R.string.info_no_replies).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, rows(detail).size());
	}

	@Test
	public void nonNumericIdAndUnknownStatusShowTheError() throws Exception {
		// A non-numeric id shows the error dialog without any idling.
		open("abc");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowAlertDialog.reset();
		// An unknown id shows the dialog only after the fetch fails, and leaves the list empty.
		final ItemDetailActivity missing = open("999");
		Stub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(rows(missing).isEmpty());
	}

	@Test
	public void favoriteTogglesTheStarAndReplyResultClosesWithItsKey() throws Exception {
		// With this preference set, the favorite action closes the detail screen.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("close_detail_after_action", true).commit();
		final ItemDetailActivity detail = open("alice:status:12");
		Stub.idleUntil(() -> rows(detail).size() == 4);

		final ImageButton star = (ImageButton) detail.findViewById(R.id.favoriteImageButton);
		// The star's drawable resource shows whether the status is favorited.
		assertEquals(R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		Stub.idleUntil(detail::isFinishing);
		assertEquals(R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		final Twitter twitter = TweechaCore.getTwitterInfo(context).getTwitter();
		// The favorite is also stored on the stub server.
		assertTrue(twitter.showStatus(12L).isFavorited());

		final ItemDetailActivity again = open("alice:status:12");
		Stub.idleUntil(() -> rows(again).size() == 4);
		again.findViewById(R.id.replyImageButton).performClick();
		final Intent compose = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals("net.galnoren.android.tweecha.core.activity.TweetActivity", compose.getComponent().getClassName());
		assertEquals(12L, compose.getLongExtra("in_reply_to_status_id", 0));
		// The reply text is "@bob " with a trailing space, and the in_reply_to id is 12.
		assertEquals("@bob ", compose.getStringExtra("tweet_texts"));
		// Stands in for the compose screen's result. The detail screen finishes and passes
		// key_status on unchanged.
		shadowOf(again).receiveResult(compose, Activity.RESULT_OK, new Intent().putExtra("key_status", "alice:status:77"));
		assertTrue(again.isFinishing());
		assertEquals("alice:status:77", shadowOf(again).getResultIntent().getStringExtra("key_status"));
	}

	@Test
	public void retweetOfARetweetActsOnTheOriginalAfterConfirming() throws Exception {
		final ItemDetailActivity detail = open("13");
		Stub.idleUntil(() -> rows(detail).size() >= 2);
		detail.findViewById(R.id.retweetImageButton).performClick();
		// The retweet happens only after the confirmation button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper is idled first so the confirmed request starts; the test then polls for the
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		Stub.idleUntil(() -> context.getString(R.string.info_retweeted).equals(ShadowToast.getTextOfLatestToast()));
		// The retweet lands on the original, 10, not on the retweet 13.
		assertTrue(TweechaCore.getTwitterInfo(context).getTwitter().showStatus(10L).isRetweeted());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void optionsMenuSharesQuotesAndOpensRetweetedBy() throws Exception {
		final ItemDetailActivity detail = open("10");
		// Status 10 shows two rows.
		Stub.idleUntil(() -> rows(detail).size() == 2);

		shadowOf(detail).clickMenuItem(R.id.menu_share_url);
		// Sharing starts a chooser that wraps an ACTION_SEND intent.
		final Intent chooser = shadowOf(detail).getNextStartedActivity();
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared URL is made of the author's screen name and the status id.
		assertEquals("https://twitter.com/bob/status/10", send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(detail).clickMenuItem(R.id.menu_rt_without_in_reply_to);
		final Intent rt = shadowOf(detail).getNextStartedActivityForResult().intent;
		// The quote text starts with "RT @bob: " and the status text, and it carries no
		// in_reply_to id.
		assertTrue(rt.getStringExtra("tweet_texts").startsWith("RT @bob: hello @alice"));
		assertFalse(rt.hasExtra("in_reply_to_status_id"));

		shadowOf(detail).clickMenuItem(R.id.menu_open_retweeted_by);
		final Intent retweetedBy = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(RetweetedByActivity.class.getName(), retweetedBy.getComponent().getClassName());
		assertEquals(10L, retweetedBy.getLongExtra("status_id", 0));
	}

	@Test
	public void directMessageShowsItsThreadWithOnlyTheReplyButton() throws Exception {
		final Twitter twitter = TweechaCore.getTwitterInfo(context).getTwitter();
		final DirectMessage first = twitter.showDirectMessage(30L);
		// Creates the answer on the stub server, then stores both messages with their sender and
		// recipient.
		final DirectMessage answer = twitter.sendDirectMessage("bob", "see you there");
		TweechaSQLiteOpenHelper.getInstance(context).insertOrReplaceTweetData(new TweetData[] {
				new TweetData("alice", first, "bob", "alice"), new TweetData("alice", answer, "alice", "bob") });

		final ItemDetailActivity detail = open("alice:message:30");
		Stub.idleUntil(() -> rows(detail).size() == 3);
		// The answer, which is the newer message, heads the thread.
		assertEquals("alice:message:" + answer.getId(), rows(detail).get(0));
		// The retweet button is INVISIBLE, which keeps its layout space, while the more button is
		// GONE.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.retweetImageButton).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.menuMoreImageButton).getVisibility());

		detail.findViewById(R.id.replyImageButton).performClick();
		// Replying to a message passes the sender's screen name.
		assertEquals("bob", shadowOf(detail).getNextStartedActivityForResult().intent.getStringExtra("sender_screen_name"));
	}
}
