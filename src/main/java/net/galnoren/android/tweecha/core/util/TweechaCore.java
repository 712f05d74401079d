package net.galnoren.android.tweecha.core.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TwitterFactoryHelper;
import net.galnoren.android.twitter.TwitterInfo;
import net.galnoren.android.util.DialogUtils;

import twitter4j.auth.AccessToken;

/**
 * The core screens' theme (the same preference as the tweecha2 screens'), current account and client.
 */
public final class TweechaCore {
	private TweechaCore() {
	}

	/**
	 * Call before super.onCreate.
	 */
	public static void setTheme(Activity activity) {
		activity.setTheme(Preferences.getThemeId(activity));
	}

	/**
	 * The current account; throws when none is selected or its row is gone.
	 */
	public static AccountData getAccount(Context context) throws Exception {
		final String key = TweechaPreference.getScreenName(context);
		if (key.length() == 0) {
			throw new IllegalStateException("No account is selected.");
		}
		final List<AccountData> accounts = new ArrayList<AccountData>();
		TweechaSQLiteOpenHelper.getInstance(context).selectAccount(key, accounts);
		if (accounts.isEmpty()) {
			throw new IllegalStateException("The account @" + key + " is not stored.");
		}
		return accounts.get(0);
	}

	/**
	 * The current account, or null after the error is shown.
	 */
	public static AccountData getAccountDataWithShowError(Activity activity) {
		try {
			return getAccount(activity);
		} catch (Exception e) {
			DialogUtils.showError(activity, e, null);
			return null;
		}
	}

	/**
	 * A client of the current account; without one, a client with the consumer only.
	 */
	public static TwitterInfo getTwitterInfo(Context context) {
		AccessToken accessToken = null;
		try {
			final AccountData account = getAccount(context);
			accessToken = new AccessToken(account.getToken(), account.getTokenSecret(), account.getUserId());
		} catch (Exception e) {
			// no account: the client signs nothing
		}
		return new TwitterInfo(TwitterFactoryHelper.create(context, TweechaUtils.getConsumerKey(context),
				TweechaUtils.getConsumerSecret(context), accessToken));
	}
}
