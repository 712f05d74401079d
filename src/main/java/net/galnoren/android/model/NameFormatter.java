package net.galnoren.android.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names and ids read from the addressees of an item.
 */
public final class NameFormatter {
	private static final Pattern STATUS = Pattern.compile("(?:^|/)status(?:es)?/(\\d+)");

	private NameFormatter() {
	}

	/**
	 * The status id the last addressee entry points at ("name/status/123"); 0 when none does
	 * (plain screen names).
	 */
	public static long lastIdOf(String[] userNames) {
		for (int i = userNames.length - 1; 0 <= i; i--) {
			final Matcher m = STATUS.matcher(userNames[i] == null ? "" : userNames[i]);
			if (m.find()) {
				return Long.parseLong(m.group(1));
			}
		}
		return 0;
	}
}
