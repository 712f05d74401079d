/*
 * Robolectric tests of the compose screen against a stub Twitter server. Small helpers start it,
 * type text, press send and idle the looper, answer the latest dialog and read the character
 * counter. answerNext plays the system's part for whatever the screen started for a result, such
 * as pickers, camera, plugins, drafts, speech and permission prompts. The Media provider,
 * registered for the "media" authority, gives the camera flow rows to insert, query and delete.
 * Results are checked through the activity's own getters, TweetRepository, the DataStore drafts,
 * AutoCompleteStore and the server's state.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.galnoren.android.receiver.NowPlayingInfo;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.activity.KeywordsActivity;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.autocomplete.AutoCompleteStore;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha2.model.DraftData;
import net.galnoren.android.tweecha2.request.RequestCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.twitter.TwitterStubServer;

@RunWith(RobolectricTestRunner.class)
public class TweetActivityTest {
	/**
	 * Base64 text whose decoded bytes are written to a temporary .png file and shared as the
	 * photo.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test can read the server's state after a direct message.
	 */
	private TwitterStubServer server;

	@Before
	public void signIn() throws Exception {
		server = Stub.server();
		Stub.signInTweecha2(context);
		// Granted up front so photo flows proceed without a prompt. The permission test denies it
		// again itself.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
	}

	private static TweetActivity start(Intent intent) {
		return Robolectric.buildActivity(TweetActivity.class, intent).setup().get();
	}

	/**
	 * An intent with no extras, which opens the screen for a new tweet.
	 */
	private Intent compose() {
		return new Intent(context, TweetActivity.class);
	}

	private static void type(TweetActivity activity, String text) {
		((EditText) activity.findViewById(R.id.tweetEditText)).setText(text);
	}

	private static void send(TweetActivity activity) {
		activity.findViewById(R.id.tweetButton).performClick();
		// Idling runs the work the click posts to the main looper, such as showing the
		// confirmation dialog.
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
		// The subject and text are joined with one space: "Look" + " " + "@bob #meetup snacks".
		final Intent share = new Intent(Intent.ACTION_SEND).setClass(context, TweetActivity.class)
				.putExtra(Intent.EXTRA_SUBJECT, "Look").putExtra(Intent.EXTRA_TEXT, "@bob #meetup snacks")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		final TweetActivity activity = start(share);
		assertEquals("Look @bob #meetup snacks", activity.getTweetText());
		assertEquals(1, activity.getPhotoUris().size());

		send(activity);
		// The confirmation preference is left at its default here, so a dialog must be accepted
		// before posting.
		answer(DialogInterface.BUTTON_POSITIVE);
		// Upload and post run in the background. The screen finishes only after both succeed.
		Stub.idleUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final String key = shadowOf(activity).getResultIntent().getStringExtra("key_status");
		assertTrue(key, key.startsWith("alice:status:"));
		assertEquals("Look @bob #meetup snacks", TweetRepository.find(context, key).getText());
		assertEquals(1, TweetRepository.find(context, key).getStatus().getMediaEntities().length);
		// The mentioned screen name is saved for autocomplete, and the lookup "B" finds "bob".
		assertEquals("bob", AutoCompleteStore.find(DataStore.getInstance(context).getDatabase(), "B").get(0));
		final Map<String, DraftData> drafts = new LinkedHashMap<String, DraftData>();
		DataStore.getInstance(context).loadDrafts(drafts);
		// A successful send leaves no saved draft.
		assertTrue(drafts.toString(), drafts.isEmpty());
	}

	@Test
	public void replyShowsThePreviewAndQuoteRefusesPhotos() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("confirmation_tweet", false).commit();
		// Status 10 is cached so the reply preview can show its text, which contains "#meetup".
		TweetRepository.fetch(context, "alice:status:10");
		final TweetActivity reply = start(compose().putExtra("in_reply_to_status_id", 10L)
				.putExtra("in_reply_to_screen_name", "bob").putExtra("tweet_texts", "@bob "));
		assertEquals(View.VISIBLE, reply.findViewById(R.id.showInReplyToImageButton).getVisibility());
		assertTrue(((TextView) reply.findViewById(R.id.messageTextView)).getText().toString().contains("#meetup"));
		type(reply, "@bob on my way");
		send(reply);
		Stub.idleUntil(reply::isFinishing);
		// The posted reply records 10 as the status it answers.
		assertEquals(10L, TweetRepository.find(context, shadowOf(reply).getResultIntent().getStringExtra("key_status")).getPreviousId());

		// A quoted_tweet_url switches the screen to quote mode. There the photo button shows a
		// refusal dialog instead of a picker.
		final TweetActivity quote = start(compose().putExtra("quoted_tweet_url", "https://twitter.com/bob/status/10"));
		assertEquals("Quote tweet", quote.getTitle().toString());
		quote.findViewById(R.id.photoImageButton).performClick();
		assertEquals("A quote cannot carry pictures.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(quote, "so true");
		send(quote);
		Stub.idleUntil(quote::isFinishing);
		// The posted tweet quotes status 10, the id at the end of the URL.
		assertEquals(10L, TweetRepository.find(context, shadowOf(quote).getResultIntent().getStringExtra("key_status"))
				.getStatus().getQuotedStatusId());
	}

	@Test
	public void directMessageModeSendsAndAFailureKeepsTheText() throws Exception {
		// A sender_screen_name switches to direct-message mode. The button reads "Send" and photos
		// are hidden.
		final TweetActivity dm = start(compose().putExtra("sender_screen_name", "bob"));
		assertEquals("Send", ((Button) dm.findViewById(R.id.tweetButton)).getText().toString());
		assertEquals(View.GONE, dm.findViewById(R.id.photoImageButton).getVisibility());
		type(dm, "see you at 7");
		send(dm);
		answer(DialogInterface.BUTTON_POSITIVE);
		Stub.idleUntil(dm::isFinishing);
		assertTrue(shadowOf(dm).getResultIntent().getStringExtra("key_status").startsWith("alice:message:"));
		// The message text must have reached the stub server's state.
		assertTrue(server.stateJson().contains("see you at 7"));

		final TweetActivity failing = start(compose().putExtra("sender_screen_name", "nobody_here"));
		type(failing, "hello?");
		send(failing);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Waits until the latest dialog's message no longer starts with "Send", that is, until a
		// dialog other than the answered confirmation has appeared.
		Stub.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Send"));
		assertFalse(failing.isFinishing());
		// The failed send keeps the screen open with the text unchanged.
		assertEquals("hello?", failing.getTweetText());
	}

	@Test
	public void counterCountsUrlsAs23AndRefusesEmptyOrOverLimit() {
		final TweetActivity activity = start(compose());
		// Empty text leaves all 280 characters, and the counter is drawn red.
		assertEquals("280", count(activity));
		final int red = context.getResources().getColor(R.color.red);
		assertEquals(red, ((TextView) activity.findViewById(R.id.countTextView)).getCurrentTextColor());
		// Sending empty text shows no dialog at all.
		send(activity);
		assertEquals(null, ShadowAlertDialog.getLatestDialog());

		type(activity, "see https://example.com/a/very/long/path/that/is/longer/than/twenty-three");
		// Trace: "see " is 4 characters and the URL counts as 23 whatever its length, so 280 - 4 -
		// 23 = 253.
		assertEquals(String.valueOf(280 - 4 - 23), count(activity));
		assertFalse(red == ((TextView) activity.findViewById(R.id.countTextView)).getCurrentTextColor());

		type(activity, new String(new char[270]).replace('\0', 'x'));
		// 270 characters leave 10, and the counter turns red again.
		assertEquals("10", count(activity));
		assertEquals(red, ((TextView) activity.findViewById(R.id.countTextView)).getCurrentTextColor());

		type(activity, new String(new char[281]).replace('\0', 'x'));
		// 281 characters give -1, and the send is refused without a dialog.
		assertEquals("-1", count(activity));
		send(activity);
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void backAsksAndSavesTheDraft() {
		final TweetActivity activity = start(compose());
		type(activity, "half a thought");
		// Back with text typed asks whether to save. Yes saves the draft under a key starting
		// "draft_" and finishes.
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
		// With no stored track, an error dialog appears and the text is left unchanged.
		assertEquals(activity.getString(R.string.error_cannot_get_playing_info),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("hello", activity.getTweetText());

		NowPlayingInfo.setTitle(context, "Song");
		NowPlayingInfo.setAlbum(context, "Record");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tweet_now_playing));
		// With a title and album stored, "Song (Record)" is appended after a space.
		assertEquals("hello Song (Record)", activity.getTweetText());
	}

	@Test
	public void aMissingOfficialAppIsToldInWords() {
		// With checkActivities on, Robolectric refuses to start activities that nothing resolves,
		// so item 1006 falls back to the not-found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		start(compose()).onContextItemSelected(new RoboMenuItem(1006));
		assertEquals(context.getString(R.string.info_application_not_found_for_this_action), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Answers the next screen the activity started for a result (it must be of code) as Android
	 * does; the started intent, a chooser's target when it is a chooser.
	 */
	private static Intent answerNext(TweetActivity activity, int code, int result, Intent data) {
		// Returns null if nothing was started for a result, and that fails at the next line.
		final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(code, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, result, data);
		// Idles so the work the result triggers on the main looper runs before the caller checks
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		// A chooser wraps its target in EXTRA_INTENT, so the target is returned to let callers
		// check the real action.
		final Intent target = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		return target != null ? target : started.intent;
	}

	private static Intent picked(Uri... uris) {
		// The first uri creates the clip and the rest are added, so at least one uri is required.
		final ClipData clip = ClipData.newRawUri(null, uris[0]);
		for (int i = 1; i < uris.length; i++) {
			clip.addItem(new ClipData.Item(uris[i]));
		}
		final Intent data = new Intent();
		data.setClipData(clip);
		return data;
	}

	private static Uri pic(int n) {
		// Equal n gives equal Uris, so the expected lists can be built with the same helper.
		return Uri.parse("content://media/external/images/media/" + n);
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void sharedStreamsAndPickedPhotosAreAttachedUpToFourAndRemovedTogether() {
		final ArrayList<Uri> streams = new ArrayList<Uri>(Arrays.asList(pic(1), pic(2)));
		final TweetActivity activity = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(context, TweetActivity.class)
				.putExtra(Intent.EXTRA_TEXT, "two").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
		assertEquals("two", activity.getTweetText());
		assertEquals(streams, activity.getPhotoUris());

		// the picker (shared photos preselected) answers the whole set, at most four
		activity.findViewById(R.id.photoImageButton).performClick();
		// Trace: 2 attached + 3 picked = 5, so pic(5) is dropped at the limit of four.
		final Intent picker = answerNext(activity, RequestCode.laevatein.code, Activity.RESULT_OK, picked(pic(3), pic(4), pic(5)));
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals(Arrays.asList(pic(1), pic(2), pic(3), pic(4)), activity.getPhotoUris());

		activity.findViewById(R.id.remove_photos_button).performClick();
		// Removing photos asks first. Yes clears every photo and hides the photo strip.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.getPhotoUris().isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.photos_layout).getVisibility());

		// the system pickers add to what is attached: several at once, or one (PICK, below API 16)
		activity.onContextItemSelected(new RoboMenuItem(1008));
		// Item 1008 starts request 11 with EXTRA_ALLOW_MULTIPLE, and both picked uris are added.
		assertTrue(answerNext(activity, 11, Activity.RESULT_OK, picked(pic(6), pic(7)))
				.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		activity.pickPhotoFromGallery();
		// pickPhotoFromGallery starts request 10 with ACTION_PICK, which adds the single uri in
		// the data.
		assertEquals(Intent.ACTION_PICK, answerNext(activity, 10, Activity.RESULT_OK, new Intent().setData(pic(8))).getAction());
		activity.onContextItemSelected(new RoboMenuItem(1008));
		// A cancelled pick adds nothing, so pic(6), pic(7) and pic(8) remain.
		answerNext(activity, 11, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(pic(6), pic(7), pic(8)), activity.getPhotoUris());
	}

	/**
	 * The media store as the camera and the screen see it: rows of _id and _data.
	 */
	public static class Media extends ContentProvider {
		/**
		 * Maps row id to file path. Ids are assigned as the map size plus one, so the first insert
		 * gets 1.
		 */
		final Map<Long, String> rows = new HashMap<Long, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			final long id = rows.size() + 1;
			// The path is built from the DISPLAY_NAME the caller supplies, and the returned uri
			// ends with the new id.
			rows.put(id, "/sdcard/Pictures/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			final MatrixCursor c = new MatrixCursor(columns);
			for (Map.Entry<Long, String> row : rows.entrySet()) {
				if (where == null ? row.getKey() == ContentUris.parseId(uri) : row.getValue().equals(args[0])) {
					c.addRow(new Object[] { where == null ? row.getValue() : row.getKey() });
				}
			}
			return c;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			// Reports 1 when the id in the uri existed and was removed, and 0 otherwise.
			return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// Rows are never changed, so 0 is reported.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void cameraShotIsAttachedAndACancelledShotIsDropped() {
		final Media media = Robolectric.setupContentProvider(Media.class, "media");
		final TweetActivity activity = start(compose());
		activity.onContextItemSelected(new RoboMenuItem(1002));
		// Item 1002 starts request 2 with an EXTRA_OUTPUT uri, and that uri becomes the attached
		// photo.
		final Uri shot = answerNext(activity, 2, Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(Arrays.asList(shot), activity.getPhotoUris());
		assertTrue(activity.hasPhoto());

		activity.onContextItemSelected(new RoboMenuItem(1002));
		final Intent cancelled = answerNext(activity, 2, Activity.RESULT_CANCELED, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cancelled.getAction());
		// Trace: the first shot is row 1 and the second is row 2. The cancel deletes row 2 and
		// leaves only id 1.
		assertEquals(Arrays.asList(1L), new ArrayList<Long>(media.rows.keySet()));
	}

	@Test
	public void aCancelWithNoShotIsIgnoredAndAShotIsAttachedOnceAfterARotation() {
		Robolectric.setupContentProvider(Media.class, "media");
		final ActivityController<TweetActivity> screen = Robolectric.buildActivity(TweetActivity.class, compose()).setup();
		// A cancel arriving with no shot pending is ignored.
		screen.get().onActivityResult(2, Activity.RESULT_CANCELED, null);
		assertTrue(screen.get().getPhotoUris().isEmpty());

		screen.get().onContextItemSelected(new RoboMenuItem(1002));
		final Uri shot = answerNext(screen.get(), 2, Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Recreating the activity mimics a rotation. The shot taken before it is attached exactly
		// once afterwards.
		screen.recreate();
		assertEquals(Arrays.asList(shot), screen.get().getPhotoUris());
	}

	private static Intent draft(String category, String key, long inReplyTo, String text) {
		// Builds the extras DraftActivity returns for a chosen draft or template.
		return new Intent().putExtra("category", category).putExtra("draftKey", key)
				.putExtra("inReplyToStatusId", inReplyTo).putExtra("inReplyToScreenName", "bob").putExtra("text", text);
	}

	@Test
	public void draftAndTemplateMenusApplyTheChoiceAndSaveTemplates() {
		final TweetActivity activity = start(compose());
		shadowOf(activity).clickMenuItem(R.id.menu_save_as_template);
		// With no text, saving a template shows the nothing-to-save dialog. After typing, "thanks
		// all" is saved as a template.
		assertEquals(activity.getString(R.string.label_nothing_to_save), message());
		type(activity, "thanks all");
		shadowOf(activity).clickMenuItem(R.id.menu_save_as_template);

		// a draft's key is taken over (the next save overwrites it), a template's is not
		shadowOf(activity).clickMenuItem(R.id.menu_load_draft);
		// Both menus open DraftActivity under request 3, told apart by the draftType extra.
		final Intent drafts = answerNext(activity, 3, Activity.RESULT_OK, draft("draft", "draft_9", 10, "@bob later"));
		assertEquals(DraftActivity.class.getName(), drafts.getComponent().getClassName());
		assertEquals("draft", drafts.getStringExtra("draftType"));
		assertEquals("@bob later", activity.getTweetText());
		shadowOf(activity).clickMenuItem(R.id.menu_load_template);
		assertEquals("template", answerNext(activity, 3, Activity.RESULT_OK, draft("template", "template_1", 0, "hi"))
				.getStringExtra("draftType"));
		assertEquals("hi", activity.getTweetText());
		// Back saves the current "hi" under draft_9, the key taken over from the loaded draft,
		// with reply id 0 from the later template.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE);

		final Map<String, DraftData> stored = new LinkedHashMap<String, DraftData>();
		DataStore.getInstance(context).loadDrafts(stored);
		// Two entries are stored: the overwritten draft_9 and the template.
		assertEquals(2, stored.size());
		assertEquals("hi", stored.get("draft_9").getText());
		assertEquals(0, stored.get("draft_9").getInReplyToStatusId());
		final DraftData template = stored.values().toArray(new DraftData[2])[1];
		assertEquals("template", template.getCategory());
		assertEquals("thanks all", template.getText());
	}

	@Test
	public void textMenusRotateAnalyseAddSystemInfoAndPromote() throws Exception {
		TweetRepository.fetch(context, "alice:status:10");
		final TweetActivity activity = start(compose().putExtra("tweet_texts", "ab"));
		shadowOf(activity).clickMenuItem(R.id.menu_rotate_text);
		assertEquals("q\u0250", activity.getTweetText());

		type(activity, "hi ");
		shadowOf(activity).clickMenuItem(R.id.menu_tweet_timeline_analysis);
		// With status 10 cached, the timeline analysis appends "@bob(1)".
		assertEquals("hi @bob(1)", activity.getTweetText());
		shadowOf(activity).clickMenuItem(R.id.menu_tweet_mentions_analysis);
		// The mentions analysis finds nobody and says so in a dialog.
		assertEquals(activity.getString(R.string.info_tweecha_analysis_nobody), message());
		shadowOf(activity).clickMenuItem(R.id.menu_get_system_info);
		// System info is appended on a new line and includes the package name.
		assertTrue(activity.getTweetText(), activity.getTweetText().startsWith("hi @bob(1)\n"));
		assertTrue(activity.getTweetText().contains(context.getPackageName()));

		type(activity, "x");
		shadowOf(activity).clickMenuItem(R.id.menu_promote_tweecha);
		shadowOf(activity).clickMenuItem(R.id.menu_promote_tweecha);
		// After two taps the count is 280 - 1 - 39 = 240. The promotion's 39 characters are
		// counted once, the title is marked, and a dialog explains it.
		assertEquals(String.valueOf(280 - 1 - 39), count(activity));
		assertTrue(activity.getTitle().toString().endsWith(" (" + activity.getString(R.string.promote) + ")"));
		assertEquals(activity.getString(R.string.promote_tweecha_description), message());
	}

	private void install(Intent intent) {
		// Registers a resolvable activity for the intent, so the screen finds a handler for it.
		final ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "plugin.app";
		info.activityInfo.name = "plugin.app.Plugin";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void twiccaPluginAndMushroomGetTheTextAndTheirAnswersAreApplied() {
		final TweetActivity activity = start(compose().putExtra("tweet_texts", "good morning"));
		shadowOf(activity).clickMenuItem(R.id.menu_launch_twicca_plugin);
		// With no handler installed, a toast is shown and nothing is started.
		assertEquals(activity.getString(R.string.info_application_not_found_for_this_action), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		install(new Intent("jp.r246.twicca.ACTION_EDIT_TWEET"));
		install(new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT").addCategory("com.adamrocker.android.simeji.REPLACE"));
		shadowOf(activity).clickMenuItem(R.id.menu_launch_twicca_plugin);
		// The plugin gets the whole text under request 5, and its EXTRA_TEXT answer replaces the
		// text.
		assertEquals("good morning", answerNext(activity, 5, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_TEXT, "GOOD MORNING")).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("GOOD MORNING", activity.getTweetText());

		((EditText) activity.findViewById(R.id.tweetEditText)).setSelection(5, 12);
		shadowOf(activity).clickMenuItem(R.id.menu_launch_mushroom);
		assertEquals("MORNING", answerNext(activity, 7, Activity.RESULT_OK, new Intent().putExtra("replace_key", "EVENING"))
				.getStringExtra("replace_key"));
		assertEquals("GOOD EVENING", activity.getTweetText());
	}

	@Test
	public void chosenHashtagAndRecognisedSpeechGoIntoTheText() {
		final TweetActivity activity = start(compose().putExtra("tweet_texts", "lunch  "));
		activity.findViewById(R.id.hashtagsImageButton).performClick();
		// The hashtag picker is KeywordsActivity under request 4 with category "hashtags". "lunch
		// " becomes "lunch #meetup".
		final Intent keywords = answerNext(activity, 4, Activity.RESULT_OK, new Intent().putExtra("keyword", "#meetup"));
		assertEquals(KeywordsActivity.class.getName(), keywords.getComponent().getClassName());
		assertEquals("hashtags", keywords.getStringExtra("category"));
		assertEquals("lunch #meetup", activity.getTweetText());

		((EditText) activity.findViewById(R.id.tweetEditText)).setSelection(5);
		activity.findViewById(R.id.senderImageView).performLongClick();
		// A long press on the sender image starts speech recognition under request 9. The first
		// result is inserted at the cursor: "lunch" + " at noon" + " #meetup".
		final Intent speech = answerNext(activity, 9, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(" at noon", " at moon"))));
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		assertEquals("lunch at noon #meetup", activity.getTweetText());
	}

	/**
	 * The system's answer to a permission prompt for reading pictures.
	 */
	private static Intent permission(int result) {
		// The extras are the ones Android puts in a permission request's result, for the one
		// images permission.
		return new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
				new String[] { Manifest.permission.READ_MEDIA_IMAGES })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
	}

	@Test
	public void permissionResultsGoOnWhenGrantedAndTellWhenRefused() {
		// Denied so that the first photo tap has to ask.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		final TweetActivity activity = start(compose().putExtra("tweet_texts", "a picture"));
		final int pick = RequestCode.camera_permission.code;
		final int post = RequestCode.post_tweet_permission.code;

		activity.findViewById(R.id.photoImageButton).performClick();
		// A refusal shows the required-permission toast and starts no picker.
		answerNext(activity, pick, Activity.RESULT_OK, permission(PackageManager.PERMISSION_DENIED));
		assertEquals(activity.getString(R.string.grant_permission_required_for_read_external_storage), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.findViewById(R.id.photoImageButton).performClick();
		answerNext(activity, pick, Activity.RESULT_OK, permission(PackageManager.PERMISSION_GRANTED));
		// Once granted, the picker is started under RequestCode.laevatein and its single uri is
		// attached.
		answerNext(activity, RequestCode.laevatein.code, Activity.RESULT_OK, new Intent().setData(pic(1)));
		assertEquals(1, activity.getPhotoUris().size());

		send(activity);
		// Sending with a photo asks for the permission again under the post code. A refusal gives
		// the second toast and no confirmation dialog.
		answerNext(activity, post, Activity.RESULT_OK, permission(PackageManager.PERMISSION_DENIED));
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(ShadowAlertDialog.getLatestDialog());
		send(activity);
		answerNext(activity, post, Activity.RESULT_OK, permission(PackageManager.PERMISSION_GRANTED));
		// Once granted, sending continues to the confirmation dialog.
		assertEquals(activity.getString(R.string.dialog_confirm_tweet), message());
	}
}
