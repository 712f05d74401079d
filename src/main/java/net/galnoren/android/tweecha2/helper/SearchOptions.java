package net.galnoren.android.tweecha2.helper;

import android.content.Context;
import android.widget.Spinner;

/**
 * Choices of the tweecha2 advanced search.
 */
public final class SearchOptions {
	private SearchOptions() {
	}

	/**
	 * The retweet choice of RetweetsSpinner (entries: 0 = include, 1 = exclude) and its search
	 * operator.
	 */
	public static enum RetweetMode {
		exclude_retweets("exclude:retweets"), include_retweets("include:retweets");

		public final String query;

		private RetweetMode(String query) {
			this.query = query;
		}

		/**
		 * The mode of the spinner's selected entry.
		 */
		public static RetweetMode fromSpinner(Context context, Spinner spinner) {
			return spinner.getSelectedItemPosition() == 0 ? include_retweets : exclude_retweets;
		}
	}
}
