package net.galnoren.android.data;

import android.widget.ListView;

/**
 * A saved scroll position of a list: the first visible row and its offset from the top.
 */
public class ListViewPosition {
	public int _topPosition;
	public int _topPositionY;
	private final ListView _listView;

	public ListViewPosition(ListView listView) {
		_listView = listView;
		_topPosition = listView.getFirstVisiblePosition();
		_topPositionY = listView.getChildCount() > 0 ? listView.getChildAt(0).getTop() : 0;
	}

	/**
	 * Scrolls the list back to the saved position.
	 */
	public void update() {
		_listView.setSelectionFromTop(_topPosition, _topPositionY);
	}
}
