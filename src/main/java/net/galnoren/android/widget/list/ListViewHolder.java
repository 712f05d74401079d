package net.galnoren.android.widget.list;

import android.widget.ListView;

/**
 * Lets a loader's result reach the list it fills.
 */
public class ListViewHolder {
	private final ListView listView;

	public ListViewHolder(ListView listView) {
		this.listView = listView;
	}

	public ListView getListView() {
		return listView;
	}
}
