package net.galnoren.android.tweecha.core.util;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;

import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.ViewUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Gives the buttons of a core screen the background and text colour of its theme.
 */
public final class TweechaColorUtils {
	private TweechaColorUtils() {
	}

	public static void setBackgroundAndTextColorByIds(Activity activity, boolean setBackground,
			boolean findOtherButtons, Activity owner) {
		setBackgroundAndTextColorByIds(activity, setBackground, findOtherButtons, false, ViewUtils.getRootView(activity));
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

	/**
	 * The same for the buttons under root (a fragment's view).
	 */
	public static void setBackgroundAndTextColorByIds(Activity activity, boolean setBackground,
			boolean findOtherButtons, boolean unused, View root) {
		final ColorStateList textColors = ContextCompat.getColorStateList(activity, AndroidUtils.isLightTheme(activity)
				? android.R.color.primary_text_light : android.R.color.primary_text_dark);
		ViewUtils.setBackgroundAndTextColorByIds(android.R.drawable.btn_default, textColors.getDefaultColor(), setBackground,
				findOtherButtons, root);
		// the theme's text colours keep their disabled state, so a disabled button looks disabled
		for (View button : ViewUtils.getButtons(root)) {
			if (findOtherButtons && button instanceof TextView) {
				((TextView) button).setTextColor(textColors);
			}
		}
	}
}
