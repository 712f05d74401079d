package net.galnoren.android.tweecha.core.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import net.galnoren.android.model.UserListData;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.twitter.TwitterUserList;

/**
 * Typed preferences of the core screens; the current account is the same one as the tweecha2
 * screens'.
 */
public final class TweechaPreference {
	private TweechaPreference() {
	}

	public static boolean isGpuRenderingForced(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_accelaration", false);
	}

	/**
	 * The current account's screen name, "" when there is none.
	 */
	public static String getScreenName(Context context) {
		return Preferences.getCurrentAccountKey(context);
	}

	/**
	 * null clears it.
	 */
	public static void setScreenName(Context context, String screenName) {
		Preferences.setCurrentAccountKey(context, screenName);
	}

	public static void setUserId(Context context, long userId) {
		Preferences.setCurrentUserId(context, userId);
	}

	/**
	 * The lists stored for userId, in the same store as the tweecha2 screens'.
	 */
	public static List<TwitterUserList> getTwitterUserLists(Context context, long userId) {
		return new ArrayList<TwitterUserList>(Preferences.getUserLists(context, userId));
	}

	public static void setTwitterUserLists(Context context, long userId, List<TwitterUserList> lists) {
		final List<UserListData> stored = new ArrayList<UserListData>();
		for (TwitterUserList list : lists) {
			if (list instanceof UserListData) {
				stored.add((UserListData) list);
			} else {
				final UserListData data = new UserListData();
				data._slug = list._slug;
				data.name = data._name = list._name;
				data.isPublic = data._isPublic = list._isPublic;
				data.userId = data._ownerId = list._ownerId;
				stored.add(data);
			}
		}
		Preferences.saveUserLists(context, userId, stored);
	}
}
