package net.galnoren.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import twitter4j.DirectMessage;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.UserMentionEntity;

import android.content.Context;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * One item of the tweecha2 screens: a status or a direct message of an account, as a row of the
 * tweets table. Key: "<account screen name>:<kind>:<id>".
 */
public class NotificationItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum StatusKind {
		tweet, status, message, read_more, user
	}

	private final String account;
	private final StatusKind kind;
	private final long id;
	private final String userName;
	private final String targetScreenName;
	private final long inReplyToStatusId;
	private final Date createdAt;
	private final Serializable data;

	/** The addressees (screen names mentioned by a status, the recipient of a message). */
	public Collection<String> userNames = new ArrayList<String>();

	/**
	 * A status of the account (kind status).
	 */
	public NotificationItem(String account, Status status) {
		this(account, StatusKind.status, status.getId(), status.getUser().getScreenName(),
				status.getInReplyToScreenName(), status.getInReplyToStatusId(), status.getCreatedAt(), status);
		for (UserMentionEntity mention : status.getUserMentionEntities()) {
			userNames.add(mention.getScreenName());
		}
	}

	/**
	 * A direct message of the account (kind message); twitter4j's message has no names, so the
	 * sender's and the recipient's are given.
	 */
	public NotificationItem(String account, DirectMessage message, String senderScreenName, String recipientScreenName) {
		this(account, StatusKind.message, message.getId(), senderScreenName, recipientScreenName, -1,
				message.getCreatedAt(), message);
		userNames.add(recipientScreenName);
	}

	/**
	 * A row of the tweets table.
	 */
	public NotificationItem(String account, StatusKind kind, long id, String userName, String targetScreenName,
			long inReplyToStatusId, Date createdAt, Serializable data) {
		this.account = account;
		this.kind = kind;
		this.id = id;
		this.userName = userName;
		this.targetScreenName = targetScreenName;
		this.inReplyToStatusId = inReplyToStatusId;
		this.createdAt = createdAt;
		this.data = data;
	}

	/**
	 * The key of an item.
	 */
	public static String createKey(String accountScreenName, String kindName, long id) {
		return accountScreenName + ":" + kindName + ":" + id;
	}

	public String getAccount() {
		return account;
	}

	public StatusKind getKind() {
		return kind;
	}

	public String getDataId() {
		return type == null ? createKey(account, kind.name(), id) : createKey(account, type.name() + ":" + userId, id);
	}

	public long getId() {
		return id;
	}

	/**
	 * Author of a status, sender of a message.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Author of a status, recipient of a message.
	 */
	public String getScreenName() {
		return kind == StatusKind.message ? targetScreenName : userName;
	}

	/**
	 * The screen name a status replies to, the recipient of a message.
	 */
	public String getTargetScreenName() {
		return targetScreenName;
	}

	/**
	 * In-reply-to status id, 0 or less when none.
	 */
	public long getPreviousId() {
		return inReplyToStatusId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * The twitter4j Status or DirectMessage.
	 */
	public Serializable getData() {
		return data;
	}

	public Status getStatus() {
		return data instanceof Status ? (Status) data : null;
	}

	public boolean isRetweet() {
		return getStatus() != null && getStatus().isRetweet();
	}

	/**
	 * Key of the retweeted original.
	 */
	public String getSourceId() {
		return isRetweet() ? createKey(account, StatusKind.status.name(), getStatus().getRetweetedStatus().getId()) : null;
	}

	public boolean isFavorited() {
		return getStatus() != null && getStatus().isFavorited();
	}

	public String getText() {
		if (data instanceof Status) {
			return ((Status) data).getText();
		}
		return data instanceof DirectMessage ? ((DirectMessage) data).getText() : "";
	}

	/**
	 * The web address of a status.
	 */
	public String getUrl() {
		return "https://twitter.com/" + userName + "/status/" + id;
	}

	/**
	 * The media of a status (of its original, for a retweet).
	 */
	public MediaEntity[] getMediaEntities() {
		Status status = getStatus();
		if (status == null) {
			return new MediaEntity[0];
		}
		if (status.isRetweet()) {
			status = status.getRetweetedStatus();
		}
		return status.getMediaEntities();
	}

	/**
	 * The addresses of the pictures of a status (of its original, for a retweet).
	 */
	public String[] getMediaUrls() {
		final MediaEntity[] media = getMediaEntities();
		final String[] urls = new String[media.length];
		for (int i = 0; i < media.length; i++) {
			urls[i] = media[i].getMediaURLHttps() != null ? media[i].getMediaURLHttps() : media[i].getMediaURL();
		}
		return urls;
	}

	/**
	 * The id at the end of an item key (for a user item, the user id).
	 */
	public static Long parseUserId(String key) {
		return Long.valueOf(key.substring(key.lastIndexOf(':') + 1));
	}

	/**
	 * What another user did to the account (a notification of the user stream).
	 */
	public enum Type {
		retweet, favorite, follow, list
	}

	/** null for a status or a message. */
	private Type type;
	/** The other user's id (notifications). */
	private long userId;

	/** The notification text. */
	public String message;

	/**
	 * A notification of ownScreenName's account: user retweeted or favourited its status, followed
	 * it, or added it to list. Stored as kind type.name(), id = the status, list or user id, key
	 * "&lt;account&gt;:&lt;type&gt;:&lt;user id&gt;:&lt;id&gt;", data = the status, list or user.
	 */
	public NotificationItem(Context context, Type type, String ownScreenName, User user, Status status, UserList list) {
		this(ownScreenName, status != null ? StatusKind.status : StatusKind.user,
				status != null ? status.getId() : list != null ? list.getId() : user.getId(), user.getScreenName(),
				ownScreenName, -1, new Date(), status != null ? status : list != null ? list : user);
		this.type = type;
		this.userId = user.getId();
		switch (type) {
		case retweet:
			message = context.getString(R.string.notification_retweet, user.getScreenName(), status.getText());
			break;
		case favorite:
			message = context.getString(R.string.notification_favorite, user.getScreenName(), status.getText());
			break;
		case follow:
			message = context.getString(R.string.notification_follow, user.getScreenName());
			break;
		default:
			message = context.getString(R.string.notification_list, user.getScreenName(), list.getName());
			break;
		}
	}

	/**
	 * The kind column of the tweets table: the notification type, else the kind.
	 */
	public String getKindName() {
		return type != null ? type.name() : kind.name();
	}
}
