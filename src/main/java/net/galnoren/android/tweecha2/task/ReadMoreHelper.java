package net.galnoren.android.tweecha2.task;

import android.view.View;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * The busy flag of a "read more" row, so that a second tap does not ask for the same page again.
 */
public final class ReadMoreHelper {
	private ReadMoreHelper() {
	}

	/**
	 * Sets the row's flag; true only when it changed (a test-and-set: on an idle row
	 * setLoading(row, true) is true, a second one false). A null row gives false.
	 */
	public static boolean setLoading(View row, boolean loading) {
		if (row == null) {
			return false;
		}
		final boolean current = Boolean.TRUE.equals(row.getTag(R.id.tag_read_more_loading));
		if (current == loading) {
			return false;
		}
		row.setTag(R.id.tag_read_more_loading, loading);
		return true;
	}
}
