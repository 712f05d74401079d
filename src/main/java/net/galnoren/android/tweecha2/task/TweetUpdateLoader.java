package net.galnoren.android.tweecha2.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.model.ItemCache;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.model.Paging;
import net.galnoren.android.tweecha2.TimelineLoader;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.model.TaskResult;
import net.galnoren.android.tweecha2.util.TwitterClientProvider;
import net.galnoren.android.widget.list.ListViewHolder;

import twitter4j.PagableResponseList;
import twitter4j.User;

/**
 * Loads one page of a list's members (at the cursor of params.paging) and stores them as user
 * items. The result ("get_data") holds "request_data", a PageResult whose load() puts the page
 * into the column on the main thread, and "update_tweet_params", the params.
 */
public class TweetUpdateLoader extends AsyncTaskLoader<TaskResult<Object>> {
	private final Params params;

	public TweetUpdateLoader(Params params) {
		super(params.context);
		this.params = params;
	}

	@Override
	public TaskResult<Object> loadInBackground() {
		final TaskResult<Object> result = new TaskResult<Object>("get_data", null);
		try {
			final PagableResponseList<User> users = TwitterClientProvider.getSession(getContext()).getTwitter()
					.getUserListMembers(params.listId, params.paging.getCursor());
			final NotificationItem[] items = new NotificationItem[users.size()];
			final ArrayList<String> keys = new ArrayList<String>();
			for (int i = 0; i < items.length; i++) {
				final User user = users.get(i);
				items[i] = new NotificationItem(params.screenName, NotificationItem.StatusKind.user, user.getId(),
						user.getScreenName(), null, -1, user.getCreatedAt(), user);
				keys.add(items[i].getDataId());
			}
			DataStore.getInstance(getContext()).save(items);
			result.extras.putSerializable("request_data", new PageResult(params, keys, users.hasNext() ? users.getNextCursor() : 0));
			result.extras.putSerializable("update_tweet_params", params);
		} catch (Exception e) {
			result.exception = e;
		}
		return result;
	}

	/**
	 * What a page load needs; itemPosition is the tapped read-more row (-2 for the first page).
	 */
	public static class Params implements Serializable {
		private static final long serialVersionUID = 1L;

		public boolean isListOwner;
		public transient Context context;
		public Account account;
		public transient ListViewHolder listViewHolder;
		public int layoutId;
		public TimelineLoader.TimelineType timelineType;
		public String screenName;
		public int itemPosition;
		public Paging paging;
		public long listOwnerId;
		public long listId;
		public ItemCache cache;
		public TimelineLoader.TimelineFunction displayOptions;
	}

	/**
	 * A fetched page. load() (main thread) replaces the tapped read-more row by the members, adds
	 * a read-more row when more are left, moves the cursor on and frees the rows' busy flags.
	 */
	public static class PageResult extends TimelineLoader {
		private static final long serialVersionUID = 1L;

		private final Params params;
		private final ArrayList<String> keys;
		private final long nextCursor;

		PageResult(Params params, ArrayList<String> keys, long nextCursor) {
			this.params = params;
			this.keys = keys;
			this.nextCursor = nextCursor;
		}

		@Override
		public void load() {
			final List<String> items = params.cache.getItems();
			if (0 <= params.itemPosition && params.itemPosition < items.size()
					&& items.get(params.itemPosition).contains(NotificationItem.StatusKind.read_more.name())) {
				items.remove(params.itemPosition);
			}
			for (String key : keys) {
				if (!items.contains(key)) {
					items.add(key);
				}
			}
			if (nextCursor != 0) {
				items.add(NotificationItem.createKey(params.screenName, NotificationItem.StatusKind.read_more.name(), nextCursor));
			}
			params.paging.setCursor(nextCursor);
			if (params.listViewHolder != null) {
				final ListView listView = params.listViewHolder.getListView();
				for (int i = 0; i < listView.getChildCount(); i++) {
					ReadMoreHelper.setLoading(listView.getChildAt(i), false);
				}
			}
		}
	}
}
