package net.galnoren.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Device and system helpers of the tweecha2 screens.
 */
public final class DeviceUtils {
	private DeviceUtils() {
	}

	/**
	 * Hands url to the browser (or whatever app takes it).
	 */
	public static void openUrl(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Whether the theme in force on context is a light one.
	 */
	public static boolean isLightTheme(Context context) {
		return AndroidUtils.isLightTheme(context);
	}
}
