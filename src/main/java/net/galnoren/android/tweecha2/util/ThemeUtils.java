package net.galnoren.android.tweecha2.util;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.ViewUtils;

/**
 * Gives the buttons of a tweecha2 fragment view the background and text colour of its theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The buttons under root (when findOtherButtons) and the views of ids.
	 */
	public static void apply(Activity activity, boolean setBackground, boolean findOtherButtons, boolean unused,
			View root, int[] ids) {
		final int textColor = ContextCompat.getColor(activity, AndroidUtils.isLightTheme(activity)
				? android.R.color.primary_text_light : android.R.color.primary_text_dark);
		ViewUtils.setBackgroundAndTextColorByIds(android.R.drawable.btn_default, textColor, setBackground,
				findOtherButtons, root, ids);
	}
}
