/*
 * Tests the drafts screen, which shows drafts and templates on two pager pages. Before each test
 * the stub server starts, an account signs in, and the shared DataStore is kept. Each test saves
 * DraftData through DataStore and opens the activity. It finds the visible page's list by matching
 * each fragment's section_key against the pager position, then checks results through the returned
 * intent and by reloading drafts from the store.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.model.DraftData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DraftActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private DataStore store;

	@Before
	public void signIn() throws Exception {
		Stub.server();
		Stub.signInTweecha2(context);
		store = DataStore.getInstance(context);
	}

	/**
	 * Saves a draft with no fifth value and fails the test at once if the store refuses it.
	 */
	private DraftData save(String category, String text, long inReplyTo, String name) {
		final DraftData draft = new DraftData(category, text, inReplyTo, name, null);
		assertTrue(store.saveDraft(context, draft));
		return draft;
	}

	/**
	 * The template section counts as pager position 1 and every other section as 0. Fragments
	 * without a view are skipped, and an AssertionError is thrown if none matches the current
	 * page.
	 */
	private static ListView shownList(DraftActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		final int page = ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getView() != null && page == (f.getArguments().getString("section_key").equals("template") ? 1 : 0)) {
				return (ListView) f.getView().findViewById(R.id.draftListView);
			}
		}
		throw new AssertionError("no page " + page);
	}

	@Test
	public void templatePageListsTemplatesAndATapReturnsTheTemplate() {
		// Each key starts with its category, for example draft_ or template_.
		final DraftData draft = save("draft", "a draft", 0, null);
		final DraftData older = save("template", "older template", 0, null);
		final DraftData template = save("template", "thanks @bob", 42, "bob");
		assertTrue(draft.getKey().startsWith("draft_"));
		assertTrue(template.getKey().startsWith("template_"));

		// The draftType extra "template" opens the template page.
		final DraftActivity activity = Robolectric.buildActivity(DraftActivity.class,
				new Intent(context, DraftActivity.class).putExtra("draftType", "template")).setup().get();
		final ListView list = shownList(activity);

		// Only the two templates are listed, with the one saved last at row 0.
		assertEquals(2, list.getCount());
		assertEquals(template.getKey(), ((DraftData) list.getItemAtPosition(0)).getKey());
		assertEquals("thanks @bob", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.messageTextView)).getText().toString());

		// Tapping row 1, the older template, finishes the screen with its key, category and text.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals(older.getKey(), result.getStringExtra("draftKey"));
		assertEquals("template", result.getStringExtra("category"));
		assertEquals("older template", result.getStringExtra("text"));
		// the use is recorded: the template comes first now
		final Map<String, DraftData> all = new LinkedHashMap<String, DraftData>();
		store.loadDrafts(all);
		assertEquals(older.getKey(), all.keySet().iterator().next());
	}

	@Test
	public void longPressDeleteAsksFirstAndDeletesOnYes() {
		final DraftData draft = save("draft", "to delete", 7, "carol");
		// Without extras the screen opens on the draft page, which lists the single saved draft.
		final DraftActivity activity = Robolectric.buildActivity(DraftActivity.class).setup().get();
		final ListView list = shownList(activity);
		assertEquals(1, list.getCount());
		// The draft page's fragment is found by its section_key, so the context menu choice can be
		// sent to it directly.
		Fragment page = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f != null && "draft".equals(f.getArguments().getString("section_key"))) {
				page = f;
			}
		}

		// Choosing delete opens a confirmation dialog, and the negative button keeps the draft.
		page.onContextItemSelected(Stub.contextItem(1, 0));
		final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Map<String, DraftData> all = new LinkedHashMap<String, DraftData>();
		store.loadDrafts(all);
		assertTrue(all.containsKey(draft.getKey()));

		// Choosing delete again and confirming with the positive button removes the draft.
		page.onContextItemSelected(Stub.contextItem(1, 0));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		all.clear();
		store.loadDrafts(all);
		assertFalse(all.containsKey(draft.getKey()));
		// The list taken earlier is now empty, so the page refreshes its existing adapter instead
		// of building a new list.
		assertEquals(0, list.getCount());
	}
}
