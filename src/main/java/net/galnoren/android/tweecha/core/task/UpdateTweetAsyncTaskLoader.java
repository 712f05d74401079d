package net.galnoren.android.tweecha.core.task;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.ListView;

import java.io.Serializable;
import java.util.List;

import net.galnoren.android.support.v4.ListViewAccessor;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.tweecha.core.data.TaskLoaderResult;
import net.galnoren.android.tweecha.core.data.TweechaRequestData;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.twitter.TweetList;
import net.galnoren.android.twitter.TwitterCursor;

import twitter4j.PagableResponseList;
import twitter4j.User;

/**
 * Loads one page of a list's members (owner and slug, at the params' cursor) and stores them as
 * user items. The result ("get_data") holds "request_data", a MemberPage whose updateTweetData()
 * puts the page into the column on the main thread, and "update_tweet_params", the params.
 */
public class UpdateTweetAsyncTaskLoader extends AsyncTaskLoader<TaskLoaderResult<Object>> {
	private final UpdateTweetParams _params;

	public UpdateTweetAsyncTaskLoader(UpdateTweetParams params) {
		super(params._activity);
		_params = params;
	}

	@Override
	public TaskLoaderResult<Object> loadInBackground() {
		final TaskLoaderResult<Object> result = new TaskLoaderResult<Object>("get_data", null);
		try {
			final MemberPage page = new MemberPage(getContext(), _params);
			page.getTweetData();
			result._bundle.putSerializable("request_data", page);
			result._bundle.putSerializable("update_tweet_params", _params);
		} catch (Exception e) {
			result._throwable = e;
		}
		return result;
	}

	/**
	 * What a page load needs; _index is the tapped read-more row (-2 for the first page).
	 */
	public static class UpdateTweetParams implements Serializable {
		private static final long serialVersionUID = 1L;

		public boolean _isOwner;
		public transient Activity _activity;
		public AccountData _account;
		public transient ListViewAccessor _listViewAccessor;
		public int _layout;
		public TwitterViewInfo.ItemType _itemType;
		public String _screenName;
		public int _index;
		public TwitterCursor _twitterCursor;
		public long _ownerId;
		public String _slug;
		public TweetList _tweetList;
		public TwitterViewInfo.MuteTargetCategory _timelineCategory = TwitterViewInfo.MuteTargetCategory.Others;
	}

	/**
	 * A page of members ("sys:list_member" from the cursor on). updateTweetData() replaces the
	 * tapped read-more row by the members, adds a read-more row when more are left, moves the
	 * cursor on and frees the rows' busy flags.
	 */
	public static class MemberPage extends TweechaRequestData {
		private static final long serialVersionUID = 1L;

		private final UpdateTweetParams _params;
		private long _nextCursor = 0;

		MemberPage(Context context, UpdateTweetParams params) {
			super(context, "sys:list_member", params._screenName, params._twitterCursor.getCursor());
			_params = params;
		}

		@Override
		public void getTweetData() throws Exception {
			final PagableResponseList<User> users = _twitter.getUserListMembers(_params._ownerId, _params._slug,
					_params._twitterCursor.getCursor());
			for (User user : users) {
				_addItems.add(new TweetData(_screenName, TweetData.TweetDataType.user, user.getId(), user.getScreenName(),
						null, user));
			}
			TweechaSQLiteOpenHelper.getInstance(_context).insertOrReplaceTweetData(_addItems.toArray(new TweetData[0]));
			_nextCursor = users.hasNext() ? users.getNextCursor() : 0;
		}

		@Override
		public void updateTweetData() throws Exception {
			super.updateTweetData();
			final List<String> ids = _params._tweetList.getItemIds();
			if (0 <= _params._index && _params._index < ids.size()
					&& ids.get(_params._index).contains(TweetData.TweetDataType.read_more.name())) {
				ids.remove(_params._index);
			}
			for (TweetData item : _addItems) {
				if (!ids.contains(item.getKey())) {
					ids.add(item.getKey());
				}
			}
			if (_nextCursor != 0) {
				ids.add(TweetData.getKey(_screenName, TweetData.TweetDataType.read_more.name(), _nextCursor));
			}
			_params._twitterCursor.setCursor(_nextCursor);
			if (_params._listViewAccessor != null) {
				final ListView listView = _params._listViewAccessor.getListView();
				for (int i = 0; i < listView.getChildCount(); i++) {
					UpdateTweetTask.setProcessing(listView.getChildAt(i), false);
				}
			}
		}
	}
}
