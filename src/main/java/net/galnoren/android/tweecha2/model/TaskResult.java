package net.galnoren.android.tweecha2.model;

import android.os.Bundle;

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
		return error != null || exception != null;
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

	/** The error of the list screens' loaders (hasError looks at both). */
	public Exception exception = null;
	/** What the loader was asked to do ("get_data", "remove_member"). */
	public String command = null;
	/** Named results; never null. */
	public Bundle extras = new Bundle();

	public TaskResult() {
	}

	public TaskResult(String command, T data) {
		this.command = command;
		this.data = data;
	}
}
