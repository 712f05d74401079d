/*
 * Treats a null array and an empty array alike in one check.
 */
package net.galnoren.util;

/**
 * Null-safe array helpers.
 */
public final class ArrayUtils {
	private ArrayUtils() {
	}

	public static boolean isNullOrEmpty(Object[] values) {
		return values == null || values.length == 0;
	}
}
