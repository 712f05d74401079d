package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import net.galnoren.android.tweecha.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchActivityTest {
	@Test
	public void excludingRetweetsAddsItsTerm() {
		final AdvancedSearchActivity activity = Robolectric.buildActivity(AdvancedSearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AdvancedSearchActivity.class).putExtra("keyword", "cats"))
				.setup().get();
		((Spinner) activity.findViewById(R.id.RetweetsSpinner)).setSelection(1);
		activity.findViewById(R.id.searchButton).performClick();

		assertEquals("cats exclude:retweets", shadowOf(activity).getResultIntent().getStringExtra("keyword"));
	}
}
