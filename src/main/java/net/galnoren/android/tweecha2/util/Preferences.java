package net.galnoren.android.tweecha2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.galnoren.android.graphics.GetImageTask;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.forjapan.R;

/**
 * Typed preferences of the tweecha2 screens, in the one preference file of both versions.
 * The current account: key (its screen name) and user id.
 */
public final class Preferences {
	private static final String KEY_SCREEN_NAME = "screen_name";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_COLOR_THEME = "color_theme";

	private Preferences() {
	}

	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * "" when there is no current account.
	 */
	public static String getCurrentAccountKey(Context context) {
		return get(context).getString(KEY_SCREEN_NAME, "");
	}

	/**
	 * null clears it.
	 */
	public static void setCurrentAccountKey(Context context, String key) {
		if (key == null) {
			get(context).edit().remove(KEY_SCREEN_NAME).apply();
		} else {
			get(context).edit().putString(KEY_SCREEN_NAME, key).apply();
		}
	}

	public static void setCurrentUserId(Context context, long userId) {
		get(context).edit().putLong(KEY_USER_ID, userId).apply();
	}

	/**
	 * The style of the chosen colour theme: dark, or light by default.
	 */
	public static int getThemeId(Context context) {
		return "dark".equals(get(context).getString(KEY_COLOR_THEME, null)) ? R.style.AppTheme_Dark : R.style.AppTheme;
	}

	/**
	 * The loading animation of images (the same setting as the core screens').
	 */
	public static GetImageTask.AnimationType getImageLoadSetting(Context context) {
		return TweechaPreference.getLoadingAnimationType(context);
	}
}
