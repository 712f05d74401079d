package net.galnoren.android.twitter;

import java.io.Serializable;

/**
 * The cursor of a paged list: -1 asks for the first page, 0 means no page is left.
 */
public class TwitterCursor implements Serializable {
	private static final long serialVersionUID = 1L;

	private long _maxId = -1;

	public void setMaxId(long maxId) {
		_maxId = maxId;
	}

	public long getMaxId() {
		return _maxId;
	}
}
