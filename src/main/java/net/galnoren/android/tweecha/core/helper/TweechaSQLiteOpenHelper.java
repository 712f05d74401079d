package net.galnoren.android.tweecha.core.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.TreeMap;

import net.galnoren.android.tweecha.core.data.MuteData;
import net.galnoren.android.twitter.AccountData;

import twitter4j.User;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.tweecha2.util.Preferences;
import java.util.LinkedHashMap;
import net.galnoren.android.tweecha.core.data.KeywordData;
import net.galnoren.android.tweecha2.model.DraftData;

/**
 * The one database of both versions. The tweecha2 screens reach it through DataStore.
 * Accounts: key = screen name; the user is kept as a serialized twitter4j User, the icon as PNG.
 */
public class TweechaSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "store.db";
	private static final int DATABASE_VERSION = 1;

	/** One helper for each application object (an app has one). */
	private static final Map<Context, TweechaSQLiteOpenHelper> _instances = new WeakHashMap<Context, TweechaSQLiteOpenHelper>();

	private final Context _context;

	private TweechaSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_context = context;
	}

	public static synchronized TweechaSQLiteOpenHelper getInstance(Context context) {
		final Context application = context.getApplicationContext();
		TweechaSQLiteOpenHelper instance = _instances.get(application);
		if (instance == null) {
			instance = new TweechaSQLiteOpenHelper(application);
			_instances.put(application, instance);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE accounts (key TEXT PRIMARY KEY, user_id INTEGER, screen_name TEXT,"
				+ " token TEXT, token_secret TEXT, user BLOB, icon BLOB, logged_in_at INTEGER)");
		// items of both versions: key = "<account screen name>:<kind>:<id>", data = the serialized
		// twitter4j Status / DirectMessage / User
		db.execSQL("CREATE TABLE tweets (key TEXT PRIMARY KEY, account TEXT, kind TEXT, id INTEGER,"
				+ " user_name TEXT, target_screen_name TEXT, in_reply_to_status_id INTEGER, created_at INTEGER,"
				+ " data BLOB)");
		db.execSQL("CREATE TABLE drafts (key TEXT PRIMARY KEY, category TEXT, text TEXT,"
				+ " in_reply_to_status_id INTEGER, in_reply_to_screen_name TEXT, photo_path TEXT, updated_at INTEGER)");
		db.execSQL("CREATE TABLE keywords (key TEXT PRIMARY KEY, category TEXT, text TEXT, updated_at INTEGER)");
		db.execSQL("CREATE TABLE mutes (key TEXT PRIMARY KEY, kind TEXT, value TEXT, enabled INTEGER)");
		db.execSQL("CREATE TABLE screen_names (screen_name TEXT PRIMARY KEY, flag1 INTEGER, flag2 INTEGER,"
				+ " updated_at INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	/**
	 * Rows of the accounts table (all when key is null), newest logged_in_at first, each as
	 * {token, token secret, User, icon Bitmap or null}.
	 */
	public List<Object[]> selectAccountRows(String key) throws IOException, ClassNotFoundException {
		final List<Object[]> rows = new ArrayList<Object[]>();
		final Cursor c = getDatabase().query("accounts", new String[] { "token", "token_secret", "user", "icon" },
				key == null ? null : "key = ?", key == null ? null : new String[] { key }, null, null,
				"logged_in_at DESC");
		try {
			while (c.moveToNext()) {
				final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(2)));
				final User user = (User) in.readObject();
				final byte[] icon = c.getBlob(3);
				rows.add(new Object[] { c.getString(0), c.getString(1), user,
						icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length) });
			}
		} finally {
			c.close();
		}
		return rows;
	}

	public void selectAccount(String key, List<AccountData> list) throws IOException, ClassNotFoundException {
		for (Object[] row : selectAccountRows(key)) {
			list.add(new AccountData((String) row[0], (String) row[1], (User) row[2], (Bitmap) row[3]));
		}
	}

	/**
	 * Stores the account as the newest one.
	 */
	public void insertOrReplaceAccount(String token, String tokenSecret, User user, Bitmap icon) {
		final ContentValues values = new ContentValues();
		values.put("key", user.getScreenName());
		values.put("user_id", user.getId());
		values.put("screen_name", user.getScreenName());
		values.put("token", token);
		values.put("token_secret", tokenSecret);
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(user);
			out.close();
			values.put("user", bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (icon != null) {
			final ByteArrayOutputStream png = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.PNG, 100, png);
			values.put("icon", png.toByteArray());
		}
		values.put("logged_in_at", System.currentTimeMillis());
		getDatabase().insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void insertOrReplaceAccount(AccountData account) {
		insertOrReplaceAccount(account.getToken(), account.getTokenSecret(), account.getUser(), account.getIcon());
	}

	public void deleteAccount(String key) {
		getDatabase().delete("accounts", "key = ?", new String[] { key });
	}

	/**
	 * Makes the account the newest one, the first of the lists.
	 */
	public void updateAccountLoggedInAt(String key) {
		final ContentValues values = new ContentValues();
		values.put("logged_in_at", System.currentTimeMillis());
		getDatabase().update("accounts", values, "key = ?", new String[] { key });
	}

	/**
	 * Stores the items (a retweet also stores its original) in the tweets table.
	 */
	public void insertOrReplaceTweetData(TweetData[] items) {
		final SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			for (TweetData item : items) {
				if (item == null) {
					continue;
				}
				if (item.hasRetweetedStatus()) {
					insertOrReplaceTweetRow(db, new TweetData(item.getAccountScreenName(),
							item.getStatus().getRetweetedStatus()));
				}
				insertOrReplaceTweetRow(db, item);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static void insertOrReplaceTweetRow(SQLiteDatabase db, TweetData item) {
		final ContentValues values = new ContentValues();
		values.put("key", item.getKey());
		values.put("account", item.getAccountScreenName());
		values.put("kind", item.getType().name());
		values.put("id", item.getOriginalId());
		values.put("user_name", item.getScreenName());
		values.put("target_screen_name", item.getInReplyToScreenName());
		values.put("in_reply_to_status_id", item.getInReplyToStatusId());
		final java.util.Date createdAt = item.getCreatedAt();
		values.put("created_at", createdAt == null ? 0L : createdAt.getTime());
		values.put("data", serialize(item.getData()));
		db.insertWithOnConflict("tweets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static byte[] serialize(Object value) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final String[] TWEET_COLUMNS = { "account", "kind", "id", "user_name", "target_screen_name", "data" };

	private static TweetData toTweetData(Cursor c) throws IOException, ClassNotFoundException {
		final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(c.getBlob(5)));
		return new TweetData(c.getString(0), TweetData.TweetDataType.valueOf(c.getString(1)), c.getLong(2),
				c.getString(3), c.getString(4), (java.io.Serializable) in.readObject());
	}

	private List<TweetData> selectTweetData(String selection, String[] args, String orderBy)
			throws IOException, ClassNotFoundException {
		final List<TweetData> result = new ArrayList<TweetData>();
		final Cursor c = getDatabase().query("tweets", TWEET_COLUMNS, selection, args, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				result.add(toTweetData(c));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * The stored item of key, null when there is none.
	 */
	public TweetData selectTweetData(String key) throws IOException, ClassNotFoundException {
		final List<TweetData> items = selectTweetData("key = ?", new String[] { key }, null);
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * The stored replies to statusId read for the account, newest first.
	 */
	public List<TweetData> selectTweetDataByInReplyToStatusId(String accountScreenName, long statusId)
			throws IOException, ClassNotFoundException {
		return selectTweetData("account = ? AND kind = ? AND in_reply_to_status_id = ?",
				new String[] { accountScreenName, TweetData.TweetDataType.status.name(), String.valueOf(statusId) },
				"id DESC");
	}

	/**
	 * The stored direct messages between the two users, of the current account, newer (newer
	 * true) or older than originalId, newest first; empty when they cannot be read.
	 */
	public List<TweetData> selectConversationDMsData(boolean newer, String screenName, String inReplyToScreenName,
			long originalId) {
		try {
			return selectTweetData("account = ? AND kind = ? AND ((user_name = ? AND target_screen_name = ?)"
					+ " OR (user_name = ? AND target_screen_name = ?)) AND id " + (newer ? ">" : "<") + " ?",
					new String[] { Preferences.getCurrentAccountKey(_context), TweetData.TweetDataType.message.name(),
							screenName, inReplyToScreenName, inReplyToScreenName, screenName,
							String.valueOf(originalId) },
					"id DESC");
		} catch (Exception e) {
			return new ArrayList<TweetData>();
		}
	}

	/**
	 * Counts the writes to the mutes table; each version's map of the rules is read again when it
	 * is behind (the other version wrote).
	 */
	private int _muteVersion = 0;
	private TreeMap<String, MuteData> _mutes = null;
	private int _mutesVersion = -1;

	public int getMuteVersion() {
		return _muteVersion;
	}

	/**
	 * Rows of the mutes table, each as {kind, value, Boolean enabled}.
	 */
	public List<Object[]> selectMuteRows() {
		final List<Object[]> rows = new ArrayList<Object[]>();
		final Cursor c = getDatabase().query("mutes", new String[] { "kind", "value", "enabled" }, null, null, null,
				null, "key");
		try {
			while (c.moveToNext()) {
				rows.add(new Object[] { c.getString(0), c.getString(1), c.getInt(2) != 0 });
			}
		} finally {
			c.close();
		}
		return rows;
	}

	/**
	 * Key = kind + ":" + value.
	 */
	public void insertOrReplaceMuteRow(String kind, String value, boolean enabled) {
		final ContentValues values = new ContentValues();
		values.put("key", kind + ":" + value);
		values.put("kind", kind);
		values.put("value", value);
		values.put("enabled", enabled ? 1 : 0);
		getDatabase().insertWithOnConflict("mutes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		_muteVersion++;
	}

	public void deleteMuteRow(String key) {
		getDatabase().delete("mutes", "key = ?", new String[] { key });
		_muteVersion++;
	}

	/**
	 * The mute rules by key, sorted; the map stays the same object while only the core screens
	 * write (they keep it in step).
	 */
	public TreeMap<String, MuteData> getMute() {
		if (_mutes == null || _mutesVersion != _muteVersion) {
			final TreeMap<String, MuteData> mutes = new TreeMap<String, MuteData>();
			for (Object[] row : selectMuteRows()) {
				final MuteData mute = new MuteData((String) row[0], (String) row[1], (Boolean) row[2]);
				mutes.put(mute.getKey(), mute);
			}
			_mutes = mutes;
			_mutesVersion = _muteVersion;
		}
		return _mutes;
	}

	public void insertOrReplaceMute(MuteData mute) {
		final TreeMap<String, MuteData> mutes = getMute();
		insertOrReplaceMuteRow(mute.getCategory(), mute.getText(), mute.isEnabled());
		mutes.put(mute.getKey(), mute);
		_mutesVersion = _muteVersion;
	}

	public void deleteMute(String key) {
		final TreeMap<String, MuteData> mutes = getMute();
		deleteMuteRow(key);
		mutes.remove(key);
		_mutesVersion = _muteVersion;
	}

	/**
	 * Fills out with the keywords and hashtags of both pages, newest first, keyed by
	 * KeywordData.getKey. Both categories are read whatever the mode: each page picks its own.
	 */
	public void selectKeyword(LinkedHashMap<String, KeywordData> out, boolean hashtagMode) {
		final Cursor c = getDatabase().query("keywords", new String[] { "category", "text" }, null, null, null,
				null, "updated_at DESC, rowid DESC");
		try {
			while (c.moveToNext()) {
				final KeywordData data = new KeywordData(c.getString(0), c.getString(1));
				out.put(data.getKey(), data);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Stores the keyword as the newest one.
	 */
	public void insertOrReplaceKeyword(KeywordData data) {
		final ContentValues values = new ContentValues();
		values.put("key", data.getKey());
		values.put("category", data.getCategory());
		values.put("text", data.getText());
		values.put("updated_at", System.currentTimeMillis());
		getDatabase().insertWithOnConflict("keywords", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteKeyword(String key) {
		getDatabase().delete("keywords", "key = ?", new String[] { key });
	}

	/**
	 * Saves the draft or template; one saved for the first time (its key is still its category)
	 * gets a key of its own, "<category>_<n>", set on draft.
	 */
	public boolean insertOrReplaceDraft(Context context, DraftData draft) {
		final SQLiteDatabase db = getDatabase();
		if (draft.getKey() == null || draft.getKey().equals(draft.getCategory())) {
			final Cursor c = db.rawQuery("SELECT COALESCE(MAX(rowid), 0) + 1 FROM drafts", null);
			try {
				c.moveToFirst();
				draft.setKey(draft.getCategory() + "_" + c.getLong(0));
			} finally {
				c.close();
			}
		}
		final ContentValues values = new ContentValues();
		values.put("key", draft.getKey());
		values.put("category", draft.getCategory());
		values.put("text", draft.getText());
		values.put("in_reply_to_status_id", draft.getInReplyToStatusId());
		values.put("in_reply_to_screen_name", draft.getInReplyToScreenName());
		values.put("photo_path", draft.getPhotoPath());
		values.put("updated_at", System.currentTimeMillis());
		return db.insertWithOnConflict("drafts", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	public void deleteDraft(String key) {
		getDatabase().delete("drafts", "key = ?", new String[] { key });
	}

	/**
	 * Drafts and templates, the latest saved or used first.
	 */
	public void selectDrafts(Map<String, DraftData> drafts) {
		final Cursor c = getDatabase().query("drafts", new String[] { "key", "category", "text",
				"in_reply_to_status_id", "in_reply_to_screen_name", "photo_path" }, null, null, null, null,
				"updated_at DESC, rowid DESC");
		try {
			while (c.moveToNext()) {
				final DraftData draft = new DraftData(c.getString(1), c.getString(2), c.getLong(3), c.getString(4),
						c.getString(5));
				draft.setKey(c.getString(0));
				drafts.put(draft.getKey(), draft);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Marks the draft (a template) as just used, so it comes first.
	 */
	public void updateDraftUsedAt(String key) {
		final ContentValues values = new ContentValues();
		values.put("updated_at", System.currentTimeMillis());
		getDatabase().update("drafts", values, "key = ?", new String[] { key });
	}

	/**
	 * Who the account talks with most, from the stored items: "sys:timeline" counts the authors of
	 * the account's timeline items, "sys:mentions" the authors of the replies to it. The top three
	 * as "@name(count) ...", or null when there is nobody (the account itself not counted).
	 */
	public String getTweechaAnalysisData(String accountName, String accountScreenName, String key) {
		final boolean mentions = "sys:mentions".equals(key);
		final String where = mentions
				? "account = ? AND kind = 'status' AND lower(target_screen_name) = lower(?) AND lower(user_name) <> lower(?)"
				: "account = ? AND kind = 'status' AND lower(user_name) <> lower(?)";
		final Cursor c = getDatabase().rawQuery("SELECT user_name, COUNT(*) AS n FROM tweets WHERE " + where
				+ " GROUP BY lower(user_name) ORDER BY n DESC, user_name LIMIT 3",
				mentions ? new String[] { accountScreenName, accountScreenName, accountScreenName }
						: new String[] { accountScreenName, accountScreenName });
		final StringBuilder b = new StringBuilder();
		try {
			while (c.moveToNext()) {
				if (b.length() > 0) {
					b.append(' ');
				}
				b.append('@').append(c.getString(0)).append('(').append(c.getInt(1)).append(')');
			}
		} finally {
			c.close();
		}
		return b.length() == 0 ? null : b.toString();
	}
}
