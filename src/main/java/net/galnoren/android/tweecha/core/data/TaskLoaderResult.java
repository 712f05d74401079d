package net.galnoren.android.tweecha.core.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

/**
 * What a loader of the core screens hands back: a value, or the throwable that stopped it.
 */
public class TaskLoaderResult<T> {
	public Throwable _throwable = null;
	public String _taskName = null;
	public Bundle _bundle = new Bundle();
	public T _value = null;

	public TaskLoaderResult() {
	}

	public TaskLoaderResult(String taskName, T value) {
		_taskName = taskName;
		_value = value;
	}

	public boolean hasThrowable() {
		return _throwable != null;
	}

	/**
	 * A status and the keys of its retweets.
	 */
	public static class RetweetedByData {
		public final Status _status;
		public final List<String> _retweetedByTweetDataIds = new ArrayList<String>();

		public RetweetedByData(Status status) {
			_status = status;
		}
	}
}
