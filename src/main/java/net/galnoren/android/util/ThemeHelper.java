package net.galnoren.android.util;

import android.app.Activity;

import net.galnoren.android.tweecha.core.util.TweechaUtils;

/**
 * Theme parts a tweecha2 screen sets after super.onCreate: the window background of the theme.
 */
public final class ThemeHelper {
	private ThemeHelper() {
	}

	public static void apply(Activity activity) {
		TweechaUtils.setBackground(activity);
	}
}
