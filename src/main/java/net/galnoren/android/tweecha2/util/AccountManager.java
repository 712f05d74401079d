package net.galnoren.android.tweecha2.util;

import android.app.Activity;
import android.content.Context;

import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.tweecha2.helper.TweetUiUtils;
import net.galnoren.android.util.DialogUtils;

/**
 * Setup of the tweecha2 screens (theme, layout, title), their errors and the consumer of this
 * edition.
 */
public final class AccountManager {
	private AccountManager() {
	}

	/**
	 * Call before super.onCreate.
	 */
	public static void applyTheme(Activity activity) {
		activity.setTheme(Preferences.getThemeId(activity));
	}

	/**
	 * On resume: a screen whose theme is no longer the chosen one is created again.
	 */
	public static void checkInitialized(Activity activity) {
		if (!TweetUiUtils.isReady(activity)) {
			refresh(activity);
		}
	}

	public static void refresh(Activity activity) {
		activity.recreate();
	}

	public static void setupActivity(Activity activity, int layoutResId, int titleResId) {
		activity.setContentView(layoutResId);
		activity.setTitle(titleResId);
	}

	public static void setUpLayout(Activity activity, int layoutResId, int titleResId) {
		setupActivity(activity, layoutResId, titleResId);
	}

	public static void handleError(Context context, Throwable e, String message) {
		DialogUtils.showError(context, e, message);
	}

	public static String getConsumerKey(Context context) {
		return TweechaUtils.getConsumerKey(context);
	}

	public static String getConsumerSecret(Context context) {
		return TweechaUtils.getConsumerSecret(context);
	}

	/**
	 * Call before super.onCreate (same as applyTheme).
	 */
	public static void prepare(Activity activity) {
		applyTheme(activity);
	}

	/**
	 * On resume (same as checkInitialized).
	 */
	public static void handleResume(Activity activity) {
		checkInitialized(activity);
	}

	public static void applyOnResume(Activity activity) {
		checkInitialized(activity);
	}

	public static void setupLayout(Activity activity, int layoutResId, int titleResId) {
		setupActivity(activity, layoutResId, titleResId);
	}

	public static void setContentView(Activity activity, int layoutResId, int titleResId) {
		setupActivity(activity, layoutResId, titleResId);
	}

	public static void showError(Context context, Exception e, String message) {
		DialogUtils.showError(context, e, message);
	}
}
