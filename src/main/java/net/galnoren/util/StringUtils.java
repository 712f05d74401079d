package net.galnoren.util;

/**
 * Null-safe text helpers. Static helpers only; the private constructor blocks instances.
 */
public final class StringUtils {
	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * null gives "".
	 */
	public static String toString(Object value) {
		return value == null ? "" : value.toString();
	}

	public static boolean isNotEmpty(String value) {
		return !isNullOrEmpty(value);
	}

	/**
	 * Adds value to list unless it is null or empty.
	 */
	public static void addIfNotEmpty(java.util.List<String> list, String value) {
		if (isNotEmpty(value)) {
			list.add(value);
		}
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

	/**
	 * Without the trailing white space; null gives "".
	 */
	public static String trimRight(String value) {
		if (value == null) {
			return "";
		}
		int end = value.length();
		while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) {
			end--;
		}
		return value.substring(0, end);
	}

	public static String valueOf(long value) {
		return String.valueOf(value);
	}

	public static String join(String[] values, String separator) {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				b.append(separator);
			}
			b.append(values[i]);
		}
		return b.toString();
	}

	private static final java.util.regex.Pattern URL = java.util.regex.Pattern.compile("https?://[^\\s]+");

	/**
	 * The length of a tweet text: characters (code points), each URL counted as urlLength.
	 */
	public static int getTextLengthWithShortenedUrl(String text, int urlLength) {
		if (text == null) {
			return 0;
		}
		final java.util.regex.Matcher m = URL.matcher(text);
		int length = 0;
		int last = 0;
		while (m.find()) {
			length += text.codePointCount(last, m.start()) + urlLength;
			last = m.end();
		}
		return length + text.codePointCount(last, text.length());
	}

	private static final String FLIP_FROM = "abcdefghijklmnopqrtuvwyABCDEFGJLMPRTUVWY123456789.,!?'()[]{}<>_&";

	private static final String FLIP_TO = "\u0250q\u0254p\u01dd\u025f\u0183\u0265\u1d09\u027e\u029e\u05df\u026fuodb\u0279\u0287n\u028c\u028d\u028e"
			+ "\u2200\u15fa\u0186\u15e1\u018e\u2132\u2141\u017f\u02e5W\u0500\u1d1a\u22a5\u2229\u039b\u004d\u2144"
			+ "\u0196\u1105\u0190\u3123\u03db9\u312586\u02d9'\u00a1\u00bf,)(][}{><\u203e\u214b";

	/**
	 * The text turned upside down: characters in reverse order, and when flip is set each letter
	 * replaced by its upside-down look-alike (where one exists).
	 */
	public static String rotate(String text, boolean flip) {
		if (text == null) {
			return "";
		}
		final StringBuilder b = new StringBuilder();
		for (int i = text.length(); i > 0;) {
			final int c = text.codePointBefore(i);
			i -= Character.charCount(c);
			final int flipIndex = flip && c < 0x80 ? FLIP_FROM.indexOf(c) : -1;
			if (flipIndex >= 0) {
				b.append(FLIP_TO.charAt(flipIndex));
			} else {
				b.appendCodePoint(c);
			}
		}
		return b.toString();
	}

	/**
	 * Equal ignoring case; two nulls are equal.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
