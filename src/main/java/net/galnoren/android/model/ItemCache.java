package net.galnoren.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An in-memory column of item keys (the backing list of a TimelineAdapter).
 */
public class ItemCache implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<String> items = new ArrayList<String>();

	/**
	 * name and columnId name the column ("temp", "sys:list_member"); third is unused (null).
	 */
	public ItemCache(String name, String columnId, Object third) {
	}

	/**
	 * The keys in order; changes to this list are the column's.
	 */
	public List<String> getItems() {
		return items;
	}
}
