package net.galnoren.android.tweecha.core.util;

import android.app.Activity;

import net.galnoren.android.tweecha2.util.Preferences;

/**
 * The core screens' theme (the same preference as the tweecha2 screens').
 */
public final class TweechaCore {
	private TweechaCore() {
	}

	/**
	 * Call before super.onCreate.
	 */
	public static void setTheme(Activity activity) {
		activity.setTheme(Preferences.getThemeId(activity));
	}
}
