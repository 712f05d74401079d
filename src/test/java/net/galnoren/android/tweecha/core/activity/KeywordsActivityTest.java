/*
 * Tests KeywordsActivity, which shows one fragment page per category ("keywords", "hashtags") of
 * keywords stored in SQLite and returns the choice as a "keyword" extra. @Before seeds one keyword
 * and two hashtags for each test. start() builds the activity, adding a category extra when one is
 * given, and idles the looper so the pages are attached. The helpers find a page by its fragment's
 * section-key argument and tap rows with their built view.
 */
package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.LinkedHashMap;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.data.KeywordData;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeywordsActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void keywords() {
		final TweechaSQLiteOpenHelper helper = TweechaSQLiteOpenHelper.getInstance(context);
		// The seeding order is coffee, then #tea, then #cake.
		helper.insertOrReplaceKeyword(new KeywordData("keywords", "coffee"));
		helper.insertOrReplaceKeyword(new KeywordData("hashtags", "#tea"));
		helper.insertOrReplaceKeyword(new KeywordData("hashtags", "#cake"));
	}

	private KeywordsActivity start(String category) {
		final Intent intent = new Intent(context, KeywordsActivity.class);
		if (category != null) {
			intent.putExtra("category", category);
		}
		final KeywordsActivity activity = Robolectric.buildActivity(KeywordsActivity.class, intent).setup().get();
		// Idling lets the fragment transactions run, so the page views exist before the helpers
		// look for them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static View page(KeywordsActivity activity, String category) {
		return fragment(activity, category).getView();
	}

	private static Fragment fragment(KeywordsActivity activity, String category) {
		// A linear scan over the attached fragments; it throws an AssertionError naming the
		// category if none matches.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (category.equals(fragment.getArguments().getString(KeywordsActivity.KeywordFragment.ARG_SECTION_KEY))) {
				return fragment;
			}
		}
		throw new AssertionError(category);
	}

	private static ListView list(View page) {
		return (ListView) page.findViewById(R.id.keywordListView);
	}

	private static void tap(ListView list, int position) {
		// A view is built for the row because performItemClick passes it on to the click listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void aTapOnAHashtagReturnsIt() {
		final KeywordsActivity activity = start("hashtags");
		final ListView hashtags = list(page(activity, "hashtags"));
		assertEquals(2, hashtags.getCount());
		assertEquals(1, list(page(activity, "keywords")).getCount());
		// The search-now checkbox is hidden on the hashtags page.
		assertEquals(View.GONE, page(activity, "hashtags").findViewById(R.id.searchNowCheckBox).getVisibility());

		// Row 0 of the hashtags list is "#cake".
		tap(hashtags, 0);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// In single selection a tap returns its keyword at once with RESULT_OK.
		assertEquals("#cake", shadowOf(activity).getResultIntent().getStringExtra("keyword"));
	}

	@Test
	public void severalSelectedAndAddedAreJoinedOnOk() {
		final KeywordsActivity activity = start(null);
		final View keywords = page(activity, "keywords");
		// Turns on multiple selection, so the tap below selects the row instead of returning it.
		keywords.findViewById(R.id.multipleSelectionCheckBox).performClick();
		tap(list(keywords), 0);
		((EditText) keywords.findViewById(R.id.keywordEditText)).setText("milk");
		// Adding stores "milk" and keeps the screen open.
		keywords.findViewById(R.id.addButton).performClick();
		assertFalse(activity.isFinishing());
		keywords.findViewById(R.id.okButton).performClick();

		// The keywords are joined with a space: the added "milk" first, then the selected
		// "coffee".
		assertEquals("milk coffee", shadowOf(activity).getResultIntent().getStringExtra("keyword"));
		// The default here is true, so a false result shows the extra was set.
		assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("search_now", true));
		final LinkedHashMap<String, KeywordData> stored = new LinkedHashMap<String, KeywordData>();
		TweechaSQLiteOpenHelper.getInstance(context).selectKeyword(stored, false);
		// The stored order now starts with the newly added milk.
		assertEquals("[keywords:milk, hashtags:#cake, hashtags:#tea, keywords:coffee]", stored.keySet().toString());
	}

	@Test
	public void deleteAfterConfirmationAndOkWithNothingSelectedReturnsNothing() {
		final KeywordsActivity activity = start("hashtags");
		final Fragment hashtags = fragment(activity, "hashtags");
		hashtags.setUserVisibleHint(true);
		// Delete for row 0 of the hashtags page, which is "#cake", confirmed on the dialog that
		// follows.
		hashtags.onContextItemSelected(Stub.contextItem(KeywordsActivity.CONTEXT_ITEM_DELETE, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Only one hashtag is left.
		assertEquals(1, list(page(activity, "hashtags")).getCount());
		final LinkedHashMap<String, KeywordData> stored = new LinkedHashMap<String, KeywordData>();
		TweechaSQLiteOpenHelper.getInstance(context).selectKeyword(stored, true);
		assertFalse(stored.containsKey("hashtags:#cake"));

		page(activity, "hashtags").findViewById(R.id.okButton).performClick();
		assertTrue(activity.isFinishing());
		// OK with no selection cancels.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
