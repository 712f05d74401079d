package net.galnoren.android.tweecha2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed preferences of the tweecha2 compose screen (the same keys as Preferences and the core
 * TweechaPreference).
 */
public final class Settings {
	/**
	 * Which app sends the tweets: this app, or the official Twitter app.
	 */
	public enum TweetApp {
		this_app, tweecha_app_twitter_app
	}

	private Settings() {
	}

	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean isTwitlongerEnabled(Context context) {
		return get(context).getBoolean("twitlonger", false);
	}

	/**
	 * "left" or "right" (default).
	 */
	public static String getTweetButtonPosition(Context context) {
		return get(context).getString("tweet_button_position", "right");
	}

	/**
	 * Whether the reply preview opens by itself.
	 */
	public static boolean isInReplyToExpanded(Context context) {
		return get(context).getBoolean("display_original_in_reply", false);
	}

	/**
	 * The current account's screen name, "" when there is none.
	 */
	public static String getScreenName(Context context) {
		return Preferences.getCurrentAccountKey(context);
	}

	public static TweetApp getTweetApp(Context context) {
		final String name = get(context).getString("tweet_app", TweetApp.this_app.name());
		for (TweetApp app : TweetApp.values()) {
			if (app.name().equals(name)) {
				return app;
			}
		}
		return TweetApp.this_app;
	}
}
