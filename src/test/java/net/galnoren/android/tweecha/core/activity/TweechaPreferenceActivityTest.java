/*
 * Robolectric tests for the preference screen: its summaries, the intents its entries start, the
 * limits of the free edition, and the result it returns on back. On back the screen reports
 * "need_reboot", "reset_notify" and "enable_pro_settings" extras, and it may restart the
 * notification services. The helper click() calls an entry's click listener directly and returns
 * the next started activity, and back() sends a back key press and returns the result intent. One
 * test checks that the checkboxes agree with the values read by two sets of preference accessors.
 */
package net.galnoren.android.tweecha.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;

import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha2.service.TweechaService;
import net.galnoren.android.tweecha2.service.TweechaStreamingNotificationService;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.tweecha2.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TweechaPreferenceActivityTest {
	@SuppressWarnings("deprecation")
	@Test
	public void entriesShowTheAppAndLeadOut() {
		final TweechaPreferenceActivity activity = open();
		// The app name and version appear as the summaries of these two entries.
		assertEquals("tweecha4jp", activity.findPreference("application_name").getSummary());
		assertEquals("1.0", activity.findPreference("version_name").getSummary());

		// Each entry leads out through the intent it starts: a store page, a website, a mailto
		// address, the mute settings screen, and a store search for themes.
		assertEquals("market://details?id=net.galnoren.android.tweecha.forjapan", click(activity, "application_name").getDataString());
		assertEquals("http://developer.example", click(activity, "developer").getDataString());
		final Intent mail = click(activity, "e_mail");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@developer.example", mail.getDataString());
		assertEquals(MuteSettingsActivity.class.getName(), click(activity, "mute_definitions").getComponent().getClassName());
		assertTrue(click(activity, "select_theme").getDataString().startsWith("market://search?q="));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theFreeEditionOffersNoPurchase() {
		final TweechaPreferenceActivity activity = open();
		// In this edition the donate-more entry is disabled and the 500 JPY entry has no click
		// listener.
		assertFalse(activity.findPreference("i_want_to_donate_more").isEnabled());
		assertNull(activity.findPreference("donate_500_jpy").getOnPreferenceClickListener());

		// The intent returned here is ignored; this entry is checked only through the dialog
		// message it shows.
		click(activity, "tweecha_prime_plus_donation");
		assertEquals(activity.getString(R.string.info_tweecha_prime_plus_donation),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("the Prime edition's store page", "market://details?id=net.galnoren.android.tweecha.prime.forjapan",
				click(activity, "tweecha_prime_donation").getDataString());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void backReportsWhatChangedAndRestartsNotifications() {
		TweechaPreferenceActivity activity = open();
		// Services started earlier are cleared, so the next two started services are the ones
		// triggered by back.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		((CheckBoxPreference) activity.findPreference("notification")).setChecked(true);
		((ListPreference) activity.findPreference("color_theme")).setValue("dark");
		// Turning notifications on and switching the theme both change the result. need_reboot and
		// reset_notify become true, and the streaming service starts before TweechaService.
		Intent result = back(activity);
		assertTrue(result.getBooleanExtra("need_reboot", false));
		assertTrue(result.getBooleanExtra("reset_notify", false));
		assertEquals(TweechaStreamingNotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(TweechaService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertFalse(result.getBooleanExtra("enable_pro_settings", true));

		// The theme saved on the first visit appears as "Dark" when the screen is opened again.
		activity = open();
		assertEquals("Dark", activity.findPreference("color_theme").getSummary());
		((CheckBoxPreference) activity.findPreference("enable_pro_settings")).setChecked(true);
		((ListPreference) activity.findPreference("notification_interval")).setValue("30");
		((ListPreference) activity.findPreference("notification_interval")).setValue("15");
		result = back(activity);
		// Changing the interval to 30 and then back to 15 ends on its opening value, so no reset
		// is reported. Only the pro switch comes back true.
		assertFalse(result.getBooleanExtra("need_reboot", true));
		assertFalse("the interval is back at its opening value", result.getBooleanExtra("reset_notify", true));
		assertTrue(result.getBooleanExtra("enable_pro_settings", false));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theBoxesShowTheDefaultsBothVersionsRead() {
		final Context c = RuntimeEnvironment.getApplication();
		// Two accessors are read for each checkbox, and they are read before the screen is opened.
		final boolean[] read = { TweechaPreference.showsMenuMoreButtonOnDetailScreen(c), Preferences.showMoreButton(c),
				TweechaPreference.isShowingTheReplyNumberEnabled(c), Preferences.shouldNotifyReplies(c),
				TweechaPreference.displaysOriginalInReply(c), Settings.isInReplyToExpanded(c) };
		final TweechaPreferenceActivity activity = open();
		final String[] keys = { "show_menu_more_button", "show_reply_number", "display_original_in_reply" };
		for (int i = 0; i < read.length; i++) {
			// Index i is checked against key i / 2: i = 0 and 1 go to "show_menu_more_button", 2
			// and 3 to "show_reply_number", 4 and 5 to "display_original_in_reply".
			assertEquals(keys[i / 2], ((CheckBoxPreference) activity.findPreference(keys[i / 2])).isChecked(), read[i]);
		}
	}

	private static TweechaPreferenceActivity open() {
		return Robolectric.buildActivity(TweechaPreferenceActivity.class).setup().get();
	}

	@SuppressWarnings("deprecation")
	private static Intent click(TweechaPreferenceActivity activity, String key) {
		final Preference preference = activity.findPreference(key);
		assertTrue(key, preference.getOnPreferenceClickListener().onPreferenceClick(preference));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Pending main-looper work runs first. Only an ACTION_DOWN back event is sent, and the screen
	 * must finish with RESULT_OK for the result intent to be returned.
	 */
	private static Intent back(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}
}
