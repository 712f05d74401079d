package net.galnoren.android.tweecha.core.util;

import android.app.Activity;

import net.galnoren.android.tweecha2.util.Preferences;
import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import net.galnoren.android.tweecha.core.helper.TweechaSQLiteOpenHelper;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TwitterFactoryHelper;
import net.galnoren.android.twitter.TwitterInfo;
import twitter4j.auth.AccessToken;
import net.galnoren.android.util.DialogUtils;

/**
 * The core screens' theme (the same preference as the tweecha2 screens').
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
	 * The current account (the screen-name preference) from the accounts table; throws when there
	 * is none.
	 */
	public static AccountData getAccount(Context context) throws IOException, ClassNotFoundException {
		final String screenName = TweechaPreference.getScreenName(context);
		final List<AccountData> accounts = new ArrayList<AccountData>();
		if (screenName.length() > 0) {
			TweechaSQLiteOpenHelper.getInstance(context).selectAccount(screenName, accounts);
		}
		if (accounts.isEmpty()) {
			throw new IllegalStateException("No account is signed in.");
		}
		return accounts.get(0);
	}

	/**
	 * The client of the current account; without one, a client that has only the consumer.
	 */
	public static TwitterInfo getTwitterInfo(Context context) {
		AccessToken accessToken = null;
		try {
			final AccountData account = getAccount(context);
			accessToken = new AccessToken(account.getToken(), account.getTokenSecret());
		} catch (Exception e) {
			// no account: calls that need one fail at Twitter
		}
		return new TwitterInfo(TwitterFactoryHelper.create(context, TweechaUtils.getConsumerKey(context),
				TweechaUtils.getConsumerSecret(context), accessToken));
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
}
