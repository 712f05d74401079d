package net.galnoren.android.tweecha2.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.model.ThemeResources;
import net.galnoren.android.graphics.GetImageTask;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import net.galnoren.android.model.UserListData;

/**
 * Typed preferences of the tweecha2 screens, in the one preference file of both versions.
 * The current account: key (its screen name) and user id.
 */
public final class Preferences {
	private static final String KEY_SCREEN_NAME = "screen_name";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_COLOR_THEME = "color_theme";

	private Preferences() {
	}

	private static SharedPreferences get(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * "" when there is no current account.
	 */
	public static String getCurrentAccountKey(Context context) {
		return get(context).getString(KEY_SCREEN_NAME, "");
	}

	/**
	 * null clears it.
	 */
	public static void setCurrentAccountKey(Context context, String key) {
		if (key == null) {
			get(context).edit().remove(KEY_SCREEN_NAME).apply();
		} else {
			get(context).edit().putString(KEY_SCREEN_NAME, key).apply();
		}
	}

	public static void setCurrentUserId(Context context, long userId) {
		get(context).edit().putLong(KEY_USER_ID, userId).apply();
	}

	/**
	 * The style of the chosen colour theme: dark, or light by default.
	 */
	public static int getThemeId(Context context) {
		return "dark".equals(get(context).getString(KEY_COLOR_THEME, null)) ? R.style.AppTheme_Dark : R.style.AppTheme;
	}

	/**
	 * The app tweets are sent with: this app, or the official Twitter app.
	 */
	public enum TweetAppType {
		this_app, tweecha_app_twitter_app
	}

	public static TweetAppType getAppType(Context context) {
		final String value = get(context).getString("tweet_app", TweetAppType.this_app.name());
		for (TweetAppType type : TweetAppType.values()) {
			if (type.name().equals(value)) {
				return type;
			}
		}
		return TweetAppType.this_app;
	}

	/**
	 * The resources of the chosen colour theme.
	 */
	public static ThemeResources getTheme(Context context) {
		return new ThemeResources(getThemeId(context) == R.style.AppTheme);
	}

	/**
	 * Whether the detail screen closes after an action.
	 */
	public static boolean canFinish(Context context) {
		return get(context).getBoolean("close_detail_after_action", false);
	}

	/**
	 * Whether the detail screen shows its more button.
	 */
	public static boolean showMoreButton(Context context) {
		return get(context).getBoolean("show_menu_more_button", true);
	}

	/**
	 * Whether the number of fetched replies is told.
	 */
	public static boolean shouldNotifyReplies(Context context) {
		return get(context).getBoolean("show_reply_number", true);
	}

	/**
	 * Whether the detail screen fetches replies by itself.
	 */
	public static boolean shouldReloadReplies(Context context) {
		return get(context).getBoolean("get_replies_automatically", false);
	}

	/**
	 * Keys read by name (key = name()).
	 */
	public enum Key {
		/** boolean, true by default: the video player follows the sensor. */
		auto_rotate_video
	}

	/**
	 * The loading animation of images (the same setting as the core screens').
	 */
	public static GetImageTask.AnimationType getImageLoadSetting(Context context) {
		return TweechaPreference.getLoadingAnimationType(context);
	}

	/**
	 * The lists stored for userId (key "user_lists:&lt;userId&gt;", a JSON array read by both
	 * versions); an empty mutable list when none is stored.
	 */
	public static List<UserListData> getUserLists(Context context, long userId) {
		final List<UserListData> lists = new ArrayList<UserListData>();
		final String text = get(context).getString("user_lists:" + userId, null);
		if (text == null) {
			return lists;
		}
		try {
			final JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				final JSONObject o = array.getJSONObject(i);
				final UserListData list = new UserListData();
				list.id = o.optLong("id");
				list._slug = o.optString("slug");
				list.name = list._name = o.optString("name");
				list.description = o.optString("description");
				list.isPublic = list._isPublic = o.optBoolean("isPublic");
				list.userId = list._ownerId = o.optLong("ownerId");
				lists.add(list);
			}
		} catch (JSONException e) {
			// an unreadable value counts as no stored lists
		}
		return lists;
	}

	public static void saveUserLists(Context context, long userId, List<UserListData> lists) {
		final JSONArray array = new JSONArray();
		try {
			for (UserListData list : lists) {
				array.put(new JSONObject().put("id", list.id).put("slug", list._slug).put("name", list.name)
						.put("description", list.description).put("isPublic", list.isPublic)
						.put("ownerId", list.userId));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		get(context).edit().putString("user_lists:" + userId, array.toString()).apply();
	}

	/**
	 * The current account's user id (0 when none).
	 */
	public static long getCurrentUserId(Context context) {
		return get(context).getLong(KEY_USER_ID, 0);
	}

	/**
	 * Polling: the "notification" switch, off by default.
	 */
	public static boolean isPollingEnabled(Context context) {
		return get(context).getBoolean("notification", false);
	}

	/**
	 * Minutes from one poll to the next ("notification_interval", 15 by default).
	 */
	public static int getPollingInterval(Context context) {
		return Integer.parseInt(get(context).getString("notification_interval", "15"));
	}

	/**
	 * Polling and one of its kinds (off by default, as the settings screen shows them).
	 */
	private static boolean isPolled(Context context, String key) {
		return isPollingEnabled(context) && get(context).getBoolean(key, false);
	}

	public static boolean isMentionsEnabled(Context context) {
		return isPolled(context, "notify_mentions");
	}

	public static boolean isTimelineNotifyEnabled(Context context) {
		return isPolled(context, "notify_timeline");
	}

	/**
	 * Whether the notification shows the timeline (a polling kind as well).
	 */
	public static boolean isTimelineVisibleEnabled(Context context) {
		return isPolled(context, "show_timeline");
	}

	public static boolean isDirectMessageEnabled(Context context) {
		return isPolled(context, "notify_direct_messages");
	}

	/**
	 * Real-time notifications through the user stream; each event kind has its own switch, all
	 * off by default.
	 */
	public static boolean isStreamNotificationEnabled(Context context) {
		return get(context).getBoolean("stream_notification", false);
	}

	public static boolean isRetweetNotificationEnabled(Context context) {
		return get(context).getBoolean("notify_retweet", false);
	}

	public static boolean isMentionNotificationEnabled(Context context) {
		return get(context).getBoolean("notify_mention", false);
	}

	public static boolean isStatusNotificationEnabled(Context context) {
		return get(context).getBoolean("notify_status", false);
	}

	public static boolean isUserTweetNotificationEnabled(Context context) {
		return get(context).getBoolean("notify_user_tweet", false);
	}

	public static boolean isDirectMessageNotificationEnabled(Context context) {
		return get(context).getBoolean("notify_direct_message", false);
	}

	public static boolean isFavoriteNotificationEnabled(Context context) {
		return get(context).getBoolean("notify_favorite", false);
	}

	public static boolean isFollowNotificationEnabled(Context context) {
		return get(context).getBoolean("notify_follow", false);
	}

	public static boolean isListNotificationEnabled(Context context) {
		return get(context).getBoolean("notify_list", false);
	}

	/**
	 * Whether the account watches userId's tweets (key "notify_user:&lt;accountId&gt;:&lt;userId&gt;").
	 */
	public static boolean shouldNotifyUser(Context context, long accountId, long userId) {
		return get(context).getBoolean("notify_user:" + accountId + ":" + userId, false);
	}
}
