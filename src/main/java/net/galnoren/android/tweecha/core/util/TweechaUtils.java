package net.galnoren.android.tweecha.core.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;

/**
 * Helpers of the core screens.
 */
public final class TweechaUtils {
	private TweechaUtils() {
	}

	/**
	 * The window background of the theme in force.
	 */
	public static void setBackground(Activity activity) {
		activity.getWindow().setBackgroundDrawableResource(AndroidUtils.isLightTheme(activity)
				? android.R.color.background_light : android.R.color.background_dark);
	}

	/**
	 * The consumer key of this package's edition (both versions use it).
	 */
	public static String getConsumerKey(Context context) {
		return TweechaPrimeUtils.TweechaClientType.get(context)._consumerKey;
	}

	public static String getConsumerSecret(Context context) {
		return TweechaPrimeUtils.TweechaClientType.get(context)._consumerSecret;
	}

	public static void showError(Context context, Throwable e, String message) {
		DialogUtils.showError(context, e, message);
	}

	public static Drawable getIcon(Context context, int resId) {
		return ContextCompat.getDrawable(context, resId);
	}
}
