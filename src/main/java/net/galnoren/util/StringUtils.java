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

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isValid(String value) {
		return isNotEmpty(value);
	}

	/**
	 * null gives "".
	 */
	public static String toNonNull(Object value) {
		return toString(value);
	}

	/**
	 * Adds value to list unless it is null or empty.
	 */
	public static void addNotEmpty(java.util.List<String> list, String value) {
		if (isNotEmpty(value)) {
			list.add(value);
		}
	}

	public static void addIfNotEmpty(java.util.List<String> list, String value) {
		addNotEmpty(list, value);
	}

	public static String join(java.util.List<String> values, String separator) {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(values.get(i));
		}
		return text.toString();
	}
}
