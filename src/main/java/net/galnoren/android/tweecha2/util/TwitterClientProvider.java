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
 * The current account of the tweecha2 screens and its Twitter client.
 */
public final class TwitterClientProvider {
	private TwitterClientProvider() {
	}

	/**
	 * The current account, from the stored accounts; throws when there is none.
	 */
	public static Account getAccount(Context context) throws Exception {
		final List<Account> accounts = new ArrayList<Account>();
		DataStore.getInstance(context).loadAccounts(Preferences.getCurrentAccountKey(context), accounts);
		if (accounts.isEmpty()) {
			throw new IllegalStateException("No account is signed in.");
		}
		return accounts.get(0);
	}

	/**
	 * A client of the current account; null when none can be read.
	 */
	public static TwitterSession getSession(Context context) {
		try {
			final Account account = getAccount(context);
			final TwitterSession session = new TwitterSession();
			session.accessToken = new AccessToken(account.getToken(), account.getTokenSecret());
			session.twitter = TwitterFactoryHelper.create(context, AccountManager.getConsumerKey(context),
					AccountManager.getConsumerSecret(context), session.accessToken);
			return session;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
