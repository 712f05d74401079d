package net.galnoren.android.tweecha.core.util;

import android.content.Context;
import android.widget.Spinner;

/**
 * Choices of the core advanced search.
 */
public final class Arrays {
	private Arrays() {
	}

	/**
	 * The retweet choice of RetweetsSpinner (entries: 0 = include, 1 = exclude) and its search
	 * operator.
	 */
	public static enum SearchRetweetsValue {
		include_retweets("include:retweets"), exclude_retweets("exclude:retweets");

		public final String _keyword;

		private SearchRetweetsValue(String keyword) {
			_keyword = keyword;
		}

		/**
		 * The value of the spinner's selected entry.
		 */
		public static SearchRetweetsValue get(Context context, Spinner spinner) {
			return values()[spinner.getSelectedItemPosition()];
		}
	}
}
