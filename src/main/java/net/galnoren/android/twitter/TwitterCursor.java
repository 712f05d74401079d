package net.galnoren.android.twitter;

import java.io.Serializable;

/**
 * The cursor of a paged list: -1 asks for the first page, 0 means no page is left.
 */
public class TwitterCursor implements Serializable {
	private static final long serialVersionUID = 1L;

	private long _cursor = -1;

	public void setCursor(long cursor) {
		_cursor = cursor;
	}

	public long getCursor() {
		return _cursor;
	}
}
