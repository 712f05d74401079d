/*
 * Drives EditListActivity under Robolectric against the server from Stub.server(), then checks
 * both the activity's result and the lists the server actually stored. Each test builds the form
 * from a blank intent (create) or from editIntent (edit list 20, owned by user 1). Every save
 * follows the same order: fill, then saveAndConfirm, then either idle until the form finishes or
 * call waitForAnError. storedList re-reads the server's JSON state, so assertions check what the
 * server kept rather than what the activity reported.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import net.galnoren.android.model.UserListData;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;

import org.json.JSONArray;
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
public class EditListActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;

	@Before
	public void signIn() throws Exception {
		// The handle is kept so tests can read the server's JSON state directly.
		server = Stub.server();
		Stub.signInTweecha2(context);
	}

	@Test
	public void createsAListAndReturnsTheServersCopy() throws Exception {
		final EditListActivity form = Robolectric.buildActivity(EditListActivity.class,
				new Intent(context, EditListActivity.class)).setup().get();
		assertEquals("", text(form, R.id.nameEditText));
		// Spinner position 0 maps to "private" and 1 to "public"; the create test picks 1 and the
		// edit test picks 0, and the server modes match.
		assertEquals("private by default", 0, ((Spinner) form.findViewById(R.id.privacySpinner)).getSelectedItemPosition());

		fill(form, "Work mates", "from the office", 1);
		saveAndConfirm(form);
		// The save finishes asynchronously, so the main looper is idled until the activity calls
		// finish.
		Stub.idleUntil(form::isFinishing);

		assertEquals(context.getString(R.string.info_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The saved list comes back under "user_list", and its id is used to find the server's
		// copy.
		final UserListData list = (UserListData) shadowOf(form).getResultIntent().getSerializableExtra("user_list");
		final JSONObject stored = storedList(list.id);
		assertEquals("Work mates", stored.getString("name"));
		assertEquals("public", stored.getString("mode"));
		// The default Stub.signInTweecha2(context) account has id 1, so a new list is owned by it.
		assertEquals(1L, list.userId);
		// The slug is assigned by the server, so the returned object must carry the server's value
		// and not a client-made one.
		assertEquals(stored.getString("slug"), list._slug);
		assertTrue(list.isPublic && list._isPublic);
		assertEquals("from the office", list.description);
	}

	@Test
	public void editsTheGivenList() throws Exception {
		final EditListActivity form = Robolectric.buildActivity(EditListActivity.class, editIntent()).setup().get();
		assertEquals("Friends", text(form, R.id.nameEditText));
		assertEquals("people I know", text(form, R.id.descriptionEditText));

		fill(form, "Close friends", "people I know", 0);
		saveAndConfirm(form);
		Stub.idleUntil(form::isFinishing);

		final UserListData list = (UserListData) shadowOf(form).getResultIntent().getSerializableExtra("user_list");
		// Editing keeps id 20 instead of creating a new list.
		assertEquals(20L, list.id);
		assertEquals("Close friends", storedList(20).getString("name"));
		assertEquals("private", storedList(20).getString("mode"));
		assertEquals(storedList(20).getString("slug"), list._slug);
	}

	@Test
	public void anEmptyNameIsRefusedAndTheFormStays() throws Exception {
		final EditListActivity form = Robolectric.buildActivity(EditListActivity.class,
				new Intent(context, EditListActivity.class)).setup().get();
		fill(form, "", "still here", 0);
		saveAndConfirm(form);
		// A refused save replaces the progress dialog with an error dialog; the form must stay
		// open with its text intact.
		waitForAnError();

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(form.isFinishing());
		assertEquals("still here", text(form, R.id.descriptionEditText));
		// Only the one seeded list exists, so nothing was created.
		assertEquals(1, new JSONObject(server.stateJson()).getJSONArray("lists").length());
	}

	@Test
	public void onlyTheOwnerCanEditAList() throws Exception {
		// Re-signs in as account id 2; list 20 belongs to id 1, so the server refuses the edit.
		Stub.signInTweecha2(context, "bob", 2, "2-seedtoken", "seedsecret2");
		final EditListActivity form = Robolectric.buildActivity(EditListActivity.class, editIntent()).setup().get();
		fill(form, "Mine now", "", 1);
		saveAndConfirm(form);
		waitForAnError();

		assertFalse(form.isFinishing());
		assertEquals("Friends", storedList(20).getString("name"));
	}

	@Test
	public void cancelReturnsNothingAndDecliningSavesNothing() throws Exception {
		final EditListActivity form = Robolectric.buildActivity(EditListActivity.class, editIntent()).setup().get();
		fill(form, "Other", "", 1);
		form.findViewById(R.id.saveButton).performClick();
		// Declining the confirmation must neither save nor finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(form.isFinishing());

		// Cancel finishes at once with RESULT_CANCELED and no result intent.
		form.findViewById(R.id.cancelButton).performClick();

		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
		assertNull(shadowOf(form).getResultIntent());
		assertEquals("Friends", storedList(20).getString("name"));
	}

	/** Until the progress dialog gives way to the error. */
	public static void waitForAnError() throws InterruptedException {
		// Waits while the latest alert dialog is still a ProgressDialog (an AlertDialog subclass).
		// A null latest dialog also ends the wait, because instanceof is false for null.
		Stub.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	/**
	 * Id 20 and owner 1 match the seeded server list, so storedList(20) finds it.
	 */
	private Intent editIntent() {
		final UserListData list = new UserListData();
		list.id = 20;
		list.name = "Friends";
		list.description = "people I know";
		list.userId = 1;
		return new Intent(context, EditListActivity.class).putExtra("user_list", list);
	}

	/**
	 * privacy is the spinner position: 0 private, 1 public.
	 */
	public static void fill(Activity form, String name, String description, int privacy) {
		((EditText) form.findViewById(R.id.nameEditText)).setText(name);
		((EditText) form.findViewById(R.id.descriptionEditText)).setText(description);
		((Spinner) form.findViewById(R.id.privacySpinner)).setSelection(privacy);
	}

	/**
	 * The first click only opens the confirmation; the positive button starts the save, and idling
	 * runs the posted work.
	 */
	public static void saveAndConfirm(Activity form) {
		form.findViewById(R.id.saveButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Linear scan by id over the server state; a missing id throws AssertionError, so the test
	 * fails instead of getting null.
	 */
	private JSONObject storedList(long id) throws Exception {
		final JSONArray lists = new JSONObject(server.stateJson()).getJSONArray("lists");
		for (int i = 0; i < lists.length(); i++) {
			if (lists.getJSONObject(i).getLong("id") == id) {
				return lists.getJSONObject(i);
			}
		}
		throw new AssertionError("no list " + id);
	}
}
