package net.galnoren.android.tweecha.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import net.galnoren.android.tweecha2.util.AccountManager;
import net.galnoren.android.util.AndroidUtils;
import net.galnoren.android.util.DialogUtils;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import java.text.NumberFormat;
import java.util.LinkedHashSet;
import java.util.Set;
import net.galnoren.Parameters;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.activity.RetweetedByActivity;
import net.galnoren.android.tweecha.core.cache.TweetDataCache;
import net.galnoren.android.tweecha.core.task.FavoriteTask;
import net.galnoren.android.tweecha.core.task.RetweetAndFavoriteTask;
import net.galnoren.android.tweecha.core.task.RetweetTask;
import net.galnoren.android.twitter.AccountData;
import net.galnoren.android.twitter.TweetData;
import net.galnoren.android.util.ViewUtils;
import twitter4j.Status;
import twitter4j.UserMentionEntity;

/**
 * Helpers of the core screens.
 */
public final class TweechaUtils {
	private TweechaUtils() {
	}

	/**
	 * The window background of the theme in force.
	 */
	public static void setBackground(Activity activity) {
		activity.getWindow().setBackgroundDrawableResource(AndroidUtils.isLightTheme(activity)
				? android.R.color.background_light : android.R.color.background_dark);
	}

	/**
	 * The consumer key of this package's edition (both versions use it).
	 */
	public static String getConsumerKey(Context context) {
		return TweechaPrimeUtils.TweechaClientType.get(context)._consumerKey;
	}

	public static String getConsumerSecret(Context context) {
		return TweechaPrimeUtils.TweechaClientType.get(context)._consumerSecret;
	}

	public static void showError(Context context, Throwable e, String message) {
		DialogUtils.showError(context, e, message);
	}

	public static Drawable getIcon(Context context, int resId) {
		return ContextCompat.getDrawable(context, resId);
	}

	/**
	 * Whether the Twicca plugins are on (the same preference as the newer screens'); tells the
	 * user when they are off.
	 */
	public static boolean confirmsTwiccaPluginsEnabled(Activity activity) {
		return AccountManager.canLaunchPlugin(activity);
	}

	/**
	 * Starts the camera app writing into a new media-store picture under Pictures/dir (the newer
	 * screens' camera start).
	 */
	public static void startCamera(Activity activity, int requestCode, String dir) {
		AccountManager.startCamera(activity, requestCode, dir);
	}

	/**
	 * The picture Uri prepared by the last startCamera, whatever the camera answered (even with
	 * no intent).
	 */
	public static Uri getStartCameraResult(Activity activity, Intent intent) {
		return AccountManager.getCameraUri(activity, intent);
	}


	/**
	 * The compose screen of the core version (named here rather than referenced).
	 */
	private static final String TWEET_ACTIVITY = "net.galnoren.android.tweecha.core.activity.TweetActivity";

	/**
	 * Context-menu items of the more button; 1 and 2 belong to the thumbnails' menu.
	 */
	public static final int MENU_MORE_REPLY = 101;
	public static final int MENU_MORE_QUOTE = 102;
	public static final int MENU_MORE_RETWEET = 103;
	public static final int MENU_MORE_FAVORITE = 104;
	public static final int MENU_MORE_SHARE = 105;

	/**
	 * The theme's button background on the buttons of the screen (when setBackground is set).
	 */
	public static void setButtonsBackground(Activity activity, boolean setBackground) {
		if (!setBackground) {
			return;
		}
		for (View button : ViewUtils.getButtons(ViewUtils.getRootView(activity))) {
			button.setBackgroundResource(android.R.drawable.btn_default);
		}
	}

	/**
	 * Sends the tweet to another app: menu_share the author, text and address, menu_share_text
	 * the text, menu_share_url the address.
	 */
	public static void share(int menuItemId, Activity activity, TweetData tweetData) {
		final String text;
		if (R.id.menu_share_text == menuItemId) {
			text = tweetData.getText();
		} else if (R.id.menu_share_url == menuItemId) {
			text = tweetData.getUrl();
		} else {
			text = "@" + shownScreenName(tweetData) + ": " + tweetData.getText() + " " + tweetData.getUrl();
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text.trim());
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Opens the compose screen quoting the tweet: style null links to it, "QT" and "RT" quote its
	 * text as a reply to it, "RTp" quotes its text without the reply.
	 */
	public static void quoteTweet(Activity activity, int requestCode, TweetData tweetData, String style) {
		final Intent intent = composeIntent(activity);
		final String author = shownScreenName(tweetData);
		if (style == null) {
			intent.putExtra("tweet_texts", " " + tweetData.getUrl());
		} else {
			intent.putExtra("tweet_texts", ("QT".equals(style) ? " QT @" : "RT @") + author + ": " + tweetData.getText());
			if (!"RTp".equals(style)) {
				intent.putExtra("in_reply_to_status_id", shownStatusId(tweetData));
				intent.putExtra("in_reply_to_screen_name", author);
			}
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Opens the compose screen replying to the tweet ("@author" and the other users it names,
	 * never the account), or answering the direct message.
	 */
	public static void reply(Activity activity, int requestCode, TweetData tweetData, AccountData account) {
		final Intent intent = composeIntent(activity);
		if (TweetData.TweetDataType.message == tweetData.getType()) {
			intent.putExtra("sender_screen_name", account.getScreenName().equals(tweetData.getScreenName())
					? tweetData.getInReplyToScreenName() : tweetData.getScreenName());
			intent.putExtra("tweet_texts", "");
		} else {
			final Set<String> names = new LinkedHashSet<String>();
			names.add(shownScreenName(tweetData));
			final Status status = tweetData.getShownStatus();
			if (status != null) {
				for (UserMentionEntity mention : status.getUserMentionEntities()) {
					names.add(mention.getScreenName());
				}
			}
			final StringBuilder text = new StringBuilder();
			for (String name : names) {
				if (!name.equalsIgnoreCase(account.getScreenName())) {
					text.append('@').append(name).append(' ');
				}
			}
			intent.putExtra("tweet_texts", text.toString());
			intent.putExtra("in_reply_to_status_id", shownStatusId(tweetData));
			intent.putExtra("in_reply_to_screen_name", shownScreenName(tweetData));
		}
		activity.startActivityForResult(intent, requestCode);
	}

	private static Intent composeIntent(Activity activity) {
		return new Intent().setClassName(activity, TWEET_ACTIVITY);
	}

	private static String shownScreenName(TweetData tweetData) {
		final Status status = tweetData.getShownStatus();
		return status != null ? status.getUser().getScreenName() : tweetData.getScreenName();
	}

	private static long shownStatusId(TweetData tweetData) {
		final Status status = tweetData.getShownStatus();
		return status != null ? status.getId() : tweetData.getOriginalId();
	}

	/**
	 * The users who retweeted the tweet (for a result).
	 */
	public static void openRetweetedBy(Activity activity, int requestCode, TweetData tweetData) {
		final Intent intent = new Intent(activity, RetweetedByActivity.class);
		intent.putExtra(RetweetedByActivity.KEY_STATUS_ID, shownStatusId(tweetData));
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Twitter's API does not list who liked a tweet: its page of likes opens in the browser.
	 */
	public static void seeWhoFavorited(Activity activity, TweetData tweetData) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tweetData.getUrl() + "/likes")));
	}

	public static void retweetAndFavorite(Activity activity, TweetData tweetData,
			RetweetAndFavoriteTask.RetweetAndFavoriteTaskListener listener) {
		new RetweetAndFavoriteTask(activity, tweetData, listener).execute2();
	}

	/**
	 * Retweets after the user confirms it.
	 */
	public static void retweet(final Activity activity, final TweetData tweetData,
			final RetweetTask.RetweetTaskListener listener) {
		DialogUtils.showConfirm(activity, activity.getString(R.string.dialog_confirm_retweet),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (DialogInterface.BUTTON_POSITIVE == which) {
							new RetweetTask(activity, tweetData, listener).execute2();
						}
					}
				});
	}

	/**
	 * Favourites the tweet, or takes the favourite back.
	 */
	public static void favorite(Activity activity, TweetData tweetData, FavoriteTask.FavoriteTaskListener listener) {
		new FavoriteTask(activity, tweetData, listener).execute2();
	}

	/**
	 * The more button's menu for the item whose key is the view's tag; returns the item (null,
	 * and no menu, when it cannot be read).
	 */
	public static TweetData createMenuMoreMenu(Activity activity, ContextMenu menu, View view) {
		final TweetData tweetData = TweetDataCache.getAndShowError(activity, (String) view.getTag());
		if (tweetData == null) {
			return null;
		}
		menu.setHeaderTitle(tweetData.getScreenNameWithMark());
		menu.add(Menu.NONE, MENU_MORE_REPLY, Menu.NONE, R.string.label_reply);
		if (TweetData.TweetDataType.status == tweetData.getType()) {
			menu.add(Menu.NONE, MENU_MORE_QUOTE, Menu.NONE, R.string.label_quote);
			menu.add(Menu.NONE, MENU_MORE_RETWEET, Menu.NONE, R.string.label_retweet);
			menu.add(Menu.NONE, MENU_MORE_FAVORITE, Menu.NONE, R.string.label_favorite);
			menu.add(Menu.NONE, MENU_MORE_SHARE, Menu.NONE, R.string.label_menu_share);
		}
		return tweetData;
	}

	/**
	 * Acts on an item of the more button's menu; false for other items or without an item.
	 */
	public static boolean onMenuMoreContextItemSelected(MenuItem item, final Activity activity, TweetData tweetData,
			AccountData account) {
		if (tweetData == null) {
			return false;
		}
		final TweetData target = tweetData.hasRetweetedStatus()
				? new TweetData(tweetData.getAccountScreenName(), tweetData.getStatus().getRetweetedStatus()) : tweetData;
		switch (item.getItemId()) {
		case MENU_MORE_REPLY:
			reply(activity, 0, target, account);
			return true;
		case MENU_MORE_QUOTE:
			quoteTweet(activity, 0, target, null);
			return true;
		case MENU_MORE_RETWEET:
			retweet(activity, target, new RetweetTask.RetweetTaskListener() {
				@Override
				public void onPostRetweet() {
				}
			});
			return true;
		case MENU_MORE_FAVORITE:
			favorite(activity, target, new FavoriteTask.FavoriteTaskListener() {
				@Override
				public void onPostFavorite(boolean favorited) {
				}
			});
			return true;
		case MENU_MORE_SHARE:
			share(R.id.menu_share, activity, target);
			return true;
		default:
			return false;
		}
	}

	/**
	 * A warning toast with the values of the request that failed.
	 */
	public static void showWarningToast(Context context, Exception e, Parameters parameters) {
		DialogUtils.showWarningToast(context, e, parameters == null ? null : parameters.toString());
	}

	public static TweetData createTweetData(Context context, String accountScreenName, Status status) {
		return new TweetData(accountScreenName, status);
	}

	/**
	 * value with the grouping of the device's language, e.g. 1,234.
	 */
	public static String formatDecimal(Context context, Long value) {
		return NumberFormat.getIntegerInstance(context.getResources().getConfiguration().locale).format(value);
	}
}
