package com.laevatein;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the photo-picker library's picture type (not served here), under the name its
 * caller uses (GAPS.md 2.4): the picture types a pick accepts, with a set factory.
 */
public enum b_2 {
	JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif");

	final String mimeType;

	b_2(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * The set of the given types.
	 */
	public static Set<b_2> a(b_2... types) {
		final Set<b_2> set = EnumSet.noneOf(b_2.class);
		Collections.addAll(set, types);
		return set;
	}
}
