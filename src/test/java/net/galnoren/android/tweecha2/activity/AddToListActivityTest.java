/*
 * Tests the screen that adds a user, given by the member_id extra, to one of the signed-in
 * account's lists. Before each test the stub server starts and an account signs in. Each test
 * seeds user 1's cached lists through Preferences.saveUserLists, then reads results from the
 * cache, toasts, dialogs, or the stub server's state JSON via members(). The create-list path
 * reuses EditListActivityTest helpers to fill and save the form and hands that result back to this
 * screen.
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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galnoren.android.model.UserListData;
import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.Preferences;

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
public class AddToListActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;

	@Before
	public void signIn() throws Exception {
		server = Stub.server();
		Stub.signInTweecha2(context);
	}

	@Test
	public void addsTheUserToATappedListOfMine() throws Exception {
		// Removes carol from list 20 on the stub server before member 3 is added.
		server.act("{\"as\":\"alice\",\"action\":\"list_remove\",\"list\":20,\"target\":\"carol\"}");
		// Only list 20 is owned by user 1; list 99 belongs to user 2. The screen shows just the
		// first, giving a count of 1.
		Preferences.saveUserLists(context, 1, Arrays.asList(list(20, "Friends", 1, false), list(99, "Bob's", 2, true)));
		final AddToListActivity screen = start(3);
		final ListView lists = (ListView) screen.findViewById(R.id.mainListView);
		assertEquals("only my own lists", 1, lists.getCount());
		final View row = lists.getAdapter().getView(0, null, lists);
		assertEquals("Friends", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
		// Friends is not public, so its row shows the lock icon.
		assertEquals(View.VISIBLE, row.findViewById(R.id.lockImageView).getVisibility());

		lists.performItemClick(row, 0, 0);
		Stub.idleUntil(screen::isFinishing);

		assertEquals(context.getString(R.string.info_added_to_list), ShadowToast.getTextOfLatestToast());
		// The server state now lists user 3 as a member of list 20.
		assertTrue(members(20).contains(3L));
	}

	@Test
	public void aNewListIsStoredFirstAndReported() throws Exception {
		Preferences.saveUserLists(context, 1, Arrays.asList(list(20, "Friends", 1, false)));
		final AddToListActivity screen = start(3);
		screen.findViewById(R.id.createNewListButton).performClick();
		final Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(EditListActivity.class.getName(), create.getComponent().getClassName());
		// The create-list form is opened with no extras at all.
		assertNull(create.getExtras());

		final EditListActivity form = Robolectric.buildActivity(EditListActivity.class, create).setup().get();
		EditListActivityTest.fill(form, "Hikers", "", 1);
		EditListActivityTest.saveAndConfirm(form);
		Stub.idleUntil(form::isFinishing);
		// The form's result is delivered to this screen as if returned from
		// startActivityForResult.
		shadowOf(screen).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		final List<UserListData> stored = Preferences.getUserLists(context, 1);
		// The new list is cached ahead of the existing one, and it gets a positive server id and
		// is public.
		assertEquals(Arrays.asList("Hikers", "Friends"), Arrays.asList(stored.get(0).name, stored.get(1).name));
		assertTrue(stored.get(0).id > 0 && stored.get(0).isPublic);
		// Both sets of preference helpers must see the same cached list.
		assertEquals("the core screens read the same store", stored.get(0)._slug,
				TweechaPreference.getTwitterUserLists(context, 1).get(0)._slug);
		assertEquals(2, ((ListView) screen.findViewById(R.id.mainListView)).getCount());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("is_new_list_created", false));
		// The screen stays open with RESULT_OK and is_new_list_created set, so the user can still
		// pick the new list.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aFailedAddKeepsTheScreen() throws Exception {
		// List 999 exists only in the local cache. Adding to it fails on the stub, which the error
		// dialog shows.
		Preferences.saveUserLists(context, 1, Arrays.asList(list(999, "Gone", 1, true)));
		final AddToListActivity screen = start(3);
		final ListView lists = (ListView) screen.findViewById(R.id.mainListView);

		lists.performItemClick(null, 0, 0);
		EditListActivityTest.waitForAnError();

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void cancelClosesWithoutAResult() throws Exception {
		final AddToListActivity screen = start(3);
		screen.findViewById(R.id.cancelButton).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void withNoCurrentAccountTheScreenCloses() {
		// With no current account the screen closes right after it starts.
		Preferences.setCurrentAccountKey(context, null);
		assertTrue(start(3).isFinishing());
	}

	/**
	 * Starts the screen for the given member id with a fully set-up lifecycle.
	 */
	private AddToListActivity start(long memberId) {
		return Robolectric.buildActivity(AddToListActivity.class,
				new Intent(context, AddToListActivity.class).putExtra("member_id", memberId)).setup().get();
	}

	/**
	 * Fills both the plain fields and the underscore-prefixed ones with the same values, so
	 * readers of either set see the same list. The slug is the lowercased name; for example,
	 * "Friends" becomes "friends".
	 */
	static UserListData list(long id, String name, long ownerId, boolean isPublic) {
		final UserListData list = new UserListData();
		list.id = id;
		list.name = list._name = name;
		list._slug = name.toLowerCase();
		list.userId = list._ownerId = ownerId;
		list.isPublic = list._isPublic = isPublic;
		return list;
	}

	/**
	 * Scans the server state's lists array for entries with the given id and collects each
	 * member's user_id. It returns an empty list when no entry matches.
	 */
	public static List<Long> members(TwitterStubServer server, long listId) throws Exception {
		final JSONArray lists = new JSONObject(server.stateJson()).getJSONArray("lists");
		final List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < lists.length(); i++) {
			if (lists.getJSONObject(i).getLong("id") == listId) {
				final JSONArray members = lists.getJSONObject(i).getJSONArray("members");
				for (int j = 0; j < members.length(); j++) {
					ids.add(members.getJSONObject(j).getLong("user_id"));
				}
			}
		}
		return ids;
	}

	private List<Long> members(long listId) throws Exception {
		return members(server, listId);
	}
}
