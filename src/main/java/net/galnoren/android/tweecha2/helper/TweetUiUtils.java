package net.galnoren.android.tweecha2.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import net.galnoren.android.tweecha.core.util.TweechaPrimeUtils;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.util.AndroidUtils;

/**
 * Edition limits and screen state of the tweecha2 screens.
 */
public final class TweetUiUtils {
	private TweetUiUtils() {
	}

	/**
	 * How many accounts this edition holds.
	 */
	public static int getAccountLimit(Activity activity) {
		return TweechaPrimeUtils.getMaxAccount(activity);
	}

	/**
	 * How many accounts the top edition holds.
	 */
	public static int getMaxAccountCount(Activity activity) {
		int max = 0;
		for (TweechaPrimeUtils.TweechaAppMode mode : TweechaPrimeUtils.TweechaAppMode.values()) {
			max = Math.max(max, mode._maxAccount);
		}
		return max;
	}

	public static boolean isAtMaxLimit(Activity activity) {
		return getMaxAccountCount(activity) <= getAccountLimit(activity);
	}

	public static void showLimitDialog(Activity activity, int messageResId, Object[] formatArgs) {
		new AlertDialog.Builder(activity)
				.setMessage(activity.getString(messageResId, formatArgs))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Whether the screen shows the chosen colour theme.
	 */
	public static boolean isReady(Activity activity) {
		return AndroidUtils.isLightTheme(activity)
				== (Preferences.getThemeId(activity) == net.galnoren.android.tweecha.forjapan.R.style.AppTheme);
	}

	/**
	 * Appends suffix to the screen's title.
	 */
	public static void setTitleSuffix(Activity activity, String suffix) {
		activity.setTitle(String.valueOf(activity.getTitle()) + suffix);
	}

	/**
	 * Ads are hidden in the paid editions only.
	 */
	public static boolean shouldHideAds(Context context) {
		return TweechaPrimeUtils.getAppType(context)._isPrime;
	}

	public static void setTitle(Activity activity, String title) {
		activity.setTitle(title);
	}
}
