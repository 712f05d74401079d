/*
 * Robolectric tests of the list-members screen against a stub Twitter server, which each test
 * signs in to before start() opens list 20. Every test first waits for the adapter, because the
 * rows load asynchronously. It then drives item taps, the context menu and the confirmation
 * dialog, and checks the rows, the started intents and the server's list state. seedWithMembers
 * rewrites the bundled JSON seed so the paging test has more members than fit on one page.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;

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
public class ListMemberActivityTest {
	/**
	 * The Robolectric application, used to build intents and to read string resources.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept per test so a test can reset the seed or read the server's state after the screen acts.
	 */
	private TwitterStubServer server;

	@Before
	public void signIn() throws Exception {
		server = Stub.server();
		Stub.signInTweecha2(context);
	}

	@Test
	public void showsTheMembersPageByPage() throws Exception {
		// The bundled list has 2 members, as loaded() asserts, so 21 more gives 23 in all. The
		// first page then shows 20 rows plus a read-more row.
		server.reset(seedWithMembers(getClass(), 21));
		final ListMemberActivity screen = start();
		// The title joins the list_name extra and the members label with a slash.
		assertEquals("Friends/" + context.getString(R.string.label_list_members), screen.getTitle().toString());
		final ListView list = (ListView) screen.findViewById(R.id.mainListView);
		// The adapter is set only after the background load, so reading counts before this would
		// see no rows.
		Stub.idleUntil(() -> list.getAdapter() != null);
		assertEquals("20 members and the read-more row", 21, list.getCount());
		// Rows are String keys, and the extra row at position 20 is recognised by its "read_more"
		// key.
		assertTrue(((String) list.getItemAtPosition(20)).contains("read_more"));

		final View readMore = list.getAdapter().getView(20, null, list);
		// The row is tapped twice before waiting. The final count of 23 shows that the second tap
		// neither reloads the page nor duplicates rows.
		list.performItemClick(readMore, 20, 20);
		list.performItemClick(readMore, 20, 20);
		// Waits until the count leaves 21, which happens once the second page is merged.
		Stub.idleUntil(() -> list.getCount() != 21);

		// 2 + 21 = 23 members. No read-more row follows, because nothing is left to load.
		assertEquals(23, list.getCount());
		for (int i = 0; i < list.getCount(); i++) {
			assertFalse(((String) list.getItemAtPosition(i)).contains("read_more"));
		}
	}

	@Test
	public void theOwnerRemovesAMember() throws Exception {
		final ListMemberActivity screen = start();
		final ListView list = loaded(screen);
		final String key = (String) list.getItemAtPosition(0);

		// Builds the context menu the list offers. The owner gets the remove label as its first
		// item.
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.createContextMenu(menu);
		assertEquals(context.getString(R.string.label_remove), menu.getItem(0).getTitle().toString());
		screen.onContextItemSelected(Stub.contextItem(1, 0));
		// Selecting the item opens a confirmation dialog, and its positive button starts the
		// removal.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's click handler runs on the main looper, and the removal then completes in
		// the background, leaving 2 - 1 = 1 row.
		shadowOf(Looper.getMainLooper()).idle();
		Stub.idleUntil(() -> list.getCount() == 1);

		assertEquals(context.getString(R.string.info_removed), ShadowToast.getTextOfLatestToast());
		// The removed user's id must no longer be in list 20 as the server now holds it.
		assertFalse(AddToListActivityTest.members(server, 20).contains(Long.valueOf(key.substring(key.lastIndexOf(':') + 1))));
	}

	@Test
	public void othersSeeMembersByNameGetNoRemoveAndOpenAMemberButNotThemselves() throws Exception {
		// Still signed in as the owner, this sets twitter4j's isPublicList argument to true for
		// list 20, then switches the session to bob (id 2).
		TwitterClientProvider.getSession(context).getTwitter().updateUserList(20, null, true, null);
		Stub.signInTweecha2(context, "bob", 2, "2-seedtoken", "seedsecret2");
		final ListMemberActivity screen = start();
		final ListView list = loaded(screen);

		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.createContextMenu(menu);
		// A user who does not own the list gets an empty context menu, so there is no remove item.
		assertEquals(0, menu.size());

		// Keys carry the signed-in account as a prefix, so while bob is signed in every key starts
		// with "bob:".
		final int bob = Stub.position(list.getAdapter(), "bob:user:2");
		list.performItemClick(null, bob, bob);
		// Tapping the row of the signed-in user starts no activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
		final int carol = Stub.position(list.getAdapter(), "bob:user:3");
		final View row = list.getAdapter().getView(carol, null, list);
		assertEquals("Carol", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
		assertEquals("@carol", ((TextView) row.findViewById(R.id.screenNameTextView)).getText().toString());
		list.performItemClick(null, carol, carol);
		// Tapping another member opens SubActivity on that user's tweets, with screen_name and
		// item_name "sys:tweets".
		final Intent user = shadowOf(screen).getNextStartedActivity();
		assertEquals(SubActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("carol", user.getStringExtra("screen_name"));
		assertEquals("sys:tweets", user.getStringExtra("item_name"));
	}

	/**
	 * setup() takes the activity through create, start and resume. The extras name owner 1, list
	 * 20 and the title text "Friends".
	 */
	private ListMemberActivity start() {
		return Robolectric.buildActivity(ListMemberActivity.class, new Intent(context, ListMemberActivity.class)
				.putExtra("list_owner_id", 1L).putExtra("list_id", 20L).putExtra("list_name", "Friends")).setup().get();
	}

	/**
	 * Asserts the plain seed's 2 members, so callers must not have reset the server with a larger
	 * seed.
	 */
	private static ListView loaded(ListMemberActivity screen) throws InterruptedException {
		final ListView list = (ListView) screen.findViewById(R.id.mainListView);
		Stub.idleUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getCount());
		return list;
	}

	/**
	 * The bundled seed with n more users ("member1"…), all added to alice's list 20.
	 */
	public static String seedWithMembers(Class<?> test, int n) throws Exception {
		final JSONObject seed;
		// The seed is read through the given class's loader. If the resource is absent,
		// getResourceAsStream returns null and readAllBytes throws a NullPointerException.
		try (InputStream in = test.getClassLoader().getResourceAsStream("stubs/twitter/seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		final JSONObject list = seed.getJSONArray("lists").getJSONObject(0);
		// Each extra user gets id 100 + i. For n = 21 the ids run 101…121, and the list refers to
		// each user by screen name.
		for (int i = 1; i <= n; i++) {
			seed.getJSONArray("users").put(new JSONObject().put("id", 100 + i).put("screen_name", "member" + i)
					.put("name", "Member " + i).put("created_at", "2019-01-01T00:00:00Z"));
			list.getJSONArray("members").put("member" + i);
		}
		// The serialized seed is what server.reset takes.
		return seed.toString();
	}
}
