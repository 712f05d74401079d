package net.galnoren.android.tweecha2.cache;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.Account;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.twitter.TweetData;

/**
 * The compose screen's look-up of a stored item (the reply preview) in the tweets table.
 */
public final class StatusCache {
	private StatusCache() {
	}

	/**
	 * The stored item of key (TweetData.createKey: the account's user id, kind, id), or null.
	 */
	public static TweetData get(Context context, String key) {
		final String[] parts = key.split(":");
		if (parts.length != 3) {
			return null;
		}
		try {
			final long userId = Long.parseLong(parts[0]);
			final List<Account> accounts = new ArrayList<Account>();
			DataStore.getInstance(context).loadAccounts(null, accounts);
			for (Account account : accounts) {
				if (account.getUserId() == userId) {
					return TweetDataCache.get(context,
							TweetData.getKey(account.getScreenName(), parts[1], Long.parseLong(parts[2])));
				}
			}
		} catch (Exception e) {
			// an unreadable row counts as absent
		}
		return null;
	}
}
