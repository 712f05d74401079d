package net.galnoren.android.tweecha.core.util;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.ViewUtils;
import android.view.View;

/**
 * Gives the buttons of a core screen the background and text colour of its theme.
 */
public final class TweechaColorUtils {
	private TweechaColorUtils() {
	}

	public static void setBackgroundAndTextColorByIds(Activity activity, boolean setBackground,
			boolean findOtherButtons, Activity owner) {
		final int textColor = ContextCompat.getColor(activity, AndroidUtils.isLightTheme(activity)
				? android.R.color.primary_text_light : android.R.color.primary_text_dark);
		ViewUtils.setBackgroundAndTextColorByIds(android.R.drawable.btn_default, textColor, setBackground,
				findOtherButtons, ViewUtils.getRootView(activity));
	}

	/**
	 * The theme's clickable background (when setBackground is set) and, when setTextColor is set,
	 * its text colour on views and the texts inside them.
	 */
	public static void setBackgroundAndTextColor(Activity activity, boolean setBackground, boolean setTextColor,
			View... views) {
		if (setTextColor) {
			final int textColor = ContextCompat.getColor(activity, AndroidUtils.isLightTheme(activity)
					? android.R.color.primary_text_light : android.R.color.primary_text_dark);
			ViewUtils.setBackgroundAndTextColor(android.R.drawable.list_selector_background, textColor, setBackground,
					views);
		} else if (setBackground) {
			for (View view : views) {
				if (view != null) {
					view.setBackgroundResource(android.R.drawable.list_selector_background);
				}
			}
		}
	}
}
