package net.galnoren.android.twitter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.galnoren.android.graphics.Thumbnail;

import twitter4j.DirectMessage;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * One item of the core screens: a status, a direct message or a user, with the account it was
 * read for. Its key is "<account screen name>:<type>:<id>", the key of its row in the tweets
 * table.
 */
public class TweetData implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum TweetDataType {
		message, status, tweet, user, read_more
	}

	private final String _key;
	private final TweetDataType _type;
	private final String _accountScreenName;
	private final long _id;
	private final String _screenName;
	private final String _inReplyToScreenName;
	private final Serializable _data;

	/**
	 * Thumbnails of the pictures and videos; null until GetThumbnailTask has resolved them.
	 */
	public List<Thumbnail.ThumbnailUrl> _thumbnailUrls = null;
	public Collection<String> _mediaUrls = new ArrayList<String>();
	public Collection<String> _expandedUrls = new ArrayList<String>();

	/**
	 * A status (a retweet shows the pictures and links of its original).
	 */
	public TweetData(String accountScreenName, Status status) {
		this(accountScreenName, TweetDataType.status, status.getId(), status.getUser().getScreenName(),
				status.getInReplyToScreenName(), status);
	}

	/**
	 * A direct message; twitter4j cannot name its sender and recipient, so they are given.
	 */
	public TweetData(String accountScreenName, DirectMessage message, String senderScreenName,
			String recipientScreenName) {
		this(accountScreenName, TweetDataType.message, message.getId(), senderScreenName, recipientScreenName,
				message);
	}

	/**
	 * An item as stored: data is the twitter4j Status, DirectMessage or User of the type.
	 */
	public TweetData(String accountScreenName, TweetDataType type, long id, String screenName,
			String inReplyToScreenName, Serializable data) {
		_accountScreenName = accountScreenName;
		_type = type;
		_id = id;
		_screenName = screenName;
		_inReplyToScreenName = inReplyToScreenName;
		_data = data;
		_key = getKey(accountScreenName, type.name(), id);

		final Status shown = getShownStatus();
		if (shown != null) {
			for (MediaEntity media : shown.getMediaEntities()) {
				_mediaUrls.add(media.getMediaURL());
			}
			for (URLEntity url : shown.getURLEntities()) {
				_expandedUrls.add(url.getExpandedURL());
			}
		} else if (data instanceof DirectMessage) {
			for (MediaEntity media : ((DirectMessage) data).getMediaEntities()) {
				_mediaUrls.add(media.getMediaURL());
			}
			for (URLEntity url : ((DirectMessage) data).getURLEntities()) {
				_expandedUrls.add(url.getExpandedURL());
			}
		}
	}

	public static String getKey(String accountScreenName, String typeName, long id) {
		return accountScreenName + ":" + typeName + ":" + id;
	}

	public String getKey() {
		return _key;
	}

	public TweetDataType getType() {
		return _type;
	}

	public String getAccountScreenName() {
		return _accountScreenName;
	}

	public Serializable getData() {
		return _data;
	}

	public Status getStatus() {
		return _data instanceof Status ? (Status) _data : null;
	}

	/**
	 * The original of a retweet, else the status itself (null for other items).
	 */
	public Status getShownStatus() {
		final Status status = getStatus();
		return status != null && status.isRetweet() ? status.getRetweetedStatus() : status;
	}

	/**
	 * The author of a status (the retweeter of a retweet), the user of a user item; null for a
	 * direct message.
	 */
	public User getUser() {
		return _data instanceof Status ? ((Status) _data).getUser() : _data instanceof User ? (User) _data : null;
	}

	public boolean hasRetweetedStatus() {
		final Status status = getStatus();
		return status != null && status.isRetweet();
	}

	public String getRetweetedStatusDataKey() {
		return hasRetweetedStatus()
				? getKey(_accountScreenName, TweetDataType.status.name(), getStatus().getRetweetedStatus().getId())
				: null;
	}

	/**
	 * The author (the sender of a direct message).
	 */
	public String getScreenName() {
		return _screenName;
	}

	public String getScreenNameWithMark() {
		return "@" + _screenName;
	}

	public boolean isFavorited() {
		final Status status = getStatus();
		return status != null && status.isFavorited();
	}

	/**
	 * The id of the status, message or user.
	 */
	public long getOriginalId() {
		return _id;
	}

	/**
	 * The user replied to; the recipient of a direct message.
	 */
	public String getInReplyToScreenName() {
		return _inReplyToScreenName;
	}

	public long getInReplyToStatusId() {
		final Status status = getStatus();
		return status == null ? -1L : status.getInReplyToStatusId();
	}

	public int getRetweetCount() {
		final Status status = getShownStatus();
		return status == null ? 0 : status.getRetweetCount();
	}

	public int getFavoriteCount() {
		final Status status = getShownStatus();
		return status == null ? 0 : status.getFavoriteCount();
	}

	public String getText() {
		final Status status = getShownStatus();
		if (status != null) {
			return status.getText();
		}
		if (_data instanceof DirectMessage) {
			return ((DirectMessage) _data).getText();
		}
		return _data instanceof User ? ((User) _data).getDescription() : "";
	}

	public Date getCreatedAt() {
		final Status status = getStatus();
		if (status != null) {
			return status.getCreatedAt();
		}
		if (_data instanceof DirectMessage) {
			return ((DirectMessage) _data).getCreatedAt();
		}
		return _data instanceof User ? ((User) _data).getCreatedAt() : null;
	}

	/**
	 * The web address of the shown status ("" for other items).
	 */
	public String getUrl() {
		final Status status = getShownStatus();
		return status == null ? ""
				: "https://twitter.com/" + status.getUser().getScreenName() + "/status/" + status.getId();
	}

	/**
	 * The kinds of the compose screen's reply preview (the same names as TweetDataType's).
	 */
	public enum Kind {
		message, status
	}

	/**
	 * The key of an item by the account's user id: "<userId>:<kind>:<id>" (StatusCache resolves the
	 * user id to the account's screen name, as in getKey).
	 */
	public static String createKey(long userId, String kind, long id) {
		return userId + ":" + kind + ":" + id;
	}

	/**
	 * The id at the end of an item key (for a user item, the user id).
	 */
	public static Long getOriginalId(String key) {
		return Long.valueOf(key.substring(key.lastIndexOf(':') + 1));
	}
}
