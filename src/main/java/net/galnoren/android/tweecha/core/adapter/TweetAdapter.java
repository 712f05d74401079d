package net.galnoren.android.tweecha.core.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.TweetViewHolder;
import net.galnoren.android.tweecha.core.TwitterViewInfo;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;

/**
 * Rows of item keys (core): tweets and messages in the given layout, users in rowset_user, and a
 * read-more row for read_more keys. Each row keeps its TweetViewHolder in its tag (the read-more
 * busy flag lives there).
 */
public class TweetAdapter extends ArrayAdapter<String> {

	/**
	 * Told of each row as it is bound, e.g. to colour selected rows.
	 */
	public interface TweetAdapterListener {
		void onDataAssigned(String key, View row);
	}

	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_USER = 1;

	private final Activity _activity;
	private final AccountData _account;
	private final int _layout;
	private final TwitterViewInfo.ItemType _itemType;
	private final TwitterViewInfo.MuteTargetCategory _category;
	private final TweetAdapterListener _listener;

	public TweetAdapter(Activity activity, AccountData account, int layout, TwitterViewInfo.ItemType itemType,
			List<String> keys, TwitterViewInfo.MuteTargetCategory category) {
		this(activity, account, layout, itemType, keys, category, null);
	}

	public TweetAdapter(Activity activity, AccountData account, int layout, TwitterViewInfo.ItemType itemType,
			List<String> keys, TwitterViewInfo.MuteTargetCategory category, TweetAdapterListener listener) {
		super(activity, layout, keys);
		_activity = activity;
		_account = account;
		_layout = layout;
		_itemType = itemType;
		_category = category;
		_listener = listener;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return TweetData.TweetDataType.user.name().equals(typeOf(getItem(position))) ? VIEW_TYPE_USER : VIEW_TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String key = getItem(position);
		final String type = typeOf(key);
		final boolean isUser = TweetData.TweetDataType.user.name().equals(type);
		View view = convertView;
		TweetViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(_activity).inflate(isUser ? R.layout.rowset_user : _layout, parent, false);
			holder = new TweetViewHolder(_activity, view);
			view.setTag(holder);
		} else {
			holder = (TweetViewHolder) view.getTag();
		}

		if (TweetData.TweetDataType.read_more.name().equals(type)) {
			holder.setViewMode(TweetViewHolder.ViewMode.ReadMore);
		} else {
			final TwitterViewInfo.ItemType itemType;
			if (isUser) {
				// a user row: name, screen name and icon; removal is the screen's context menu
				holder.setViewMode(TweetViewHolder.ViewMode.ListMember);
				if (holder.userRemoveImageButton != null) {
					holder.userRemoveImageButton.setVisibility(View.GONE);
				}
				itemType = TweetViewHolder.isUserView(_itemType) ? _itemType : TwitterViewInfo.ItemType.ListMember;
			} else {
				holder.setViewMode(TweetViewHolder.ViewMode.Tweet);
				itemType = _itemType;
			}
			new TwitterViewInfo(_activity, _account, parent, view, holder, TweetDataCache.getAndShowError(_activity, key),
					itemType, _category, R.drawable.ic_action_search).updateViews();
		}

		if (_listener != null) {
			_listener.onDataAssigned(key, view);
		}
		return view;
	}

	/**
	 * The type part of a key "account:type:id" ("" for anything else).
	 */
	private static String typeOf(String key) {
		final String[] parts = key == null ? new String[0] : key.split(":");
		return parts.length == 3 ? parts[1] : "";
	}
}
