package net.galnoren.util;

/**
 * Twitter search operators of the tweecha2 screens.
 */
public final class SearchFilters {
	private SearchFilters() {
	}

	/**
	 * Search filters and their operators.
	 */
	public static enum FilterType {
		FilterImages("filter:images"), FilterLinks("filter:links"), Question("?"), Positive(":)"), Negative(":(");

		public final String query;

		private FilterType(String query) {
			this.query = query;
		}
	}
}
