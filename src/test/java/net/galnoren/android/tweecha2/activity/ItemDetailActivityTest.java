/*
 * Opens ItemDetailActivity with a "tweet_data" extra in several forms (a bare status id, an id
 * followed by a query, store keys such as kind-and-id, and a direct message key). It then checks
 * the detail rows, the buttons, the menus and the intents the screen starts. open waits until the
 * adapter holds the expected row count, because loading is asynchronous. rows reads the adapter
 * items as store-key strings. server.act performs actions as a given account (tweets, retweets,
 * DMs), and results are checked through toasts, server state and TweetRepository. Preferences
 * switch on automatic replies and closing the screen after an action.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.activity.VideoPlayerActivity;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.ImageViewPagerActivity;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.util.media.IntentKeys;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.twitter.TwitterStubServer;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailActivityTest {
	/**
	 * The compose screen is matched by class name string.
	 */
	private static final String TWEET_ACTIVITY = "net.galnoren.android.tweecha2.activity.TweetActivity";

	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;

	@Before
	public void signIn() throws Exception {
		server = Stub.server();
		Stub.signInTweecha2(context);
	}

	/**
	 * The row count includes a trailing null footer row: a status with two ancestors gives 4 rows,
	 * and a single status gives 2.
	 */
	private ItemDetailActivity open(String tweetData, int rows) throws Exception {
		final ItemDetailActivity activity = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(context, ItemDetailActivity.class).putExtra("tweet_data", tweetData)).setup().get();
		Stub.idleUntil(() -> rows(activity).size() == rows);
		return activity;
	}

	/**
	 * Before loading finishes the adapter may be null, and then the result is an empty list.
	 */
	private static List<String> rows(ItemDetailActivity activity) {
		final ListAdapter adapter = ((ListView) activity.findViewById(R.id.detailListView)).getAdapter();
		final List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	/**
	 * Uses a null convertView, so each call inflates a fresh row bound to that position; clicks
	 * and menus act on this new view.
	 */
	private static View row(ItemDetailActivity activity, int position) {
		final ListView list = (ListView) activity.findViewById(R.id.detailListView);
		return list.getAdapter().getView(position, null, list);
	}

	private static void toast(String text) throws InterruptedException {
		// Compares with text.equals, so a null latest toast just keeps waiting.
		Stub.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * The heart's state is read from the drawable resource it was created from (star on or off).
	 */
	private static int heart(Activity activity) {
		return shadowOf(((ImageButton) activity.findViewById(R.id.favoriteImageButton)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aBareIdIsFetchedAndShownWithItsAncestors() throws Exception {
		// Status 12 is followed by its ancestors 11 and 10, then the null footer at index 3, which
		// the adapter marks disabled.
		final ItemDetailActivity activity = open("12", 4);

		assertEquals("alice:status:12", rows(activity).get(0));
		assertEquals("alice:status:11", rows(activity).get(1));
		assertEquals("alice:status:10", rows(activity).get(2));
		assertNull(rows(activity).get(3));
		assertFalse(((ListView) activity.findViewById(R.id.detailListView)).getAdapter().isEnabled(3));
		assertEquals("@alice great, I'll bring snacks & drinks",
				((android.widget.TextView) row(activity, 0).findViewById(R.id.detailMessageTextView)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.admob_banner_detail_ad_view).getVisibility());
	}

	@Test
	public void theSharedLinkFormIsCutAndANonNumericIdShowsTheError() throws Exception {
		// "10?s=20" loads status 10, so the query part is cut off.
		assertEquals("alice:status:10", rows(open("10?s=20", 2)).get(0));

		final ItemDetailActivity bad = Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(context, ItemDetailActivity.class).putExtra("tweet_data", "abc")).setup().get();
		// "abc" loads no rows to wait for, so one idle is enough for the error dialog to show, and
		// its message quotes the bad input.
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("abc"));
		assertTrue(rows(bad).isEmpty());
	}

	@Test
	public void repliesComeFromTheMenuOrByThemselvesAndNoneIsTold() throws Exception {
		final ItemDetailActivity eleven = open("11", 3);
		// 11 has one reply (12), which is inserted above it at row 0.
		shadowOf(eleven).clickMenuItem(R.id.menu_get_replies);
		toast("1 new replies");
		assertEquals("alice:status:12", rows(eleven).get(0));
		assertEquals("alice:status:11", rows(eleven).get(1));

		final ItemDetailActivity twelve = open("12", 4);
		shadowOf(twelve).clickMenuItem(R.id.menu_get_replies);
		// 12 has no replies, so the count stays at 4.
		toast("No replies.");
		assertEquals(4, rows(twelve).size());

		// The preference is set only after the earlier screens were opened, so only the third
		// screen fetches replies automatically and shows 11 at the top.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("get_replies_automatically", true).commit();
		final ItemDetailActivity ten = open("10", 3);
		assertEquals("alice:status:11", rows(ten).get(0));
	}

	@Test
	public void aStoredTweetItemIsShownAsItsStatusAndARetweetWhoseSourceIsNotStoredGetsItsReplies() throws Exception {
		// Status 10 is fetched first, then re-saved as a tweet-kind item with the same fields, so
		// the "tweet" key resolves to status 10.
		final NotificationItem ten = TweetRepository.fetch(context, "alice:status:10");
		DataStore.getInstance(context).save(new NotificationItem[] { new NotificationItem("alice", NotificationItem.StatusKind.tweet,
				10, ten.getUserName(), ten.getTargetScreenName(), ten.getPreviousId(), ten.getCreatedAt(), ten.getStatus()) });
		final ItemDetailActivity tweet = open("alice:tweet:10", 2);
		assertEquals("alice:status:10", rows(tweet).get(0));
		assertEquals(View.VISIBLE, tweet.findViewById(R.id.retweetImageButton).getVisibility());

		final ItemDetailActivity retweet = open(new JSONObject(server.act("{\"as\":\"bob\",\"action\":\"retweet\",\"id\":11}")).getString("id_str"), 3);
		// The retweeted source 11 is removed from the store, so getting replies must work from the
		// retweet alone and still finds 12.
		DataStore.getInstance(context).getDatabase().delete("tweets", "key = ?", new String[] { "alice:status:11" });
		shadowOf(retweet).clickMenuItem(R.id.menu_get_replies);
		toast("1 new replies");
		assertEquals("alice:status:12", rows(retweet).get(0));
	}

	@Test
	public void aMessageShowsItsThreadFromTheStoreWithOnlyTheReplyButtonAndNoCounts() throws Exception {
		// Message 30 is stored first; it becomes row 1 of the new DM's thread.
		TweetRepository.fetch(context, "alice:message:30");
		final Matcher id = Pattern.compile("\"id\":\"(\\d+)\"").matcher(
				server.act("{\"as\":\"alice\",\"action\":\"dm\",\"to\":\"bob\",\"text\":\"thanks, see you\"}"));
		assertTrue(id.find());

		final ItemDetailActivity activity = open("alice:message:" + id.group(1), 3);

		assertEquals("alice:message:30", rows(activity).get(1));
		assertEquals("Direct messages", activity.getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.replyImageButton).getVisibility());
		// The retweet button is INVISIBLE (keeps its space), while the more button and the per-row
		// counts are GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.retweetImageButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.menuMoreImageButton).getVisibility());
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.retweetsLayout).getVisibility());
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.favoritesLayout).getVisibility());
		activity.findViewById(R.id.replyImageButton).performClick();
		final Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("bob", compose.getStringExtra("sender_screen_name"));
	}

	@Test
	public void aReplyHandsOverToComposeAndItsResultClosesTheScreenWhenSet() throws Exception {
		// With this preference, an OK result from compose finishes the detail screen.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("close_detail_after_action", true).commit();
		final ItemDetailActivity activity = open("10", 2);

		activity.findViewById(R.id.replyImageButton).performClick();
		final Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(TWEET_ACTIVITY, compose.getComponent().getClassName());
		assertEquals(10L, compose.getLongExtra("in_reply_to_status_id", 0));
		assertEquals("bob", compose.getStringExtra("in_reply_to_screen_name"));
		// The reply text is prefilled with the author's mention and a trailing space.
		assertEquals("@bob ", compose.getStringExtra("tweet_texts"));

		// Only "key_status" is passed on; the "other" extra is dropped, so the result intent is
		// built fresh instead of forwarded.
		shadowOf(activity).receiveResult(compose, Activity.RESULT_OK, new Intent().putExtra("key_status", "alice:status:99").putExtra("other", 1));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("alice:status:99", shadowOf(activity).getResultIntent().getStringExtra("key_status"));
		assertFalse(shadowOf(activity).getResultIntent().hasExtra("other"));
	}

	@Test
	public void quoteAndItsStylePopupOpenCompose() throws Exception {
		final ItemDetailActivity activity = open("10", 2);

		activity.findViewById(R.id.qtImageButton).performClick();
		assertEquals("https://twitter.com/bob/status/10",
				shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("quoted_tweet_url"));

		// A long click opens the quote-style popup; the item is fed in directly as a RoboMenuItem.
		assertTrue(activity.findViewById(R.id.qtImageButton).performLongClick());
		assertTrue(activity.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.rt_without_in_reply_to)));
		final Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		// This style produces a leading space, then "RT @author: " and the text, with no
		// in-reply-to id (0).
		assertEquals(" RT @bob: hello @alice, are you coming to the #meetup tomorrow?", compose.getStringExtra("tweet_texts"));
		assertEquals(0L, compose.getLongExtra("in_reply_to_status_id", 0));
	}

	@Test
	public void favouriteTogglesTheHeartAndRetweetsReachTwitter() throws Exception {
		final ItemDetailActivity activity = open("11", 3);
		assertEquals(R.drawable.btn_star_big_off, heart(activity));

		// Each toggle waits for the heart to flip, which happens after the server call finishes.
		activity.findViewById(R.id.favoriteImageButton).performClick();
		Stub.idleUntil(() -> heart(activity) == R.drawable.btn_star_big_on);
		activity.findViewById(R.id.favoriteImageButton).performClick();
		Stub.idleUntil(() -> heart(activity) == R.drawable.btn_star_big_off);

		activity.findViewById(R.id.retweetImageButton).performClick();
		// Retweeting asks for confirmation first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("Retweeted.");
		assertTrue(server.stateJson().contains("\"retweet_of\":11"));

		final ItemDetailActivity twelve = open("12", 4);
		// The combined action both retweets and favourites, and the stored status must be marked
		// favourited.
		shadowOf(twelve).clickMenuItem(R.id.menu_retweet_and_favorite);
		Stub.idleUntil(() -> heart(twelve) == R.drawable.btn_star_big_on);
		assertTrue(TweetRepository.find(context, "alice:status:12").isFavorited());
	}

	@Test
	public void theOptionsMenuSharesCopiesUpdatesAndOpensOtherScreens() throws Exception {
		final ItemDetailActivity activity = open("10", 2);

		shadowOf(activity).clickMenuItem(R.id.menu_share_url);
		// Sharing starts a chooser, and the ACTION_SEND intent is inside it as EXTRA_INTENT.
		final Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://twitter.com/bob/status/10", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_copy_tweet);
		assertEquals("hello @alice, are you coming to the #meetup tomorrow?",
				((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		toast("Copied to the clipboard.");

		shadowOf(activity).clickMenuItem(R.id.menu_add_a_bookmark);
		final Intent bookmark = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, bookmark.getAction());
		assertEquals("https://twitter.com/bob/status/10", bookmark.getStringExtra("url"));

		// One more retweet on the server; after the update the stored count is 2, so the seed had
		// 1.
		server.act("{\"as\":\"bob\",\"action\":\"retweet\",\"id\":10}");
		shadowOf(activity).clickMenuItem(R.id.menu_update_this_tweet);
		toast("Updated.");
		assertEquals(2, TweetRepository.find(context, "alice:status:10").getStatus().getRetweetCount());

		shadowOf(activity).clickMenuItem(R.id.menu_open_retweeted_by);
		final org.robolectric.shadows.ShadowActivity.IntentForResult retweetedBy = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RetweetedByActivity.class.getName(), retweetedBy.intent.getComponent().getClassName());
		assertEquals(10L, retweetedBy.intent.getLongExtra("status_id", 0));
		// Retweeted-by is started for result with request code 1.
		assertEquals(1, retweetedBy.requestCode);

		shadowOf(activity).clickMenuItem(R.id.menu_see_who_favorited);
		assertEquals("https://twitter.com/bob/status/10", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void theUserRowOpensTheUsersScreenButNotTheAccountsOwn() throws Exception {
		final ItemDetailActivity bobs = open("10", 2);
		row(bobs, 0).findViewById(R.id.detailUserLayout).performClick();
		final Intent user = shadowOf(bobs).getNextStartedActivity();
		assertEquals(SubActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("bob", user.getStringExtra("screen_name"));

		final ItemDetailActivity alices = open("11", 3);
		row(alices, 0).findViewById(R.id.detailUserLayout).performClick();
		// The row of the signed-in account's own status starts nothing.
		assertNull(shadowOf(alices).getNextStartedActivity());
	}

	@Test
	public void thePictureShowsOnceAndItsMenuSavesAJpegAndOpensAllPicturesInThePager() throws Exception {
		final ItemDetailActivity activity = open(tweet("\"media\":[\"" + picture() + "\",\"" + picture() + "\"]"), 2);
		final View row = row(activity, 0);
		// With two pictures, the second thumbnail view stays GONE, and the context menu has two
		// items: 1 saves, 2 opens the pager.
		assertEquals("the strip shows only the second", View.GONE, row.findViewById(R.id.detailThumbnailImageView2).getVisibility());
		final View picture = row.findViewById(R.id.quoteTweetViewStub);
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		picture.createContextMenu(menu);
		assertEquals(2, menu.size());

		assertTrue(activity.onContextItemSelected(menu.findItem(1)));
		Stub.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image saved: "));
		// The toast carries the saved path after its prefix; the file must be a non-empty .jpg in
		// a "tweecha" directory.
		final File saved = new File(ShadowToast.getTextOfLatestToast().substring("Image saved: ".length()));
		assertTrue(saved.getName().endsWith(".jpg"));
		assertEquals("tweecha", saved.getParentFile().getName());
		assertTrue(saved.length() > 0);

		// A fresh menu is built for the second selection.
		final ContextMenuBuilder again = new ContextMenuBuilder(activity);
		picture.createContextMenu(again);
		activity.onContextItemSelected(again.findItem(2));
		final Intent pager = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewPagerActivity.class.getName(), pager.getComponent().getClassName());
		// The pager gets both URLs, starts at the first, and is passed the signed-in access token.
		final String[] urls = pager.getStringArrayExtra(IntentKeys.Extra.url_array.name());
		assertEquals(2, urls.length);
		assertEquals(urls[0], pager.getDataString());
		assertEquals("1-seedtoken", pager.getStringExtra(IntentKeys.Extra.access_token.name()));
	}

	@Test
	public void theMoreMenuPlaysAVideo() throws Exception {
		final ItemDetailActivity activity = open(tweet("\"video_type\":\"animated_gif\",\"media\":[\"" + picture() + "\"]"), 2);
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, 0).findViewById(R.id.menuMoreButtonBaseImage).createContextMenu(menu);
		// Item 12 of the more menu plays the video: an .mp4 data URI with the video type and a
		// .png preview.
		activity.onContextItemSelected(menu.findItem(12));

		final Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getDataString(), player.getDataString().endsWith(".mp4"));
		assertEquals("animated_gif", player.getStringExtra(IntentKeys.Extra.type.name()));
		assertTrue(player.getStringExtra(IntentKeys.Extra.preview_image_url.name()).endsWith(".png"));
	}

	/** A tweet of bob with the given fields (JSON); its id. */
	private String tweet(String fields) throws Exception {
		// fields is spliced after "text", so it must be one or more comma-separated JSON members
		// with no leading comma.
		return new JSONObject(server.act("{\"as\":\"bob\",\"action\":\"tweet\",\"text\":\"look\"," + fields + "}")).getString("id_str");
	}

	/** The seed's picture, as a seed reference. */
	private String picture() throws Exception {
		// Reads the server's /media/41.png and returns it base64-encoded behind a "base64:"
		// prefix, for use inside a "media" array.
		try (InputStream in = new URL(server.baseUrl() + "/media/41.png").openStream()) {
			return "base64:" + Base64.getEncoder().encodeToString(in.readAllBytes());
		}
	}
}
