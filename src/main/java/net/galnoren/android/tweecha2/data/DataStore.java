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
import java.util.Map;
import java.util.WeakHashMap;

import net.galnoren.android.model.Account;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;

import twitter4j.User;
import net.galnoren.android.tweecha2.model.MuteSetting;
import net.galnoren.android.tweecha2.util.Preferences;
import java.util.TreeMap;
import net.galnoren.android.tweecha2.model.DraftData;
import net.galnoren.android.tweecha.core.data.KeywordData;

/**
 * The tweecha2 screens' access to the one database (TweechaSQLiteOpenHelper's).
 */
public class DataStore {
	/** One store for each database helper (an app has one). */
	private static final Map<TweechaSQLiteOpenHelper, DataStore> instances = new WeakHashMap<TweechaSQLiteOpenHelper, DataStore>();

	private final TweechaSQLiteOpenHelper helper;
	private final Context context;

	private DataStore(Context context) {
		helper = TweechaSQLiteOpenHelper.getInstance(context);
		this.context = context.getApplicationContext();
	}

	public static synchronized DataStore getInstance(Context context) {
		final TweechaSQLiteOpenHelper helper = TweechaSQLiteOpenHelper.getInstance(context);
		DataStore instance = instances.get(helper);
		if (instance == null) {
			instance = new DataStore(context);
			instances.put(helper, instance);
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
	 * Makes the account the newest one, the first of the lists, and the current one of both
	 * versions (its key and user id).
	 */
	public void setDefaultAccount(String key) {
		helper.updateAccountLoggedInAt(key);
		final List<Account> accounts = new ArrayList<Account>();
		try {
			loadAccounts(key, accounts);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Preferences.setCurrentAccountKey(context, key);
		Preferences.setCurrentUserId(context, accounts.get(0).getUserId());
	}

	/**
	 * Adds the drafts and templates to drafts by key, the latest saved or used first.
	 */
	public void loadDrafts(Map<String, DraftData> drafts) {
		helper.selectDrafts(drafts);
	}

	public boolean saveDraft(Context context, DraftData draft) {
		return helper.insertOrReplaceDraft(context, draft);
	}

	public void deleteDraft(String key) {
		helper.deleteDraft(key);
	}

	/**
	 * Records that the template was used (it comes first next time).
	 */
	public void selectTemplate(Context context, DraftData template) {
		helper.updateDraftUsedAt(template.getKey());
	}

	/**
	 * Who the account talks with most (category "sys:timeline" or "sys:mentions"); null when nobody.
	 */
	public String getAnalysis(String screenName, long userId, String category) {
		return helper.getTweechaAnalysisData(String.valueOf(userId), screenName, category);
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
			values.put("kind", item.getKindName());
			values.put("id", item.getId());
			values.put("user_name", item.getUserName());
			values.put("target_screen_name", item.getTargetScreenName());
			values.put("in_reply_to_status_id", item.getPreviousId());
			values.put("created_at", item.getCreatedAt() == null ? 0 : item.getCreatedAt().getTime());
			values.put("data", serialize(item.getData()));
			db.insertWithOnConflict("tweets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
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

	private TreeMap<String, MuteSetting> mutes = null;
	private int mutesVersion = -1;

	/**
	 * The mute rules by key, sorted; the map stays the same object while only the tweecha2 screens
	 * write (they keep it in step).
	 */
	public TreeMap<String, MuteSetting> getMutes() {
		if (mutes == null || mutesVersion != helper.getMuteVersion()) {
			final TreeMap<String, MuteSetting> map = new TreeMap<String, MuteSetting>();
			for (Object[] row : helper.selectMuteRows()) {
				final MuteSetting mute = new MuteSetting((String) row[0], (String) row[1], (Boolean) row[2]);
				map.put(mute.getKey(), mute);
			}
			mutes = map;
			mutesVersion = helper.getMuteVersion();
		}
		return mutes;
	}

	public void saveMute(MuteSetting mute) {
		final TreeMap<String, MuteSetting> map = getMutes();
		helper.insertOrReplaceMuteRow(mute.getKind(), mute.getValue(), mute.isEnabled());
		map.put(mute.getKey(), mute);
		mutesVersion = helper.getMuteVersion();
	}

	public void deleteMute(String key) {
		final TreeMap<String, MuteSetting> map = getMutes();
		helper.deleteMuteRow(key);
		map.remove(key);
		mutesVersion = helper.getMuteVersion();
	}

	/**
	 * Stores the keyword (a hashtag with its '#') as the newest one.
	 */
	public void addKeyword(KeywordData keyword) {
		helper.insertOrReplaceKeyword(keyword);
	}
}
