package net.galnoren.android.tweecha.core.util;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.ViewUtils;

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
	 * The same for the buttons under root (a fragment's view). The fourth argument is taken for
	 * the caller's own use and changes nothing here.
	 */
	public static void setBackgroundAndTextColorByIds(Activity activity, boolean setBackground,
			boolean findOtherButtons, boolean unused, View root) {
		final int textColor = ContextCompat.getColor(activity, AndroidUtils.isLightTheme(activity)
				? android.R.color.primary_text_light : android.R.color.primary_text_dark);
		ViewUtils.setBackgroundAndTextColorByIds(android.R.drawable.btn_default, textColor, setBackground,
				findOtherButtons, root);
	}
}
