/*
 * Checks a checkable relative layout under Robolectric: the checked attribute read from the
 * layout, clicks that toggle it, a listener told only of real changes, the checked drawable state,
 * and the checked state kept across saving and restoring the view hierarchy. JUnit makes a fresh
 * instance for each test, so the heard list starts empty each time.
 */
package jp.mivoza.widget.compound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompoundRelativeLayoutTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Records each isChecked value the listener receives, in order.
	 */
	private final List<Boolean> heard = new ArrayList<>();

	@Test
	public void aClickTogglesItAndTellsTheListenerOnce() {
		final CompoundRelativeLayout view = new CompoundRelativeLayout(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.checked, "true").build());
		assertTrue("checked=\"true\" in the layout", view.isChecked());
		view.setOnCheckedChangeListener((v, isChecked) -> {
			assertTrue(v == view);
			heard.add(isChecked);
		});

		view.performClick();
		// The click has already made it false, so this call changes nothing and must not reach the
		// listener; heard ends as false, true.
		view.setChecked(false);
		view.performClick();

		assertEquals(Arrays.asList(false, true), heard);
		assertTrue(view.isChecked());
	}

	@Test
	public void theDrawableStateFollowsTheCheckedState() {
		final CompoundRelativeLayout view = new CompoundRelativeLayout(context);
		assertFalse(hasCheckedState(view));
		view.toggle();
		assertTrue(hasCheckedState(view));
		view.toggle();
		assertFalse(hasCheckedState(view));
	}

	@Test
	public void theCheckedStateSurvivesSavingAndRestoring() {
		final CompoundRelativeLayout view = new CompoundRelativeLayout(context);
		// Without an id the hierarchy save keeps nothing for this view; the same id on the
		// restored view finds the entry again.
		view.setId(7);
		view.setChecked(true);
		final SparseArray<Parcelable> container = new SparseArray<>();
		view.saveHierarchyState(container);

		// A round trip through a Parcel and CREATOR shows the saved state is written and read back
		// rather than handed over as the same object.
		final Parcel parcel = Parcel.obtain();
		container.get(7).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		container.put(7, CompoundRelativeLayout.SavedState.CREATOR.createFromParcel(parcel));
		parcel.recycle();

		final CompoundRelativeLayout restored = new CompoundRelativeLayout(context);
		restored.setId(7);
		restored.setOnCheckedChangeListener((v, isChecked) -> heard.add(isChecked));
		restored.restoreHierarchyState(container);
		assertTrue(restored.isChecked());
		// Restoring the checked state is one change from false, so the listener hears true exactly
		// once.
		assertEquals(Arrays.asList(true), heard);
	}

	private static boolean hasCheckedState(CompoundRelativeLayout view) {
		for (int state : view.getDrawableState()) {
			if (state == android.R.attr.state_checked) {
				return true;
			}
		}
		return false;
	}
}
