package net.galnoren.android.support.v4;

import android.widget.ListView;

/**
 * Lets a loader's result reach the list it fills.
 */
public class ListViewAccessor {
	private final ListView _listView;

	public ListViewAccessor(ListView listView) {
		_listView = listView;
	}

	public ListView getListView() {
		return _listView;
	}
}
