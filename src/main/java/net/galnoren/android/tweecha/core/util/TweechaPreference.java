package net.galnoren.android.tweecha.core.util;

import android.content.Context;
import android.preference.PreferenceManager;

import net.galnoren.android.tweecha2.util.Preferences;
import android.content.SharedPreferences;
import net.galnoren.android.graphics.GetImageTask;
import java.util.ArrayList;
import java.util.List;
import net.galnoren.android.model.UserListData;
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

	public enum ImageQualityType {
		high, medium, low
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Whether the detail screen closes after a reply, retweet or favourite (default false).
	 */
	public static boolean closesDetailViewAfterAction(Context context) {
		return prefs(context).getBoolean("close_detail_after_action", false);
	}

	public static boolean showsMenuMoreButtonOnDetailScreen(Context context) {
		return prefs(context).getBoolean("show_menu_more_button", true);
	}

	/**
	 * "left" puts the image viewer's buttons on the left (default "right").
	 */
	public static String getImageViewerButtonsLayout(Context context) {
		return prefs(context).getString("image_viewer_buttons_layout", "right");
	}

	public static boolean isShowingTheReplyNumberEnabled(Context context) {
		return prefs(context).getBoolean("show_reply_number", true);
	}

	/**
	 * Whether the detail screen fetches replies by itself (default false).
	 */
	public static boolean getsRepliesAutomatically(Context context) {
		return prefs(context).getBoolean("get_replies_automatically", false);
	}

	public static boolean showsOneLineName(Context context) {
		return prefs(context).getBoolean("one_line_name", false);
	}

	/**
	 * "high", "medium" or "low" (ImageQualityType names).
	 */
	public static String getImageQualityOnTimeline(Context context) {
		return prefs(context).getString("image_quality_timeline", ImageQualityType.medium.name());
	}

	public static String getImageQualityOnDetailScreen(Context context) {
		return prefs(context).getString("image_quality_detail", ImageQualityType.high.name());
	}

	/**
	 * invisible when hide_loading_animation is set, else the loading_animation value (default
	 * dynamic).
	 */
	public static GetImageTask.AnimationType getLoadingAnimationType(Context context) {
		if (prefs(context).getBoolean("hide_loading_animation", false)) {
			return GetImageTask.AnimationType.invisible;
		}
		try {
			return GetImageTask.AnimationType.valueOf(prefs(context).getString("loading_animation",
					GetImageTask.AnimationType.dynamic.name()));
		} catch (IllegalArgumentException e) {
			return GetImageTask.AnimationType.dynamic;
		}
	}

	public static boolean hidesThumbnailImages(Context context) {
		return prefs(context).getBoolean("hide_thumbnail_images", false);
	}

	/**
	 * The settings screen's "pro settings" switch.
	 */
	public static boolean isProSettingsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_pro_settings", false);
	}

	/**
	 * Whether a picked keyword is searched at once (the keyword screen's "search now" box).
	 */
	public static boolean searchesKeywordNow(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("search_keyword_now", false);
	}

	/**
	 * Texts over the limit go to the long-tweet service (off by default).
	 */
	public static boolean isTwitlongerEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("twitlonger", false);
	}

	/**
	 * "left" or "right" (the default).
	 */
	public static String getTweetButtonPosition(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tweet_button_position", "right");
	}

	/**
	 * Where photos are uploaded; only TWITTER is still served, the others are retired.
	 */
	public enum MediaProviderType {
		TWITTER, TWITPIC, YFROG
	}

	public static MediaProviderType getMediaProvider(Context context) {
		final String value = PreferenceManager.getDefaultSharedPreferences(context).getString("media_provider",
				MediaProviderType.TWITTER.name());
		try {
			return MediaProviderType.valueOf(value);
		} catch (IllegalArgumentException e) {
			return MediaProviderType.TWITTER;
		}
	}

	public static void setMediaProvider(Context context, MediaProviderType value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("media_provider", value.name()).apply();
	}

	/**
	 * Whether the tweet replied to starts expanded on the compose screen (off by default).
	 */
	public static boolean displaysOriginalInReply(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("display_original_in_reply", false);
	}

	/**
	 * What a tap on the photo button does: "open_menu" (the default), "select_photo" or
	 * "take_photo".
	 */
	public static String getCameraShortClick(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("camera_short_click", "open_menu");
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

	/**
	 * The colour label ("none", "red", "green", "blue") of one's own rows and of selected rows
	 * (default "blue").
	 */
	public static String getBackgroundColorOfMe(Context context) {
		return prefs(context).getString("background_color_of_me", "blue");
	}
}
