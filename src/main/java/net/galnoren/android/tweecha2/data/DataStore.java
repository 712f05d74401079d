package net.galnoren.android.tweecha2.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import net.galnoren.android.model.Account;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha2.model.MuteSetting;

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
}
