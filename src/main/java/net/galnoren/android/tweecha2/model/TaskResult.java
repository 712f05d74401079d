package net.galnoren.android.tweecha2.model;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

/**
 * What a loader of the tweecha2 screens gives back: its data or its error.
 */
public class TaskResult<T> {
	public Exception error = null;
	public T data = null;

	public boolean hasError() {
		return error != null;
	}

	/**
	 * A status and the keys of its retweets.
	 */
	public static class StatusData {
		public final Status status;
		public final List<String> retweeters = new ArrayList<String>();

		public StatusData(Status status) {
			this.status = status;
		}
	}
}
