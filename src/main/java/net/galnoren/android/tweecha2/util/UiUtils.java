package net.galnoren.android.tweecha2.util;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

/**
 * Action-bar title and subtitle of the tweecha2 screens, and the language of the device.
 */
public final class UiUtils {
	private UiUtils() {
	}

	/**
	 * The device language code, e.g. "ja" or "en".
	 */
	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
	}

	/**
	 * The device locale as a BCP 47 tag, e.g. "ja-JP", for speech input.
	 */
	public static String getSpeechLanguage(Context context) {
		final Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		return locale.toLanguageTag();
	}

	public static void setTitleText(Activity activity, String title) {
		activity.setTitle(title);
	}

	public static String getTitleText(Activity activity) {
		final CharSequence title = activity.getTitle();
		return title == null ? "" : title.toString();
	}

	public static void setSubtitleText(Activity activity, String subtitle) {
		if (activity instanceof AppCompatActivity) {
			final ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
			if (bar != null) {
				bar.setSubtitle(subtitle);
			}
		}
	}
}
