package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import net.galnoren.android.receiver.NowPlayingInfo;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.autocomplete.AutoCompleteStore;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha2.model.DraftData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.twitter.TwitterStubServer;

@RunWith(RobolectricTestRunner.class)
public class TweetActivityTest {
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;

	@Before
	public void signIn() throws Exception {
		server = Stub.server();
		Stub.signInTweecha2(context);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
	}

	private static TweetActivity start(Intent intent) {
		return Robolectric.buildActivity(TweetActivity.class, intent).setup().get();
	}

	private Intent compose() {
		return new Intent(context, TweetActivity.class);
	}

	private static void type(TweetActivity activity, String text) {
		((EditText) activity.findViewById(R.id.tweetEditText)).setText(text);
	}

	private static void send(TweetActivity activity) {
		activity.findViewById(R.id.tweetButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String count(TweetActivity activity) {
		return ((TextView) activity.findViewById(R.id.countTextView)).getText().toString();
	}

	@Test
	public void sharedTextAndPhotoAreUploadedThenTweetedAndTheKeyReturned() throws Exception {
		final File photo = File.createTempFile("photo", ".png");
		Files.write(photo.toPath(), Base64.getDecoder().decode(PNG));
		final Intent share = new Intent(Intent.ACTION_SEND).setClass(context, TweetActivity.class)
				.putExtra(Intent.EXTRA_SUBJECT, "Look").putExtra(Intent.EXTRA_TEXT, "@bob #meetup snacks")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		final TweetActivity activity = start(share);
		assertEquals("Look @bob #meetup snacks", activity.getTweetText());
		assertEquals(1, activity.getPhotoUris().size());

		send(activity);
		answer(DialogInterface.BUTTON_POSITIVE);
		Stub.idleUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final String key = shadowOf(activity).getResultIntent().getStringExtra("key_status");
		assertTrue(key, key.startsWith("alice:status:"));
		assertEquals("Look @bob #meetup snacks", TweetRepository.find(context, key).getText());
		assertEquals(1, TweetRepository.find(context, key).getStatus().getMediaEntities().length);
		assertEquals("bob", AutoCompleteStore.find(DataStore.getInstance(context).getDatabase(), "B").get(0));
		final Map<String, DraftData> drafts = new LinkedHashMap<String, DraftData>();
		DataStore.getInstance(context).loadDrafts(drafts);
		assertTrue(drafts.toString(), drafts.isEmpty());
	}

	@Test
	public void replyShowsThePreviewAndQuoteRefusesPhotos() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirmation_tweet", false).commit();
		TweetRepository.fetch(context, "alice:status:10");
		final TweetActivity reply = start(compose().putExtra("in_reply_to_status_id", 10L)
				.putExtra("in_reply_to_screen_name", "bob").putExtra("tweet_texts", "@bob "));
		assertEquals(View.VISIBLE, reply.findViewById(R.id.showInReplyToImageButton).getVisibility());
		assertTrue(((TextView) reply.findViewById(R.id.messageTextView)).getText().toString().contains("#meetup"));
		type(reply, "@bob on my way");
		send(reply);
		Stub.idleUntil(reply::isFinishing);
		assertEquals(10L, TweetRepository.find(context, shadowOf(reply).getResultIntent().getStringExtra("key_status")).getPreviousId());

		final TweetActivity quote = start(compose().putExtra("quoted_tweet_url", "https://twitter.com/bob/status/10"));
		assertEquals("Quote tweet", quote.getTitle().toString());
		quote.findViewById(R.id.photoImageButton).performClick();
		assertEquals("A quote cannot carry pictures.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(quote, "so true");
		send(quote);
		Stub.idleUntil(quote::isFinishing);
		assertEquals(10L, TweetRepository.find(context, shadowOf(quote).getResultIntent().getStringExtra("key_status"))
				.getStatus().getQuotedStatusId());
	}

	@Test
	public void directMessageModeSendsAndAFailureKeepsTheText() throws Exception {
		final TweetActivity dm = start(compose().putExtra("sender_screen_name", "bob"));
		assertEquals("Send", ((Button) dm.findViewById(R.id.tweetButton)).getText().toString());
		assertEquals(View.GONE, dm.findViewById(R.id.photoImageButton).getVisibility());
		type(dm, "see you at 7");
		send(dm);
		answer(DialogInterface.BUTTON_POSITIVE);
		Stub.idleUntil(dm::isFinishing);
		assertTrue(shadowOf(dm).getResultIntent().getStringExtra("key_status").startsWith("alice:message:"));
		assertTrue(server.stateJson().contains("see you at 7"));

		final TweetActivity failing = start(compose().putExtra("sender_screen_name", "nobody_here"));
		type(failing, "hello?");
		send(failing);
		answer(DialogInterface.BUTTON_POSITIVE);
		Stub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Send"));
		assertFalse(failing.isFinishing());
		assertEquals("hello?", failing.getTweetText());
	}

	@Test
	public void counterCountsUrlsAs23AndRefusesEmptyOrOverLimit() {
		final TweetActivity activity = start(compose());
		assertEquals("280", count(activity));
		final int red = context.getResources().getColor(R.color.red);
		assertEquals(red, ((TextView) activity.findViewById(R.id.countTextView)).getCurrentTextColor());
		send(activity);
		assertEquals(null, ShadowAlertDialog.getLatestDialog());

		type(activity, "see https://example.com/a/very/long/path/that/is/longer/than/twenty-three");
		assertEquals(String.valueOf(280 - 4 - 23), count(activity));
		assertFalse(red == ((TextView) activity.findViewById(R.id.countTextView)).getCurrentTextColor());

		type(activity, new String(new char[270]).replace('\0', 'x'));
		assertEquals("10", count(activity));
		assertEquals(red, ((TextView) activity.findViewById(R.id.countTextView)).getCurrentTextColor());

		type(activity, new String(new char[281]).replace('\0', 'x'));
		assertEquals("-1", count(activity));
		send(activity);
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void backAsksAndSavesTheDraft() {
		final TweetActivity activity = start(compose());
		type(activity, "half a thought");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE);

		assertTrue(activity.isFinishing());
		final Map<String, DraftData> drafts = new LinkedHashMap<String, DraftData>();
		DataStore.getInstance(context).loadDrafts(drafts);
		final DraftData draft = drafts.values().iterator().next();
		assertEquals("half a thought", draft.getText());
		assertNotNull(draft.getKey());
		assertTrue(draft.getKey().startsWith("draft_"));
	}

	@Test
	public void nowPlayingComesFromTheStoredTrackOrIsRefused() {
		final TweetActivity activity = start(compose().putExtra("tweet_texts", "hello"));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tweet_now_playing));
		assertEquals(activity.getString(R.string.error_cannot_get_playing_info),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("hello", activity.getTweetText());

		NowPlayingInfo.setTitle(context, "Song");
		NowPlayingInfo.setAlbum(context, "Record");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tweet_now_playing));
		assertEquals("hello #nowplaying Song (Record)", activity.getTweetText());
	}
}
