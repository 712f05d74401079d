package net.galnoren.android.twitter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory column of item keys (the backing list of a TweetAdapter).
 */
public class TweetList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<String> _itemIds = new ArrayList<String>();

	/**
	 * name and columnId name the column ("temp", "sys:list_member"); the last two are unused.
	 */
	public TweetList(String name, String columnId, Object third, int fourth) {
	}

	/**
	 * The keys in order; changes to this list are the column's.
	 */
	public List<String> getItemIds() {
		return _itemIds;
	}
}
