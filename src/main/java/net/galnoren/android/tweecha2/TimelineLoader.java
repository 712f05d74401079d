package net.galnoren.android.tweecha2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import net.galnoren.android.image.ImageLoader;
import net.galnoren.android.model.Account;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.web.thumbnail.ThumbnailInfo;

import twitter4j.Status;
import twitter4j.User;
import twitter4j.TwitterException;
import net.galnoren.android.tweecha2.remote.TimelineFetcher;
import java.util.List;
import android.content.Context;

/**
 * Binds an item to a row: names, text, time, counts, icon and pictures (a user item: its user's
 * names, icon and time); the row's "more" button
 * and the picture of the detail row get their context menus (the item key, the picture address
 * as tags).
 */
public class TimelineLoader implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Which list the row is in. */
	public enum TimelineType {
		Timeline, Detail, Conversation, RetweetedBy
	}

	/** Which mute rules the list follows. */
	public enum TimelineFunction {
		OtherFunction, Conversation, Others
	}

	/** The parts of a timeline row that only a status or message fills. */
	private static final int[] TWEET_ONLY = { R.id.nameLayout2, R.id.messageTextView, R.id.thumbnailRelativeLayout,
			R.id.additionLayout, R.id.retweetsAndFavoritesLayout };

	private transient Activity activity;
	private transient View row;
	private transient InReplyToView holder;
	private transient ListView listView;
	private Account account;
	private NotificationItem item;
	private TimelineType type;
	private TimelineFunction function;
	private int placeholder;

	protected TimelineLoader() {
	}

	/**
	 * listView is given while the list scrolls up, else null.
	 */
	public TimelineLoader(Activity activity, Account account, ListView listView, View row, InReplyToView holder,
			NotificationItem item, TimelineType type, TimelineFunction function, int placeholder) {
		this.activity = activity;
		this.account = account;
		this.listView = listView;
		this.row = row;
		this.holder = holder;
		this.item = item;
		this.type = type;
		this.function = function;
		this.placeholder = placeholder;
	}

	/**
	 * Binds the row (nothing for a missing item).
	 */
	public void load() {
		if (item == null) {
			return;
		}
		final Status status = item.getStatus();
		final Status shown = status != null && status.isRetweet() ? status.getRetweetedStatus() : status;
		if (TimelineType.RetweetedBy == type) {
			final User user = status.getUser();
			text(R.id.userNameTextView, user.getName());
			text(R.id.userScreenNameTextView, "@" + user.getScreenName());
			text(R.id.userTimestampTextView, time(item));
			icon((ImageView) row.findViewById(R.id.userIconImageView), user.getProfileImageURL());
			final View remove = row.findViewById(R.id.userRemoveImageButton);
			if (remove != null) {
				remove.setVisibility(View.GONE);
			}
			return;
		}
		final boolean isUser = item.getData() instanceof User;
		for (int id : TWEET_ONLY) {
			visible(id, !isUser);
		}
		if (isUser) {
			final User member = (User) item.getData();
			text(R.id.nameTextView, member.getName());
			text(R.id.screenNameTextView, "@" + member.getScreenName());
			text(R.id.timestampTextView, time(item));
			icon((ImageView) row.findViewById(R.id.iconImageView), member.getProfileImageURL());
			return;
		}
		final boolean detail = TimelineType.Detail == type;
		final String name = shown != null ? shown.getUser().getName() : item.getUserName();
		final String screenName = shown != null ? shown.getUser().getScreenName() : item.getUserName();
		final String message = item.getKind() == NotificationItem.StatusKind.message
				? "@" + item.getUserName() + " > @" + item.getTargetScreenName() + "\n" + item.getText()
				: (shown != null ? shown.getText() : item.getText());
		text(detail ? R.id.detailNameTextView : R.id.nameTextView, name);
		text(detail ? R.id.detailScreenNameTextView : R.id.screenNameTextView, "@" + screenName);
		text(detail ? R.id.detailMessageTextView : R.id.messageTextView, message);
		text(detail ? R.id.detailTimestampTextView : R.id.timestampTextView, time(item));
		visible(detail ? R.id.detailFavoriteImageView : R.id.favoriteImageView, item.isFavorited());
		if (detail) {
			text(R.id.detailRetweetedByTextView, status != null && status.isRetweet() ? "RT @" + status.getUser().getScreenName() : "");
			visible(R.id.detailRetweetedByLayout, status != null && status.isRetweet());
			text(R.id.retweetsCountTextView, shown == null ? "" : String.valueOf(shown.getRetweetCount()));
			text(R.id.favoritesCountTextView, shown == null ? "" : String.valueOf(shown.getFavoriteCount()));
			// a message has no counts
			visible(R.id.retweetsLayout, shown != null);
			visible(R.id.favoritesLayout, shown != null);
		}
		if (shown != null) {
			icon((ImageView) row.findViewById(detail ? R.id.detailIconImageView : R.id.iconImageView), shown.getUser().getProfileImageURL());
		}
		final String[] media = item.getMediaUrls();
		final ImageView[] thumbnails = holder.getImages(type);
		// the detail row's first picture is in the quote box (with its menu), the rest in the strip
		final int first = detail ? 1 : 0;
		for (int i = 0; i < thumbnails.length; i++) {
			final View frame = detail ? thumbnails[i] : (View) thumbnails[i].getParent();
			frame.setVisibility(i + first < media.length ? View.VISIBLE : View.GONE);
			if (i + first < media.length) {
				thumbnail(thumbnails[i], media[i + first]);
			}
		}
		if (detail) {
			quote(shown, media);
		}
		final View more = row.findViewById(R.id.menuMoreButtonBaseImage);
		if (more != null) {
			more.setTag(item.getDataId());
			activity.registerForContextMenu(more);
		}
	}

	/**
	 * The box under the detail text: the first picture (its menu: save, open) and the quoted
	 * tweet.
	 */
	private void quote(Status shown, String[] media) {
		final Status quoted = shown == null ? null : shown.getQuotedStatus();
		View box = row.findViewById(R.id.quoteTweetViewStub);
		if (media.length == 0 && quoted == null) {
			if (box != null && !(box instanceof ViewStub)) {
				box.setVisibility(View.GONE);
			}
			return;
		}
		if (box instanceof ViewStub) {
			box = ((ViewStub) box).inflate();
		}
		box.setVisibility(View.VISIBLE);
		final TextView quoteName = (TextView) box.findViewById(R.id.quoteNameTextView);
		final TextView quoteMessage = (TextView) box.findViewById(R.id.quoteMessageTextView);
		quoteName.setText(quoted == null ? "" : "@" + quoted.getUser().getScreenName());
		quoteMessage.setText(quoted == null ? "" : quoted.getText());
		final ImageView picture = (ImageView) box.findViewById(R.id.quoteThumbnailImageView);
		if (media.length > 0) {
			picture.setVisibility(View.VISIBLE);
			thumbnail(picture, media[0]);
			box.setTag(media[0]);
			box.setTag(R.string.tag_thumbnail_url, new ThumbnailInfo(media[0]));
			activity.registerForContextMenu(box);
		} else {
			picture.setVisibility(View.GONE);
			box.setTag(null);
			box.setTag(R.string.tag_thumbnail_url, null);
			activity.unregisterForContextMenu(box);
		}
	}

	private void thumbnail(ImageView view, String url) {
		view.setTag(url);
		view.setTag(R.string.tag_thumbnail_url, new ThumbnailInfo(url));
		loadImage(view, url, false);
	}

	private void icon(ImageView view, String url) {
		if (view != null && url != null) {
			view.setTag(url);
			loadImage(view, url, true);
		}
	}

	/**
	 * The placeholder, then the picture once it is read (if the view still wants it).
	 */
	private void loadImage(final ImageView view, final String url, final boolean profile) {
		view.setImageResource(placeholder);
		new BackgroundTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				try {
					if (profile) {
						return ImageLoader.loadBitmap(view.getContext(), url);
					}
					try (InputStream in = new URL(url).openStream()) {
						return BitmapFactory.decodeStream(in);
					}
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object bitmap) {
				if (bitmap != null && url.equals(view.getTag())) {
					view.setImageBitmap((Bitmap) bitmap);
				}
			}
		}.start();
	}

	private String time(NotificationItem item) {
		return item.getCreatedAt() == null ? "" : DateFormat.getMediumDateFormat(activity).format(item.getCreatedAt()) + " "
				+ DateFormat.getTimeFormat(activity).format(item.getCreatedAt());
	}

	private void text(int id, CharSequence text) {
		final View view = row.findViewById(id);
		if (view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}

	private void visible(int id, boolean visible) {
		final View view = row.findViewById(id);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The mute rules of a column: the replies column is a conversation, no column means another
	 * screen, any other column follows the rules of the other lists.
	 */
	public static TimelineFunction getFunction(String columnId) {
		if (columnId == null || columnId.length() == 0) {
			return TimelineFunction.OtherFunction;
		}
		return "sys:replies".equals(columnId) ? TimelineFunction.Conversation : TimelineFunction.Others;
	}

	/**
	 * The home timeline of the account screenName above sinceId (maxId 0 = newest), stored when
	 * store (TimelineFetcher.loadTimeline). Worker thread.
	 */
	public static List<NotificationItem> load(Context context, String screenName, int maxId,
			long sinceId, int count, boolean store) throws TwitterException {
		return TimelineFetcher.loadTimeline(context, screenName, maxId, sinceId, count, store);
	}
}
