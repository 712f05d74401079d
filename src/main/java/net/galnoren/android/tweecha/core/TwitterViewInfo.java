/*
 * Fills one list or detail row from a TweetData, using the views that a TweetViewHolder returns
 * for the row's ItemType. updateViews either fills the user layout or the tweet layout. For a
 * tweet it writes names, text, times, marks, counts and the client name, starts the icon download,
 * wires the more button to the context menu and finally starts thumbnail loading. Any holder view
 * may be null, so every write goes through the null-tolerant setText and setVisible. A list row's
 * GetThumbnailTask receives this object and the enclosing ListView, while setThumbnailLayouts
 * reports how much taller a row became once its thumbnails are known.
 */
package net.galnoren.android.tweecha.core;

import android.app.Activity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import net.galnoren.android.graphics.GetProfileImageTask;
import net.galnoren.android.graphics.GetThumbnailTask;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.AndroidUtils;

import twitter4j.Status;
import twitter4j.User;

/**
 * Binds one item of the core screens into a row held by a TweetViewHolder: names, text, times,
 * marks, counts, the icon and the thumbnails (loaded in the background), and the more button.
 */
public class TwitterViewInfo {

	public enum ItemType {
		Timeline, Conversation, Detail, RetweetedBy, ListMember, ListMemberOthers
	}

	public enum MuteTargetCategory {
		OtherFunction, Conversation, Others
	}

	public final TweetViewHolder _tweetViewHolder;
	public final ItemType _itemType;

	private final Activity _activity;
	private final AccountData _account;
	private final ListView _listView;
	private final View _row;
	private final TweetData _tweetData;
	private final MuteTargetCategory _muteTargetCategory;
	private final int _placeholderResId;

	/**
	 * listOrName is the list the row is in while it scrolls up (other values: no list).
	 */
	public TwitterViewInfo(Activity activity, AccountData account, Object listOrName, View row,
			TweetViewHolder tweetViewHolder, TweetData tweetData, ItemType itemType,
			MuteTargetCategory muteTargetCategory, int placeholderResId) {
		_activity = activity;
		_account = account;
		// Only a ListView is kept; any other value becomes null and is passed to the thumbnail
		// task as such.
		_listView = listOrName instanceof ListView ? (ListView) listOrName : null;
		_row = row;
		_tweetViewHolder = tweetViewHolder;
		_tweetData = tweetData;
		_itemType = itemType;
		_muteTargetCategory = muteTargetCategory;
		_placeholderResId = placeholderResId;
	}

	/**
	 * Shows the item in the row (nothing when there is no item).
	 */
	public void updateViews() {
		// With no item the row keeps whatever it showed before.
		if (_tweetData == null) {
			return;
		}
		if (TweetViewHolder.isUserView(_itemType)) {
			updateUserViews();
			return;
		}
		final TweetViewHolder h = _tweetViewHolder;
		if (ItemType.Detail != _itemType && h.nameLayout != null && h.nameLayout2 != null) {
			h.setNameLayoutView(_activity);
		}
		// The author comes from the shown status when there is one, else from the item's own user;
		// the screen name falls back to the item's when neither has a user.
		final Status status = _tweetData.getShownStatus();
		final User author = status != null ? status.getUser() : _tweetData.getUser();
		final String screenName = author != null ? author.getScreenName() : _tweetData.getScreenName();

		// With no author object the name line repeats the screen name.
		setText(h.getNameTextView(_itemType), author != null ? author.getName() : screenName);
		setText(h.getScreenNameTextView(_itemType, _activity), "@" + screenName);
		setText(h.getMessageTextView(_itemType), _tweetData.getText());
		setTimes(h.getTimestampTextView(_itemType), h.getCreatedAtTextView(_itemType, _activity),
				status != null ? status.getCreatedAt() : _tweetData.getCreatedAt());
		setVisible(h.getVerifiedImageView(_itemType), author != null && author.isVerified());
		setVisible(h.getLockImageView(_itemType, _activity), author != null && author.isProtected());
		setVisible(h.getFavoriteImageView(_itemType, _activity), _tweetData.isFavorited());

		final ImageView icon = ItemType.Detail == _itemType ? h.detailIconImageView : h.iconImageView;
		if (icon != null) {
			// The placeholder goes in first, so a reused row does not keep the previous user's
			// icon while the new one downloads.
			icon.setImageResource(_placeholderResId);
			if (author != null) {
				GetProfileImageTask.get(_activity, author.getProfileImageURL(), icon, false, null);
			}
		}

		// who retweeted it, who of the counts favourited it, and the client it was sent with
		final View retweetedByLayout = h.getRetweetedByLayout(_itemType);
		setVisible(retweetedByLayout, _tweetData.hasRetweetedStatus());
		if (_tweetData.hasRetweetedStatus()) {
			setText(h.getRetweetedByTextView(_itemType),
					_activity.getString(R.string.label_retweeted_by_user, _tweetData.getScreenNameWithMark()));
		}
		final int favoriteCount = _tweetData.getFavoriteCount();
		// The counts line shows only for a status with at least one retweet or favourite. For
		// example, 0 and 0 hides it, while 3 retweets and 0 favourites shows "3" and "0".
		setVisible(h.getFavoritedLayout(_itemType), status != null && (favoriteCount > 0 || _tweetData.getRetweetCount() > 0));
		if (status != null) {
			setText(h.getFavoritedTextView(_itemType), _activity.getString(R.string.label_count_retweets_and_favorites,
					TweechaUtils.formatDecimal(_activity, Long.valueOf(_tweetData.getRetweetCount())),
					TweechaUtils.formatDecimal(_activity, Long.valueOf(favoriteCount))));
		}
		// The source arrives as HTML; the non-greedy pattern removes each tag separately, so
		// "<a>Client</a>" becomes "Client".
		final String source = status != null && status.getSource() != null ? status.getSource().replaceAll("<.*?>", "") : "";
		setVisible(h.getAdditionLayout(_itemType), source.length() > 0);
		// The text is cleared to "" when there is no source, so a reused row shows no stale
		// client.
		setText(h.getAdditionTextView(_itemType), source.length() > 0 ? _activity.getString(R.string.label_via, source) : "");
		if (ItemType.Detail == _itemType) {
			setText(h.detailRetweetsCountTextView, TweechaUtils.formatDecimal(_activity, Long.valueOf(_tweetData.getRetweetCount())));
			setText(h.detailFavoritesCountTextView, TweechaUtils.formatDecimal(_activity, Long.valueOf(favoriteCount)));
		}

		// the more button opens the context menu of this item
		if (h.menuMoreButtonBaseImage != null && ItemType.Detail != _itemType) {
			// The item key rides on the button's tag to whatever handles the context menu, and
			// registration is repeated on every bind of the row.
			h.menuMoreButtonBaseImage.setTag(_tweetData.getKey());
			_activity.registerForContextMenu(h.menuMoreButtonBaseImage);
			h.menuMoreButtonBaseImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_activity.openContextMenu(v);
				}
			});
		}

		updateThumbnails();
	}

	private void updateUserViews() {
		final TweetViewHolder h = _tweetViewHolder;
		final User user = _tweetData.getUser();
		// A user row whose item has no user is left unchanged.
		if (user == null) {
			return;
		}
		setText(h.userNameTextView, user.getName());
		setText(h.userScreenNameTextView, "@" + user.getScreenName());
		setTimes(h.userTimestampTextView, h.userCreatedAtTextView, _tweetData.getCreatedAt());
		setVisible(h.userVerifiedImageView, user.isVerified());
		setVisible(h.userLockImageView, user.isProtected());
		// User rows never show the favourite mark.
		setVisible(h.userFavoriteImageView, false);
		if (h.userIconImageView != null) {
			h.userIconImageView.setImageResource(_placeholderResId);
			GetProfileImageTask.get(_activity, user.getProfileImageURL(), h.userIconImageView, false, null);
		}
	}

	/**
	 * Hides the thumbnail places, then starts resolving and loading the item's thumbnails.
	 */
	private void updateThumbnails() {
		final View layout = _tweetViewHolder.getThumbnailLayout(_itemType);
		final ImageView[] views = _tweetViewHolder.getThumbnailImageViews(_itemType);
		// No thumbnail layout for this item type means nothing to reset or load.
		if (layout == null) {
			return;
		}
		layout.setVisibility(View.GONE);
		for (ImageView view : views) {
			if (view != null) {
				view.setImageDrawable(null);
				// List rows keep their image places visible but empty; the detail view starts with
				// them hidden.
				view.setVisibility(ItemType.Detail == _itemType ? View.GONE : View.VISIBLE);
			}
		}
		// Stops after the reset when the preference hides thumbnails or the item has neither media
		// nor expanded links.
		if (TweechaPreference.hidesThumbnailImages(_activity)
				|| (_tweetData._mediaUrls.isEmpty() && _tweetData._expandedUrls.isEmpty())) {
			return;
		}
		// The detail view loads large thumbnails without a row reference, while list rows hand the
		// task this object and the ListView.
		final boolean isBig = ItemType.Detail == _itemType;
		if (isBig) {
			new GetThumbnailTask(_activity, _listView, _tweetData, true, layout, _tweetData.getKey(),
					views, null, TweechaPreference.getLoadingAnimationType(_activity)).execute2();
		} else {
			new GetThumbnailTask(_activity, _listView, _tweetData, false, layout, _tweetData.getKey(), this,
					views, null, TweechaPreference.getLoadingAnimationType(_activity)).execute2();
		}
	}

	/**
	 * Shows as many thumbnail places of a list row as the item has thumbnails and the layout
	 * holding them; returns how many pixels the row grew.
	 */
	public int setThumbnailLayouts() {
		final View layout = _tweetViewHolder.getThumbnailLayout(_itemType);
		if (layout == null || _tweetData._thumbnailUrls == null) {
			return 0;
		}
		final int count = _tweetData._thumbnailUrls.size();
		int height = 0;
		final FrameLayout[] frames = _tweetViewHolder.thumbnailFrameLayouts;
		// Frame i shows only while i is below the thumbnail count: with four frames and two
		// thumbnails, frames 0 and 1 show and 2 and 3 are hidden.
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] != null) {
				frames[i].setVisibility(i < count ? View.VISIBLE : View.GONE);
			}
		}
		// Growth is reported only when the layout turns visible in this call, so a second call
		// returns 0. The height is the first frame's image height if it has a child, else 48 dp in
		// pixels.
		if (count > 0 && View.VISIBLE != layout.getVisibility()) {
			layout.setVisibility(View.VISIBLE);
			height = frames[0] != null && frames[0].getChildCount() > 0
					? frames[0].getChildAt(0).getLayoutParams().height : AndroidUtils.dipToPixel(_activity, 48);
		}
		return height;
	}

	private void setTimes(TextView timestamp, TextView createdAt, Date date) {
		if (date == null) {
			return;
		}
		// The first text is relative to now, such as "5 minutes ago"; the second is the absolute
		// date and time in the device's formats.
		setText(timestamp, DateUtils.getRelativeTimeSpanString(date.getTime()).toString());
		setText(createdAt, DateFormat.getMediumDateFormat(_activity).format(date) + " "
				+ DateFormat.getTimeFormat(_activity).format(date));
	}

	private static void setText(TextView view, String text) {
		if (view != null) {
			view.setText(text);
		}
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The mute rules of a column: none given is another function, the replies column a
	 * conversation, any other column the others.
	 */
	public static MuteTargetCategory getTimelineCategory(String columnId) {
		// A null or empty column id means another function, "sys:replies" a conversation, and any
		// other id, such as "sys:list_member", the others.
		if (columnId == null || columnId.length() == 0) {
			return MuteTargetCategory.OtherFunction;
		}
		return "sys:replies".equals(columnId) ? MuteTargetCategory.Conversation : MuteTargetCategory.Others;
	}
}
