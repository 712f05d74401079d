package net.galnoren.android.tweecha2.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.model.TwitterSession;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.twitter.TwitterFactoryHelper;

import twitter4j.auth.AccessToken;

/**
 * The current account (Preferences' current key, read from the accounts table) and its Twitter
 * client.
 */
public final class TwitterClientProvider {
	private TwitterClientProvider() {
	}

	/**
	 * @throws IllegalStateException when no account is signed in
	 */
	public static Account getAccount(Context context) throws Exception {
		final String key = Preferences.getCurrentAccountKey(context);
		final List<Account> accounts = new ArrayList<Account>();
		if (key.length() > 0) {
			DataStore.getInstance(context).loadAccounts(key, accounts);
		}
		if (accounts.isEmpty()) {
			throw new IllegalStateException("No account is signed in.");
		}
		return accounts.get(0);
	}

	/**
	 * null when no account is signed in (or it cannot be read).
	 */
	public static Account getCurrentAccount(Context context) {
		try {
			return getAccount(context);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A client of the current account (null when there is none).
	 */
	public static TwitterSession getClient(Context context) {
		final Account account = getCurrentAccount(context);
		if (account == null) {
			return null;
		}
		final TwitterSession session = new TwitterSession();
		session.accessToken = new AccessToken(account.getToken(), account.getTokenSecret());
		session.twitter = TwitterFactoryHelper.create(context, AccountManager.getConsumerKey(context),
				AccountManager.getConsumerSecret(context), session.accessToken);
		return session;
	}
}
