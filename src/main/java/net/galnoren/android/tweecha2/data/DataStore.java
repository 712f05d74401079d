package net.galnoren.android.tweecha2.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;

import twitter4j.User;

/**
 * The tweecha2 screens' access to the one database (TweechaSQLiteOpenHelper's).
 */
public class DataStore {
	private static DataStore instance = null;

	private final TweechaSQLiteOpenHelper helper;

	private DataStore(Context context) {
		helper = TweechaSQLiteOpenHelper.getInstance(context);
	}

	public static synchronized DataStore getInstance(Context context) {
		if (instance == null || instance.helper != TweechaSQLiteOpenHelper.getInstance(context)) {
			instance = new DataStore(context);
		}
		return instance;
	}

	public SQLiteDatabase getDatabase() {
		return helper.getDatabase();
	}

	/**
	 * Adds the stored accounts (only the one of key, when key is set) to list, newest first.
	 */
	public void loadAccounts(String key, List<Account> list) throws IOException, ClassNotFoundException {
		for (Object[] row : helper.selectAccountRows(key)) {
			list.add(new Account((String) row[0], (String) row[1], (User) row[2], (Bitmap) row[3]));
		}
	}

	public void saveAccount(Account account) {
		helper.insertOrReplaceAccount(account.getToken(), account.getTokenSecret(), account.getUser(), account.getIcon());
	}

	public void deleteAccount(String key) {
		helper.deleteAccount(key);
	}

	/**
	 * Makes the account the newest one, the first of the lists.
	 */
	public void setDefaultAccount(String key) {
		helper.updateAccountLoggedInAt(key);
	}

	/**
	 * Stores the items in the tweets table (a retweet also stores its original).
	 */
	public void save(NotificationItem[] items) {
		final SQLiteDatabase db = getDatabase();
		for (NotificationItem item : items) {
			if (item.isRetweet()) {
				save(new NotificationItem[] { new NotificationItem(item.getAccount(), item.getStatus().getRetweetedStatus()) });
			}
			final ContentValues values = new ContentValues();
			values.put("key", item.getDataId());
			values.put("account", item.getAccount());
			values.put("kind", item.getKind().name());
			values.put("id", item.getId());
			values.put("user_name", item.getUserName());
			values.put("target_screen_name", item.getTargetScreenName());
			values.put("in_reply_to_status_id", item.getPreviousId());
			values.put("created_at", item.getCreatedAt() == null ? 0 : item.getCreatedAt().getTime());
			values.put("data", serialize(item.getData()));
			db.insertWithOnConflict("tweets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public void saveNotifications(NotificationItem[] items) {
		save(items);
	}

	/**
	 * The stored item of key, or null.
	 */
	public NotificationItem load(String key) {
		final List<NotificationItem> items = query("key = ?", new String[] { key });
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * The account's stored replies of authorName to the status, newest first.
	 */
	public List<NotificationItem> findReplies(String accountScreenName, String authorName, long statusId) {
		return query("account = ? AND kind = ? AND in_reply_to_status_id = ? AND target_screen_name = ?",
				new String[] { accountScreenName, NotificationItem.StatusKind.status.name(), String.valueOf(statusId), authorName });
	}

	/**
	 * The stored messages between userName and partnerScreenName, newest first: newer than id
	 * (newer = true) or older.
	 */
	public List<NotificationItem> findRelated(boolean newer, String userName, String partnerScreenName, long id) {
		return query("kind = ? AND account IN (?, ?) AND ((user_name = ? AND target_screen_name = ?)"
				+ " OR (user_name = ? AND target_screen_name = ?)) AND id " + (newer ? ">" : "<") + " ?",
				new String[] { NotificationItem.StatusKind.message.name(), userName, partnerScreenName, userName,
						partnerScreenName, partnerScreenName, userName, String.valueOf(id) });
	}

	private List<NotificationItem> query(String selection, String[] args) {
		final List<NotificationItem> items = new ArrayList<NotificationItem>();
		final Cursor c = getDatabase().query("tweets", new String[] { "account", "kind", "id", "user_name",
				"target_screen_name", "in_reply_to_status_id", "created_at", "data" }, selection, args, null, null, "id DESC");
		try {
			while (c.moveToNext()) {
				final NotificationItem item = new NotificationItem(c.getString(0),
						NotificationItem.StatusKind.valueOf(c.getString(1)), c.getLong(2), c.getString(3), c.getString(4),
						c.getLong(5), new Date(c.getLong(6)), deserialize(c.getBlob(7)));
				if (item.getStatus() != null) {
					item.userNames.addAll(new NotificationItem(item.getAccount(), item.getStatus()).userNames);
				} else if (item.getKind() == NotificationItem.StatusKind.message) {
					item.userNames.add(item.getTargetScreenName());
				}
				items.add(item);
			}
		} finally {
			c.close();
		}
		return items;
	}

	private static byte[] serialize(Serializable data) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(data);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Serializable deserialize(byte[] bytes) {
		try {
			return (Serializable) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
