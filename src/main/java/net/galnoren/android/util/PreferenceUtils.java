/*
 * Reads and writes string and boolean settings in the app's default SharedPreferences.
 */
package net.galnoren.android.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Access to the default SharedPreferences, the one preference file of both versions.
 */
public final class PreferenceUtils {
	private PreferenceUtils() {
	}

	public static String getString(Context context, String key, String defaultValue) {
		// Returns defaultValue when key is missing.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void putString(Context context, String key, String value) {
		// apply updates memory at once and writes to disk in the background, so a read right after
		// already sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}
}
