/*
 * Checks that both advanced search screens, the tweecha2 one and the core one, turn the keyword
 * and the chosen options into one query string. The query is returned under the keyword extra, and
 * cancel returns nothing. Each test opens a screen with a keyword extra, sets spinners and check
 * boxes, clicks a button, and reads the result from the shadow activity.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.galnoren.android.tweecha.forjapan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Advanced search of both versions: the query built from the choices.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchActivityTest {
	@Test
	public void theKeywordAndTheChoicesBuildTheQuery() {
		// The keyword extra prefills the keyword field.
		final Activity activity = open(AdvancedSearchActivity.class, "cats");
		assertEquals("cats", ((EditText) activity.findViewById(R.id.keywordEditText)).getText().toString());

		((Spinner) activity.findViewById(R.id.WirittenInSpinner)).setSelection(1);
		((CheckBox) activity.findViewById(R.id.ContainingImagesCheckBox)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.NegativeCheckBox)).setChecked(true);
		// Language index 1 adds lang:ja, and the untouched retweets spinner still contributes
		// include:retweets. The checked boxes add filter:images and :(, in the order shown in the
		// expected string.
		activity.findViewById(R.id.searchButton).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("cats lang:ja include:retweets filter:images :(",
				shadowOf(activity).getResultIntent().getStringExtra("keyword"));
	}

	@Test
	public void coreBuildsTheSameQueryAndLeavesOutWhatIsNotChosen() {
		// The core screen is opened with an empty keyword.
		final Activity activity = open(net.galnoren.android.tweecha.core.activity.AdvancedSearchActivity.class, "");
		((Spinner) activity.findViewById(R.id.RetweetsSpinner)).setSelection(1);
		((CheckBox) activity.findViewById(R.id.ContainingLinksCheckBox)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.QuestionCheckBox)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.PositiveCheckBox)).setChecked(true);
		// Retweets index 1 gives exclude:retweets. With no keyword and no language, the query
		// starts with it and has no leading space.
		activity.findViewById(R.id.searchButton).performClick();

		assertEquals("no keyword, any language, retweets excluded", "exclude:retweets filter:links ? :)",
				shadowOf(activity).getResultIntent().getStringExtra("keyword"));
	}

	@Test
	public void cancelReturnsNothing() {
		final Activity activity = open(net.galnoren.android.tweecha.core.activity.AdvancedSearchActivity.class, "dogs");
		// Cancel finishes the screen with RESULT_CANCELED and no result intent.
		activity.findViewById(R.id.cancelButton).performClick();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(shadowOf(activity).getResultIntent());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Opens the given screen class with the keyword extra and a fully set-up lifecycle.
	 */
	private static Activity open(Class<? extends Activity> screen, String keyword) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("keyword", keyword);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
