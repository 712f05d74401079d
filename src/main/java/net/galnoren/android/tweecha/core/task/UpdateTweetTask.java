package net.galnoren.android.tweecha.core.task;

import android.view.View;

import net.galnoren.android.tweecha.core.TweetViewHolder;

/**
 * The busy flag of a "read more" row, so that a second tap does not ask for the same page again.
 */
public final class UpdateTweetTask {
	private UpdateTweetTask() {
	}

	/**
	 * Test-and-set of the row's flag (TweetViewHolder.setProcessing): true only when it changed.
	 */
	public static boolean setProcessing(View row, boolean processing) {
		return TweetViewHolder.setProcessing(row, processing);
	}
}
