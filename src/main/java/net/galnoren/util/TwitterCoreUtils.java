package net.galnoren.util;

/**
 * Twitter search operators of the core screens.
 */
public final class TwitterCoreUtils {
	private TwitterCoreUtils() {
	}

	/**
	 * Search filters and their operators.
	 */
	public static enum SearchOption {
		FilterImages("filter:images"), FilterLinks("filter:links"), Question("?"), Positive(":)"), Negative(":(");

		public final String _text;

		private SearchOption(String text) {
			_text = text;
		}
	}
}
