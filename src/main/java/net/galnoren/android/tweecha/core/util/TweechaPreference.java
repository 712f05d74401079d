package net.galnoren.android.tweecha.core.util;

import android.content.Context;
import android.preference.PreferenceManager;

import net.galnoren.android.tweecha2.util.Preferences;

/**
 * Typed preferences of the core screens; the current account is the same one as the tweecha2
 * screens'.
 */
public final class TweechaPreference {
	private TweechaPreference() {
	}

	public static boolean isGpuRenderingForced(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_accelaration", false);
	}

	/**
	 * The current account's screen name, "" when there is none.
	 */
	public static String getScreenName(Context context) {
		return Preferences.getCurrentAccountKey(context);
	}

	/**
	 * null clears it.
	 */
	public static void setScreenName(Context context, String screenName) {
		Preferences.setCurrentAccountKey(context, screenName);
	}

	public static void setUserId(Context context, long userId) {
		Preferences.setCurrentUserId(context, userId);
	}

	/**
	 * Whether a picked keyword is searched at once (the keyword screen's "search now" box).
	 */
	public static boolean searchesKeywordNow(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("search_keyword_now", false);
	}
}
