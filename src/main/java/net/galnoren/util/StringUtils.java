package net.galnoren.util;

/**
 * Null-safe text helpers. Static helpers only; the private constructor blocks instances.
 */
public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * null gives "".
	 */
	public static String toStringSafe(Object value) {
		return toString(value);
	}

	/**
	 * Null-safe equality of two ids.
	 */
	public static boolean isSameId(String a, String b) {
		return equals(a, b);
	}

	public static boolean isNullOrEmpty(String value) {
		return isEmpty(value);
	}

	/**
	 * null gives "".
	 */
	public static String toString(Object value) {
		return value == null ? "" : value.toString();
	}
}
