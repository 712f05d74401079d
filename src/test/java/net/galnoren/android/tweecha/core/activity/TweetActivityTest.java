/*
 * Robolectric tests for the compose screen, run against a stub server. They cover plain tweets,
 * replies, direct messages, long text, pictures, refused posts, drafts, auto-completion,
 * now-playing text and text replacement by a plugin. Before each test the stub server and a
 * sign-in are set up, the long-tweet task is pointed at the server's base URL, and a fake media
 * store is registered. start() turns pairs of arguments into intent extras. sent() waits for the
 * screen to finish and looks up the item it returned.
 */
package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.galnoren.android.receiver.NowPlayingInfo;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.data.KeywordData;
import net.galnoren.android.tweecha.core.entity.ScreenNameEntity;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.core.task.PostTwitLongerTask;
import net.galnoren.android.tweecha2.activity.DraftActivity;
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

import stubs.twitter.TwitterStubServer;

@RunWith(RobolectricTestRunner.class)
public class TweetActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept so its base URL can be handed to the long-tweet task and its state can be inspected
	 * afterwards.
	 */
	private TwitterStubServer server;

	/** The media store: pictures are files under the app's cache; insert, query _data, delete. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the paths and deletions are visible to the tests whatever provider instance
		 * handles the call. Both lists are cleared before each test.
		 */
		static final List<String> paths = new ArrayList<String>();
		static final List<Uri> deleted = new ArrayList<Uri>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			paths.add(new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
			return Uri.parse("content://media/external/images/media/" + paths.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			final MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			final int i = Integer.parseInt("0" + uri.getLastPathSegment().replaceAll("\\D", "")) - 1;
			if (0 <= i && i < paths.size()) {
				c.addRow(new Object[] { paths.get(i) });
			}
			return c;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			deleted.add(uri);
			return 1;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void signIn() throws Exception {
		server = Stub.server();
		// The system property must be set before any long-tweet post, so the text goes to the stub
		// server rather than a real service.
		System.setProperty(PostTwitLongerTask.BASE_URL_PROPERTY, server.baseUrl());
		Stub.signInCore(context);
		Media.paths.clear();
		Media.deleted.clear();
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/**
	 * Arguments are read as key, value pairs, so there must be an even number of them. A key
	 * ending in "_id" is stored as a long: "in_reply_to_status_id", "12" gives 12L. Every other
	 * key is stored as a string.
	 */
	private TweetActivity start(String... extras) {
		final Intent intent = new Intent(context, TweetActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i].endsWith("_id")) {
				intent.putExtra(extras[i], Long.parseLong(extras[i + 1]));
			} else {
				intent.putExtra(extras[i], extras[i + 1]);
			}
		}
		return Robolectric.buildActivity(TweetActivity.class, intent).setup().get();
	}

	/**
	 * Presses a button of the latest dialog, then idles the main looper so the click's handlers
	 * run.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item the screen's RESULT_OK names. */
	private static TweetData sent(Activity activity) throws Exception {
		// Waits for the screen to finish and checks for RESULT_OK. It then resolves the
		// "key_status" key through TweetDataCache.
		Stub.idleUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final String key = shadowOf(activity).getResultIntent().getStringExtra("key_status");
		return TweetDataCache.get(activity, key);
	}

	/**
	 * Writes a 40 by 30 PNG into the cache directory and returns its path.
	 */
	private String picture(String name) throws Exception {
		final File file = new File(context.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	@Test
	public void tweetAfterConfirmationStoresNamesAndTagsDeletesTheDraftAndReturnsTheStatus() throws Exception {
		final TweetActivity activity = start("tweet_texts", "hi @bob #tea");
		activity.getTweetButton().performClick();
		answer(DialogInterface.BUTTON_POSITIVE);

		final TweetData tweet = sent(activity);
		assertEquals("hi @bob #tea", tweet.getStatus().getText());
		// A sent tweet is keyed as account, type and status id, for example "alice:status:"
		// followed by the id.
		assertEquals("alice:status:" + tweet.getOriginalId(), tweet.getKey());
		// Posting stores bob's screen name and the "#tea" hashtag as a keyword. After a successful
		// post the drafts table is empty.
		assertEquals("[bob]", ScreenNameEntity.select(TweechaSQLiteOpenHelper.getInstance(context).getDatabase(), "B").toString());
		final LinkedHashMap<String, KeywordData> keywords = new LinkedHashMap<String, KeywordData>();
		TweechaSQLiteOpenHelper.getInstance(context).selectKeyword(keywords, true);
		assertTrue(keywords.containsKey("hashtags:#tea"));
		assertTrue(drafts().isEmpty());
	}

	@Test
	public void replyAndDirectMessageGoWithTheirTargets() throws Exception {
		// With both confirmations off, pressing the tweet button sends at once without a dialog.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirmation_tweet", false)
				.putBoolean("confirmation_send_direct_message", false).commit();
		final TweetActivity reply = start("tweet_texts", "@bob sure", "in_reply_to_status_id", "12",
				"in_reply_to_screen_name", "bob");
		reply.getTweetButton().performClick();
		assertEquals(12L, sent(reply).getStatus().getInReplyToStatusId());

		final TweetActivity message = start("tweet_texts", "see you", "sender_screen_name", "bob");
		// The photo button is hidden when the screen writes a direct message.
		assertEquals(View.GONE, message.findViewById(R.id.photoImageButton).getVisibility());
		message.getTweetButton().performClick();
		final TweetData dm = sent(message);
		assertEquals(TweetData.TweetDataType.message, dm.getType());
		assertEquals("see you", dm.getText());
	}

	@Test
	public void longTextGoesThroughTheLongTweetServiceOnlyWhenOnAndConfirmed() throws Exception {
		final String text = "x".repeat(150) + " the end";
		final TweetActivity off = start("tweet_texts", text);
		// The text is 150 x's plus " the end", 158 characters, so the counter shows 140 - 158 =
		// -18.
		assertEquals("-18", ((TextView) off.findViewById(R.id.countTextView)).getText().toString());
		// With the long-tweet option off, over-long text shows no dialog and the screen stays
		// open.
		off.getTweetButton().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(off.isFinishing());

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("twitlonger", true).commit();
		final TweetActivity on = start("tweet_texts", text, "in_reply_to_status_id", "12", "in_reply_to_screen_name", "bob");
		on.getTweetButton().performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		final TweetData tweet = sent(on);
		// With the option on and confirmed, the posted text contains "/l/". The reply target is
		// kept, and the full text reaches the stub server.
		assertTrue(tweet.getStatus().getText(), tweet.getStatus().getText().contains("/l/"));
		assertEquals(12L, tweet.getStatus().getInReplyToStatusId());
		assertTrue(server.stateJson().contains(text));
	}

	@Test
	public void pickedPictureIsUploadedWithTheTweetAndTheCameraAndRemoveWork() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirmation_tweet", false).commit();
		final TweetActivity activity = start("tweet_texts", "look");
		// The first capture inserts media/1. Cancelling the camera is expected to delete that URI.
		activity.onContextItemSelected(new RoboMenuItem(TweetActivity.CONTEXT_ITEM_TAKE_PHOTO));
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals("[content://media/external/images/media/1]", Media.deleted.toString());

		activity.onContextItemSelected(new RoboMenuItem(TweetActivity.CONTEXT_ITEM_TAKE_PHOTO));
		camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The second capture inserts media/2, and its path is paths.get(1). A real PNG is written
		// there so the returned image can be read.
		picture(new File(Media.paths.get(1)).getName());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// For the four-letter "look" the counter shows 140 - 4 = 136. An attached picture takes 23
		// more characters, giving 113, and removing it restores 136.
		assertEquals("113", ((TextView) activity.findViewById(R.id.countTextView)).getText().toString());
		activity.onContextItemSelected(new RoboMenuItem(TweetActivity.CONTEXT_ITEM_REMOVE_PHOTO));
		assertEquals("136", ((TextView) activity.findViewById(R.id.countTextView)).getText().toString());

		activity.onContextItemSelected(new RoboMenuItem(TweetActivity.CONTEXT_ITEM_SELECT_PHOTO));
		final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A picked file URI is attached, and the sent status carries exactly one media entity.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(picture("picked.png")))));
		activity.getTweetButton().performClick();
		assertEquals(1, sent(activity).getStatus().getMediaEntities().length);
	}

	@Test
	public void aRefusedTweetShowsTheErrorAndKeepsTheText() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirmation_tweet", false).commit();
		final TweetActivity first = start("tweet_texts", "same words");
		first.getTweetButton().performClick();
		// The first post succeeds, so the same words posted again are refused.
		sent(first);

		final TweetActivity again = start("tweet_texts", "same words");
		again.getTweetButton().performClick();
		// Waits for a dialog that is showing and is not the progress dialog, which is the error
		// shown for the refused post.
		Stub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !ShadowAlertDialog.getLatestAlertDialog().getClass().getName().contains("Progress")
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(again.isFinishing());
		assertEquals("same words", again.getText());
	}

	@Test
	public void backAsksToKeepTheDraftAndDraftsComeBackThroughTheDraftScreen() throws Exception {
		final TweetActivity activity = start("tweet_texts", "");
		((EditText) activity.findViewById(R.id.tweetEditText)).setText("unfinished");
		// Back with unsaved text opens a dialog; the positive answer saves the text as a draft and
		// closes the screen.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals("[unfinished]", drafts().toString());

		final TweetActivity other = start("tweet_texts", "new");
		other.findViewById(R.id.draftImageButton).performClick();
		// The draft button opens DraftActivity with draftType "draft". The returned text then
		// replaces the editor text.
		final Intent draft = shadowOf(other).getNextStartedActivityForResult().intent;
		assertEquals(DraftActivity.class.getName(), draft.getComponent().getClassName());
		assertEquals("draft", draft.getStringExtra("draftType"));
		shadowOf(other).receiveResult(draft, Activity.RESULT_OK, new Intent().putExtra("category", "draft")
				.putExtra("draftKey", "draft_1").putExtra("text", "unfinished").putExtra("inReplyToStatusId", 0L));
		assertEquals("unfinished", other.getText());
		((EditText) other.findViewById(R.id.tweetEditText)).setText("");
		// After the draft is loaded and its text cleared, back leaves no rows in the drafts table.
		other.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(drafts().isEmpty());
	}

	@Test
	public void hashtagsAutoCompleteAndNowPlayingFillTheText() throws Exception {
		// bob and carol are stored as known screen names for the completion list.
		ScreenNameEntity.insertOrReplace(TweechaSQLiteOpenHelper.getInstance(context).getDatabase(), true, true,
				new java.util.HashSet<String>(java.util.Arrays.asList("bob", "carol")));
		final TweetActivity activity = start("tweet_texts", "hello");
		activity.findViewById(R.id.hashtagsImageButton).performClick();
		final Intent keywords = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(KeywordsActivity.class.getName(), keywords.getComponent().getClassName());
		// A keyword chosen in KeywordsActivity is appended after a space.
		shadowOf(activity).receiveResult(keywords, Activity.RESULT_OK, new Intent().putExtra("keyword", "#tea"));
		assertEquals("hello #tea", activity.getText());

		// The screen-name button inserts "@", and typing "c" leaves carol as the only candidate.
		// Choosing her adds "@carol " with a trailing space.
		activity.findViewById(R.id.screenNameImageButton).performClick();
		((EditText) activity.findViewById(R.id.tweetEditText)).append("c");
		final LinearLayout names = (LinearLayout) activity.findViewById(R.id.autoCompleteLinearLayout);
		assertEquals(1, names.getChildCount());
		names.getChildAt(0).performClick();
		assertEquals("hello #tea @carol ", activity.getText());

		// With no track recorded a dialog is shown. Once title and artist are set, "Song / Singer"
		// is appended.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tweet_now_playing));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		NowPlayingInfo.setTitle(context, "Song");
		NowPlayingInfo.setArtist(context, "Singer");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tweet_now_playing));
		assertEquals("hello #tea @carol Song / Singer", activity.getText());
	}

	@Test
	public void autoCompleteFindsTheNameAfterTwoSpaces() throws Exception {
		ScreenNameEntity.insertOrReplace(TweechaSQLiteOpenHelper.getInstance(context).getDatabase(), true, true,
				new java.util.HashSet<String>(java.util.Arrays.asList("carol")));
		final TweetActivity activity = start();
		final EditText editor = (EditText) activity.findViewById(R.id.tweetEditText);
		// The cursor is put at the end of "hi  @", with two spaces before the "@".
		editor.setText("hi  @");
		editor.setSelection(5);
		editor.append("c");
		final LinearLayout names = (LinearLayout) activity.findViewById(R.id.autoCompleteLinearLayout);
		assertEquals(1, names.getChildCount());
		names.getChildAt(0).performClick();
		// "hi  @carol " is 11 characters, and the cursor lands right after the trailing space at
		// 11.
		assertEquals("hi  @carol ", activity.getText());
		assertEquals(11, editor.getSelectionStart());
	}

	@Test
	public void mushroomReplacesTheSelectionAndAMissingPluginIsToldOf() throws Exception {
		final TweetActivity activity = start("tweet_texts", "good morning");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_launch_mushroom));
		// With no activity resolving the plugin intent, a toast says no application was found.
		assertEquals(activity.getString(R.string.info_application_not_found_for_this_action), ShadowToast.getTextOfLatestToast());

		final android.content.pm.ResolveInfo plugin = new android.content.pm.ResolveInfo();
		plugin.activityInfo = new android.content.pm.ActivityInfo();
		plugin.activityInfo.packageName = "example.mushroom";
		plugin.activityInfo.name = "example.mushroom.Replace";
		plugin.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		plugin.activityInfo.applicationInfo.packageName = "example.mushroom";
		// Registers an activity for the plugin's intercept action and replace category, so the
		// next menu click can start it.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT")
				.addCategory("com.adamrocker.android.simeji.REPLACE"), plugin);
		((EditText) activity.findViewById(R.id.tweetEditText)).setSelection(0, 4);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_launch_mushroom));
		final Intent mushroom = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("good", mushroom.getStringExtra("replace_key"));
		shadowOf(activity).receiveResult(mushroom, Activity.RESULT_OK, new Intent().putExtra("replace_key", "nice"));
		assertEquals("nice morning", activity.getText());
	}

	/**
	 * Returns the text column of every row in the drafts table, in the order the query returns
	 * them.
	 */
	private List<String> drafts() {
		final List<String> texts = new ArrayList<String>();
		try (Cursor c = TweechaSQLiteOpenHelper.getInstance(context).getDatabase().rawQuery("SELECT text FROM drafts", null)) {
			while (c.moveToNext()) {
				texts.add(c.getString(0));
			}
		}
		return texts;
	}
}
