package com.laevatein;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the photo-picker library's picture type (not served here), with the members its
 * caller uses: the picture types a pick accepts, with a set factory.
 */
public enum MimeType {
	JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif");

	final String mimeType;

	MimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * The set of the given types.
	 */
	public static Set<MimeType> of(MimeType... types) {
		final Set<MimeType> set = EnumSet.noneOf(MimeType.class);
		Collections.addAll(set, types);
		return set;
	}
}
