package net.galnoren.android.model;

/**
 * Name formatting of the tweecha2 screens.
 */
public final class NameFormatter {
	private NameFormatter() {
	}

	/**
	 * "@" + screenName.
	 */
	public static String format(String screenName) {
		return "@" + screenName;
	}
}
