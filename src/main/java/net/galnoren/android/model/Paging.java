package net.galnoren.android.model;

import java.io.Serializable;

/**
 * The cursor of a paged list: -1 asks for the first page, 0 means no page is left.
 */
public class Paging implements Serializable {
	private static final long serialVersionUID = 1L;

	private long cursor = -1;

	public void setCursor(long cursor) {
		this.cursor = cursor;
	}

	public long getCursor() {
		return cursor;
	}
}
