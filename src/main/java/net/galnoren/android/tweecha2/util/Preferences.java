package net.galnoren.android.tweecha2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.model.ThemeResources;
import net.galnoren.android.graphics.GetImageTask;
import net.galnoren.android.tweecha.core.util.TweechaPreference;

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
	 * The app tweets are sent with: this app, or the official Twitter app.
	 */
	public enum TweetAppType {
		tweecha, tweecha_app_twitter_app
	}

	public static TweetAppType getAppType(Context context) {
		final String value = get(context).getString("tweet_app", TweetAppType.tweecha.name());
		for (TweetAppType type : TweetAppType.values()) {
			if (type.name().equals(value)) {
				return type;
			}
		}
		return TweetAppType.tweecha;
	}

	/**
	 * The resources of the chosen colour theme.
	 */
	public static ThemeResources getTheme(Context context) {
		return new ThemeResources(getThemeId(context) == R.style.AppTheme);
	}

	/**
	 * Whether the detail screen closes after an action.
	 */
	public static boolean canFinish(Context context) {
		return get(context).getBoolean("close_detail_after_action", false);
	}

	/**
	 * Whether the detail screen shows its more button.
	 */
	public static boolean showMoreButton(Context context) {
		return get(context).getBoolean("show_menu_more_button", true);
	}

	/**
	 * Whether the number of fetched replies is told.
	 */
	public static boolean shouldNotifyReplies(Context context) {
		return get(context).getBoolean("show_reply_number", true);
	}

	/**
	 * Whether the detail screen fetches replies by itself.
	 */
	public static boolean shouldReloadReplies(Context context) {
		return get(context).getBoolean("get_replies_automatically", false);
	}

	/**
	 * Keys read by name (key = name()).
	 */
	public enum Key {
		/** boolean, true by default: the video player follows the sensor. */
		auto_rotate_video
	}

	/**
	 * The loading animation of images (the same setting as the core screens').
	 */
	public static GetImageTask.AnimationType getImageLoadSetting(Context context) {
		return TweechaPreference.getLoadingAnimationType(context);
	}
}
