/*
 * The mute settings pager is driven through a few helpers. page() moves the pager to a kind and
 * finds the fragment whose section_key matches. add() types a value and taps the add button. list,
 * rowText and rowChecked read rows by rendering them through the adapter. Assertions then look
 * past the screen into DataStore, TweechaSQLiteOpenHelper and the core activity's items, to
 * confirm each change reached the shared table.
 */
package net.galnoren.android.tweecha2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.data.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Mute settings of both versions, on the one mutes table.
 */
@RunWith(RobolectricTestRunner.class)
public class MuteSettingsActivityTest {
	@Before
	public void signIn() throws Exception {
		// A stub server is started for sign-in, and its handle is not needed here.
		Stub.server();
		Stub.signInTweecha2(RuntimeEnvironment.getApplication());
	}

	@Test
	public void addToggleAndDeleteOnFourPages() {
		final MuteSettingsActivity activity = Robolectric.buildActivity(MuteSettingsActivity.class).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Four pages, opening on index 1, which is "user" in the order page() uses.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		final Fragment page = page(activity, "user");

		add(page, "bob");
		// A successful add empties the input field and adds the rule enabled.
		assertEquals("", ((EditText) page.getView().findViewById(R.id.muteEditText)).getText().toString());
		assertEquals("bob", rowText(page, 0));
		assertTrue(rowChecked(page, 0));

		list(page).performItemClick(null, 0, 0);
		assertFalse(rowChecked(page, 0));
		// Tapping a row toggles its rule. The stored key is "<kind>:<value>", so bob on the user
		// page is "user:bob".
		assertFalse(DataStore.getInstance(activity).getMutes().get("user:bob").isEnabled());

		// The delete takes the context item, then the dialog's positive button, then a looper idle
		// to run the click, after which both the list and the table are empty.
		page.onContextItemSelected(Stub.contextItem(1, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list(page).getCount());
		assertTrue(TweechaSQLiteOpenHelper.getInstance(activity).getMute().isEmpty());
	}

	@Test
	public void emptyOrRepeatedValuesAreNotAdded() {
		final MuteSettingsActivity activity = Robolectric.buildActivity(MuteSettingsActivity.class).setup().get();
		final Fragment page = page(activity, "user");
		// Trace: "" is ignored, "bob" is added, the tap disables it, and a second "bob" is
		// refused. That leaves one row, still unchecked, with "bob" left in the field.
		add(page, "");
		add(page, "bob");
		list(page).performItemClick(null, 0, 0);
		add(page, "bob");

		assertEquals(1, list(page).getCount());
		assertEquals("the repeated value stays in the field", "bob",
				((EditText) page.getView().findViewById(R.id.muteEditText)).getText().toString());
		assertFalse("the rule kept its state", rowChecked(page, 0));
	}

	@Test
	public void bothVersionsShowTheSameRulesEachOnItsOwnPage() {
		// Rules written through the core activity must show up in the newer activity, each on the
		// page of its kind.
		final net.galnoren.android.tweecha.core.activity.MuteSettingsActivity core = Robolectric
				.buildActivity(net.galnoren.android.tweecha.core.activity.MuteSettingsActivity.class).setup().get();
		add(page(core, "text"), "apple");
		add(page(core, "user"), "carol");

		final MuteSettingsActivity activity = Robolectric.buildActivity(MuteSettingsActivity.class).setup().get();
		final Fragment text = page(activity, "text");
		assertEquals(1, list(text).getCount());
		assertEquals("apple", rowText(text, 0));
		// The "app" page stays empty, so a rule appears only under the kind it was saved with.
		assertEquals("a text rule is not an app rule", 0, list(page(activity, "app")).getCount());

		// Toggling in the newer screen is visible through the core activity's items, because both
		// read the same table.
		list(text).performItemClick(null, 0, 0);
		assertFalse(((net.galnoren.android.tweecha.core.activity.MuteSettingsActivity) core).getItems()
				.get("text:apple").isEnabled());
	}

	/**
	 * Finds a page fragment by kind. An unknown kind leaves the pager where it is, and unless a
	 * fragment with that key already exists the method throws AssertionError.
	 */
	private static Fragment page(FragmentActivity activity, String kind) {
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The order must match the pager's page order, because each index here is passed to
		// setCurrentItem.
		final String[] kinds = { "retwees", "user", "app", "text" };
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i].equals(kind)) {
				pager.setCurrentItem(i);
			}
		}
		// The pager creates fragments for the new current item only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Null entries in the fragment list are skipped before the arguments are read.
			if (fragment != null && kind.equals(fragment.getArguments().getString("section_key"))) {
				return fragment;
			}
		}
		throw new AssertionError("no page " + kind);
	}

	private static void add(Fragment page, String value) {
		((EditText) page.getView().findViewById(R.id.muteEditText)).setText(value);
		page.getView().findViewById(R.id.addButton).performClick();
	}

	private static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.muteSettingListView);
	}

	private static String rowText(Fragment page, int position) {
		// Renders a fresh row for the position (convertView null) rather than reading an on-screen
		// child, so rows that are not laid out can still be checked.
		return ((TextView) list(page).getAdapter().getView(position, null, list(page))
				.findViewById(R.id.muteSettingTextView)).getText().toString();
	}

	private static boolean rowChecked(Fragment page, int position) {
		return ((CheckBox) list(page).getAdapter().getView(position, null, list(page))
				.findViewById(R.id.enableCheckBox)).isChecked();
	}
}
