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
 * The current account (the screen-name preference and the accounts table) and a Twitter client
 * built from its stored tokens.
 */
public final class TwitterClientProvider {
	private TwitterClientProvider() {
	}

	/**
	 * Throws when no account is selected or its row is gone.
	 */
	public static Account getAccount(Context context) throws Exception {
		final String key = Preferences.getCurrentAccountKey(context);
		if (key.length() == 0) {
			throw new IllegalStateException("No account is selected.");
		}
		final List<Account> accounts = new ArrayList<Account>();
		DataStore.getInstance(context).loadAccounts(key, accounts);
		if (accounts.isEmpty()) {
			throw new IllegalStateException("The account @" + key + " is not stored.");
		}
		return accounts.get(0);
	}

	/**
	 * null when there is no usable account.
	 */
	public static Account getCurrentAccount(Context context) {
		try {
			return getAccount(context);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A client of the current account; without an account, a client with the consumer only.
	 */
	public static TwitterSession getSession(Context context) {
		final Account account = getCurrentAccount(context);
		final TwitterSession session = new TwitterSession();
		if (account != null) {
			session.accessToken = new AccessToken(account.getToken(), account.getTokenSecret(), account.getUserId());
		}
		session.twitter = TwitterFactoryHelper.create(context, AccountManager.getConsumerKey(context),
				AccountManager.getConsumerSecret(context), session.accessToken);
		return session;
	}
}
