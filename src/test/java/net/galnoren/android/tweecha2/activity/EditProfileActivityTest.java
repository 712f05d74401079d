/*
 * Exercises two profile editors, the tweecha2 EditProfileActivity and the core one, against the
 * server from Stub.server(). Saved results are read back through TwitterClientProvider. Images are
 * picked by answering the activity's ACTION_PICK request with a freshly written solid-colour PNG.
 * Saves go through saveAndConfirm, which checks the confirmation text before pressing OK. Another
 * test pins the bio counter: remaining = 160 − length, red at 0 or below, and saving is blocked
 * once the count goes negative.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.User;

/**
 * The profile editor of both versions against the Twitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest {
	/**
	 * Used both for the cache directory holding picked images and for the Twitter session in
	 * alice().
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		// The server handle isn't kept; all reads go through the API in alice().
		Stub.server();
		Stub.signInTweecha2(context);
	}

	@Test
	public void showsTheAccountAndSavesTextIconAndHeader() throws Exception {
		// Captured first so the test can show that the upload changed the icon URL.
		final String iconBefore = alice().getProfileImageURL();
		final Activity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		assertEquals("Alice Example", text(activity, R.id.nameEditText));
		assertEquals("@alice", text(activity, R.id.usernameTextView));
		assertEquals("Tokyo", text(activity, R.id.locationEditText));
		assertEquals("http://alice.example.invalid/", text(activity, R.id.websiteEditText));
		// The counter is 160 minus the bio length, so [147] means the seeded bio is 13 characters
		// long.
		assertEquals("[147]", text(activity, R.id.countTextView));

		// Request codes 1 (icon) and 2 (header) also name the cache files, so the two picks don't
		// overwrite each other.
		pick(activity, R.id.iconImageView, 1, Color.RED);
		assertNotNull(((ImageView) activity.findViewById(R.id.iconImageView)).getDrawable());
		pick(activity, R.id.headerImageLayout, 2, Color.BLUE);
		((EditText) activity.findViewById(R.id.bioEditText)).setText("Tea now.");
		saveAndConfirm(activity);
		Stub.idleUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.info_profile_updated), ShadowToast.getTextOfLatestToast());
		final User user = alice();
		assertEquals("Tea now.", user.getDescription());
		// A new icon URL proves the icon upload reached the server; a non-null banner proves the
		// header did.
		assertNotEquals(iconBefore, user.getProfileImageURL());
		assertNotNull(user.getProfileBannerURL());
	}

	@Test
	public void coreSavesTheTextAndASecondTapRevertsThePickedIcon() throws Exception {
		final String iconBefore = alice().getProfileImageURL();
		final Activity activity = Robolectric
				.buildActivity(net.galnoren.android.tweecha.core.activity.EditProfileActivity.class).setup().get();
		assertEquals("@alice", text(activity, R.id.usernameTextView));
		pick(activity, R.id.iconImageView, 1, Color.GREEN);
		// A second tap on a picked icon reverts it instead of starting the picker again, so no new
		// activity is started.
		activity.findViewById(R.id.iconImageView).performClick();
		assertNull("reverted, no picker", shadowOf(activity).getNextStartedActivity());

		((EditText) activity.findViewById(R.id.locationEditText)).setText("Kyoto");
		saveAndConfirm(activity);
		Stub.idleUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Kyoto", alice().getLocation());
		// The revert means only the text changes are saved and the icon URL stays the same.
		assertEquals(iconBefore, alice().getProfileImageURL());
	}

	@Test
	public void theBioCounterTurnsRedNearTheLimitAndBlocksSavingPastIt() {
		final Activity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		final EditText bio = (EditText) activity.findViewById(R.id.bioEditText);
		final TextView count = (TextView) activity.findViewById(R.id.countTextView);
		final int red = activity.getResources().getColor(R.color.red);

		// 149 characters leave [11] and stay uncoloured; 160 leaves [0] and 161 leaves [-1], and
		// both are red.
		bio.setText(repeat(149));
		assertEquals("[11]", count.getText().toString());
		assertNotEquals(red, count.getCurrentTextColor());
		bio.setText(repeat(160));
		assertEquals("[0]", count.getText().toString());
		assertEquals(red, count.getCurrentTextColor());
		bio.setText(repeat(161));
		assertEquals("[-1]", count.getText().toString());
		assertEquals(red, count.getCurrentTextColor());

		// With a negative count, Save does nothing, not even the confirmation dialog.
		activity.findViewById(R.id.saveChangesButton).performClick();
		assertNull("no confirmation", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anErrorFromTwitterIsShownAndTheScreenStays() throws Exception {
		final Activity activity = Robolectric
				.buildActivity(net.galnoren.android.tweecha.core.activity.EditProfileActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.nameEditText)).setText(repeat(51));
		saveAndConfirm(activity);
		// Waits until the latest dialog of any kind stops being the progress dialog.
		Stub.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		assertEquals("Alice Example", alice().getName());
	}

	private void pick(Activity activity, int viewId, int requestCode, int color) throws Exception {
		activity.findViewById(viewId).performClick();
		// Taking the for-result record does not clear Robolectric's plain started-activity queue,
		// so the next line drains it. Otherwise the later getNextStartedActivity check would see
		// this picker.
		final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		final File file = new File(context.getCacheDir(), "picked" + requestCode + ".png");
		// A 40×40 bitmap filled with one colour, saved as a lossless PNG and returned as a file
		// Uri, like a gallery pick.
		final Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Advances the main looper by 50 ms so posted and delayed work on the picked image runs
		// before the test continues.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void saveAndConfirm(Activity activity) {
		activity.findViewById(R.id.saveChangesButton).performClick();
		// Checks that the dialog is the update confirmation before accepting it.
		assertEquals(activity.getString(R.string.dialog_confirm_update),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private User alice() throws Exception {
		// Fetched fresh on each call, so it reflects the server after a save.
		return TwitterClientProvider.getSession(context).getTwitter().showUser("alice");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds count 'a' characters; a count of 0 or less gives "".
	 */
	private static String repeat(int count) {
		final StringBuilder text = new StringBuilder();
		while (text.length() < count) {
			text.append('a');
		}
		return text.toString();
	}
}
