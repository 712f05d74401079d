package net.galnoren.android.tweecha2.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.galnoren.android.model.Account;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha2.model.DraftData;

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
}
