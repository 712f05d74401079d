/*
 * Gives each given view the light or dark system background and, for text views only, the matching
 * primary text colour. The theme is checked once per call, null entries are skipped, and the two
 * flags choose which of the two changes apply.
 */
package net.galnoren.android.tweecha2.helper;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.galnoren.android.util.AndroidUtils;

/**
 * Theme colours on given views: the background, and the text of text views.
 */
public final class ViewStyler {
	private ViewStyler() {
	}

	public static void applyStyle(Activity activity, boolean background, boolean text, View[] views) {
		final boolean light = AndroidUtils.isLightTheme(activity);
		for (View view : views) {
			if (view == null) {
				continue;
			}
			if (background) {
				view.setBackgroundResource(light ? android.R.color.background_light : android.R.color.background_dark);
			}
			if (text && view instanceof TextView) {
				((TextView) view).setTextColor(activity.getResources().getColor(
						light ? android.R.color.primary_text_light : android.R.color.primary_text_dark));
			}
		}
	}
}
