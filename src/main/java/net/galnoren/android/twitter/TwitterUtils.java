package net.galnoren.android.twitter;

/**
 * Tweet text and name helpers.
 */
public final class TwitterUtils {
	private TwitterUtils() {
	}

	/**
	 * "@" + screenName.
	 */
	public static String getScreenNameWithMark(String screenName) {
		return "@" + screenName;
	}
}
