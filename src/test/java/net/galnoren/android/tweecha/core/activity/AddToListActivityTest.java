/*
 * Tests AddToListActivity, which adds user 3 (the member_id from start()) to one of the signed-in
 * user's lists. The lists are seeded into TweechaPreference for account 1, and list() builds them
 * with an owner id. Only lists owned by 1 are shown. Tapping one adds the member on the stub
 * server and finishes the screen, and a failed add shows an error and keeps the screen open.
 * Creating a list goes through the tweecha2 EditListActivity, and its result is stored in front of
 * the existing lists.
 */
package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha2.activity.EditListActivity;
import net.galnoren.android.tweecha2.activity.EditListActivityTest;
import net.galnoren.android.twitter.TwitterUserList;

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
		// Each test starts from a fresh stub server and a signed-in core account.
		Stub.signInCore(context);
	}

	@Test
	public void addsTheUserToATappedListOfMineByOwnerAndSlug() throws Exception {
		// Carol is removed from server list 20 first, so the later contains(3L) can only pass
		// through the add.
		server.act("{\"as\":\"alice\",\"action\":\"list_remove\",\"list\":20,\"target\":\"carol\"}");
		// One list owned by 1 and one owned by 2; only the first may be shown.
		TweechaPreference.setTwitterUserLists(context, 1, Arrays.asList(list("friends", 1), list("bobs", 2)));
		final AddToListActivity screen = start();
		final ListView lists = (ListView) screen.findViewById(R.id.mainListView);
		assertEquals("only my own lists", 1, lists.getCount());
		final View row = lists.getAdapter().getView(0, null, lists);
		// The row title is the list's _name, which list() derives from the slug.
		assertEquals("friends list", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());

		lists.performItemClick(row, 0, 0);
		// The add call is asynchronous, so the test waits for the screen to finish.
		Stub.idleUntil(screen::isFinishing);

		assertEquals(context.getString(R.string.info_added_to_list), ShadowToast.getTextOfLatestToast());
		// Server list 20 now contains user 3.
		assertTrue(net.galnoren.android.tweecha2.activity.AddToListActivityTest.members(server, 20).contains(3L));
	}

	@Test
	public void createsANewListOnTheOtherVersionsFormAndStoresItFirst() throws Exception {
		TweechaPreference.setTwitterUserLists(context, 1, new ArrayList<TwitterUserList>(Arrays.asList(list("friends", 1))));
		final AddToListActivity screen = start();
		screen.findViewById(R.id.createNewListButton).performClick();
		final Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(EditListActivity.class.getName(), create.getComponent().getClassName());

		final EditListActivity form = Robolectric.buildActivity(EditListActivity.class, create).setup().get();
		// Fills the form with the name "Runners" through the tweecha2 test helpers and then
		// confirms the save.
		EditListActivityTest.fill(form, "Runners", "", 0);
		EditListActivityTest.saveAndConfirm(form);
		Stub.idleUntil(form::isFinishing);
		// The form's own result code and intent are handed back to the waiting screen.
		shadowOf(screen).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());

		final List<TwitterUserList> stored = TweechaPreference.getTwitterUserLists(context, 1);
		// The created list is stored at index 0, ahead of "friends list".
		assertEquals(Arrays.asList("Runners", "friends list"), Arrays.asList(stored.get(0)._name, stored.get(1)._name));
		// The slug comes back as "runners", and the owner id is the signed-in account's 1.
		assertEquals("runners", stored.get(0)._slug);
		assertEquals(1L, stored.get(0)._ownerId);
		assertEquals(2, ((ListView) screen.findViewById(R.id.mainListView)).getCount());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The screen finishes with RESULT_OK and sets is_new_list_created.
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("is_new_list_created", false));
	}

	@Test
	public void afterANewListOnlyMyOwnListsAreShown() throws Exception {
		// Only a list owned by 2 is stored, so the screen starts out empty.
		TweechaPreference.setTwitterUserLists(context, 1, new ArrayList<TwitterUserList>(Arrays.asList(list("bobs", 2))));
		final AddToListActivity screen = start();
		screen.findViewById(R.id.createNewListButton).performClick();
		// Stands in for the form's result with a list owned by 1.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("user_list", list("runners", 1)));

		final ListView lists = (ListView) screen.findViewById(R.id.mainListView);
		// After the new list is added, the list owned by 2 is still hidden, so only "runners"
		// shows.
		assertEquals(1, lists.getCount());
		assertEquals("runners", ((TwitterUserList) lists.getItemAtPosition(0))._slug);
	}

	@Test
	public void aFailedAddKeepsTheScreen() throws Exception {
		// A list slug that makes the add fail, as the error dialog below shows.
		TweechaPreference.setTwitterUserLists(context, 1, Arrays.asList(list("gone", 1)));
		final AddToListActivity screen = start();
		((ListView) screen.findViewById(R.id.mainListView)).performItemClick(null, 0, 0);
		// Waits until the error dialog appears.
		EditListActivityTest.waitForAnError();

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(screen.isFinishing());
	}

	private AddToListActivity start() {
		return Robolectric.buildActivity(AddToListActivity.class,
				new Intent(context, AddToListActivity.class).putExtra("member_id", 3L)).setup().get();
	}

	/**
	 * Builds a list with _name equal to the slug plus " list", for example "friends" becomes
	 * "friends list".
	 */
	private static TwitterUserList list(String slug, long ownerId) {
		final TwitterUserList list = new TwitterUserList();
		list._slug = slug;
		list._name = slug + " list";
		list._ownerId = ownerId;
		return list;
	}
}
