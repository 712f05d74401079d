package net.galnoren.android.tweecha2.util;

import net.galnoren.android.model.TwitterSession;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.text.NumberFormat;

import net.galnoren.LogParams;
import net.galnoren.android.model.Account;
import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.tweecha.activity.VideoPlayerActivity;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.tweecha2.ImageViewPagerActivity;
import net.galnoren.android.tweecha2.action.FavoriteActions;
import net.galnoren.android.tweecha2.action.RetweetActions;
import net.galnoren.android.tweecha2.action.RetweetFavoriteActions;
import net.galnoren.android.tweecha2.activity.RetweetedByActivity;
import net.galnoren.android.tweecha2.data.DataStore;
import net.galnoren.android.tweecha2.db.TweetRepository;
import net.galnoren.android.tweecha2.helper.TweetUiUtils;
import net.galnoren.android.util.ClipboardHelper;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.util.media.IntentKeys;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.Twitter;
import net.galnoren.android.util.PreferenceUtils;
import net.galnoren.android.twitter.TwitterUtils;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;

/**
 * Setup of the tweecha2 screens (theme, layout, title), their errors and the consumer of this
 * edition.
 */
public final class AccountManager {
	private AccountManager() {
	}

	/**
	 * Call before super.onCreate.
	 */
	public static void applyTheme(Activity activity) {
		activity.setTheme(Preferences.getThemeId(activity));
	}

	/**
	 * On resume: a screen whose theme is no longer the chosen one is created again.
	 */
	public static void refreshTheme(Activity activity) {
		if (!TweetUiUtils.isReady(activity)) {
			activity.recreate();
		}
	}

	public static void setupLayout(Activity activity, int layoutResId, int titleResId) {
		activity.setContentView(layoutResId);
		activity.setTitle(titleResId);
	}

	public static String getConsumerKey(Context context) {
		return TweechaUtils.getConsumerKey(context);
	}

	public static String getConsumerSecret(Context context) {
		return TweechaUtils.getConsumerSecret(context);
	}

	/** Context-menu ids of the "more" menu of a row (1 and 2 are the thumbnail's). */
	private static final int MENU_REPLY = 11;
	private static final int MENU_OPEN_MEDIA = 12;
	private static final int MENU_COPY = 13;
	private static final int MENU_SHARE_TEXT = 14;
	private static final int MENU_SAVE_IMAGE = 1;
	private static final int MENU_OPEN_IMAGE_VIEWER = 2;

	/** The compose screen (tweecha2 TweetActivity). */
	private static final String TWEET_ACTIVITY = "net.galnoren.android.tweecha2.activity.TweetActivity";

	/**
	 * How a tweet is quoted: as a link (quote tweet), or its text as QT / RT, with or without the
	 * in-reply-to.
	 */
	public enum ShareAction {
		link_to_tweet, qt_with_in_reply_to, rt_with_in_reply_to, rt_without_in_reply_to
	}

	public static void setupLayout(Activity activity, int layoutResId, int titleResId, boolean background, boolean buttons) {
		setupLayout(activity, layoutResId, titleResId);
		if (background) {
			TweechaUtils.setBackground(activity);
		}
	}

	/**
	 * Shows the action bar, with the home button when home is true.
	 */
	public static void setupActionBar(Activity activity, boolean home) {
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
			((AppCompatActivity) activity).getSupportActionBar().show();
			((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(home);
		}
	}

	public static void showError(Context context, Throwable e, String message) {
		DialogUtils.showError(context, e, message);
	}

	/**
	 * A warning toast with the error and what was being done.
	 */
	public static void reportError(Context context, Exception e, LogParams params) {
		Toast.makeText(context, e.getMessage() + " " + params, Toast.LENGTH_LONG).show();
	}

	/**
	 * The indeterminate progress of the action bar.
	 */
	public static void setLoading(Activity activity, boolean loading) {
		activity.setProgressBarIndeterminateVisibility(loading);
	}

	/**
	 * The account's item of a status.
	 */
	public static NotificationItem toItem(Context context, String accountScreenName, Status status) {
		return new NotificationItem(accountScreenName, status);
	}

	/**
	 * A count with grouping ("1,234").
	 */
	public static String formatCount(Context context, long count) {
		return NumberFormat.getIntegerInstance().format(count);
	}

	/**
	 * The item whose author the actions are about: the original of a retweet, else the item;
	 * null for null.
	 */
	public static NotificationItem findUser(Context context, NotificationItem item) {
		if (item == null) {
			return null;
		}
		if (item.isRetweet()) {
			return new NotificationItem(item.getAccount(), item.getStatus().getRetweetedStatus());
		}
		return item;
	}

	/**
	 * Opens the compose screen for a reply (a message: for the answer to its sender); its
	 * RESULT_OK comes back with requestCode. The compose screen itself hands the text to the
	 * official app when that is the chosen tweet app.
	 */
	public static void reply(Activity activity, int requestCode, NotificationItem item, Account account, Preferences.TweetAppType appType) {
		final Intent intent = new Intent().setClassName(activity, TWEET_ACTIVITY);
		if (NotificationItem.StatusKind.message == item.getKind()) {
			final String partner = account.getScreenName().equals(item.getUserName()) ? item.getTargetScreenName() : item.getUserName();
			intent.putExtra("sender_screen_name", partner);
		} else {
			final NotificationItem original = findUser(activity, item);
			final StringBuilder text = new StringBuilder("@" + original.getUserName() + " ");
			for (String name : original.userNames) {
				if (!name.equalsIgnoreCase(original.getUserName()) && !name.equalsIgnoreCase(account.getScreenName())) {
					text.append("@").append(name).append(" ");
				}
			}
			intent.putExtra("in_reply_to_status_id", original.getId());
			intent.putExtra("in_reply_to_screen_name", original.getUserName());
			intent.putExtra("tweet_texts", text.toString());
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The quote of a tap on the quote button: a quote tweet (the link); the other styles are in
	 * the quote-style popup.
	 */
	public static void quote(Activity activity, int requestCode, int anchorViewId, NotificationItem item,
			Preferences.TweetAppType appType, PopupMenu.OnMenuItemClickListener listener) {
		shareTweet(activity, requestCode, item, ShareAction.link_to_tweet, appType);
	}

	/**
	 * Opens the compose screen with the tweet quoted in the given style.
	 */
	public static void shareTweet(Activity activity, int requestCode, NotificationItem item, ShareAction action, Preferences.TweetAppType appType) {
		final NotificationItem original = findUser(activity, item);
		final Intent intent = new Intent().setClassName(activity, TWEET_ACTIVITY);
		final String quoted = "@" + original.getUserName() + ": " + original.getText();
		if (ShareAction.link_to_tweet == action) {
			intent.putExtra("quoted_tweet_url", original.getUrl());
		} else {
			intent.putExtra("tweet_texts", (ShareAction.qt_with_in_reply_to == action ? " QT " : " RT ") + quoted);
			if (ShareAction.rt_without_in_reply_to != action) {
				intent.putExtra("in_reply_to_status_id", original.getId());
				intent.putExtra("in_reply_to_screen_name", original.getUserName());
			}
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * menu_share (name, text and address), menu_share_text, menu_share_url: a SEND intent.
	 */
	public static void handleMenuItem(int itemId, Activity activity, NotificationItem item) {
		final NotificationItem original = findUser(activity, item);
		final String text;
		if (itemId == R.id.menu_share_text) {
			text = original.getText();
		} else if (itemId == R.id.menu_share_url) {
			text = original.getUrl();
		} else {
			text = "@" + original.getUserName() + ": " + original.getText() + " " + original.getUrl();
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * The users who retweeted the status (of the original, for a retweet), for a result.
	 */
	public static void openUserList(Activity activity, int requestCode, NotificationItem item) {
		final Intent intent = new Intent(activity, RetweetedByActivity.class);
		intent.putExtra("status_id", findUser(activity, item).getId());
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The tweet's web page (who liked it, its poll).
	 */
	public static void openDetail(Activity activity, NotificationItem item) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(findUser(activity, item).getUrl())));
	}

	public static void setFavoriteIcon(Activity activity, int viewId, boolean favorited) {
		((ImageButton) activity.findViewById(viewId)).setImageResource(favorited ? R.drawable.btn_star_big_on : R.drawable.btn_star_big_off);
	}

	/**
	 * Retweets the status (after a confirmation); the listener hears when the dialog is gone.
	 */
	public static void retweet(final Activity activity, final NotificationItem item, final RetweetActions.Listener listener) {
		DialogUtils.showConfirm(activity, activity.getString(R.string.confirm_retweet), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				if (which != android.content.DialogInterface.BUTTON_POSITIVE) {
					return;
				}
				new ActionTask(activity, item, true, false) {
					@Override
					protected void done(NotificationItem updated) {
						Toast.makeText(activity, R.string.info_retweeted, Toast.LENGTH_SHORT).show();
						listener.onDialogDismissed();
					}
				}.start();
			}
		});
	}

	/**
	 * Likes the status, or unlikes a liked one; the listener hears the new state.
	 */
	public static void favorite(final Activity activity, final NotificationItem item, final FavoriteActions.Listener listener) {
		new ActionTask(activity, item, false, true) {
			@Override
			protected void done(NotificationItem updated) {
				listener.onFavoriteStateChanged(updated.isFavorited());
			}
		}.start();
	}

	/**
	 * Retweets and likes the status; the listener hears true when both are done.
	 */
	public static void retweetAndFavorite(final Activity activity, final NotificationItem item, final RetweetFavoriteActions.Listener listener) {
		new ActionTask(activity, item, true, true) {
			@Override
			protected void done(NotificationItem updated) {
				listener.onRetweetStateChanged(updated.isFavorited());
			}
		}.start();
	}

	/**
	 * Builds the "more" menu of a row (its tag is the item key); returns that item.
	 */
	public static NotificationItem createContextMenu(Activity activity, ContextMenu menu, View view) {
		final NotificationItem item = TweetRepository.find(activity, (String) view.getTag());
		if (item == null) {
			return null;
		}
		menu.setHeaderTitle("@" + item.getUserName());
		menu.add(Menu.NONE, MENU_REPLY, Menu.NONE, R.string.label_reply);
		if (findUser(activity, item).getMediaUrls().length > 0) {
			menu.add(Menu.NONE, MENU_OPEN_MEDIA, Menu.NONE, R.string.label_open_media);
		}
		menu.add(Menu.NONE, MENU_COPY, Menu.NONE, R.string.label_menu_copy_tweet);
		menu.add(Menu.NONE, MENU_SHARE_TEXT, Menu.NONE, R.string.label_menu_share_text);
		return item;
	}

	/**
	 * The menu of a picture of the detail row: save it, open it in the image viewer.
	 */
	public static void createMenu(Activity activity, ContextMenu menu) {
		menu.add(Menu.NONE, MENU_SAVE_IMAGE, Menu.NONE, R.string.label_save_image);
		menu.add(Menu.NONE, MENU_OPEN_IMAGE_VIEWER, Menu.NONE, R.string.label_open_image_viewer);
	}

	/**
	 * Reply and open-the-picture of the "more" menu; false for other items.
	 */
	public static boolean handleMediaItem(MenuItem menuItem, Activity activity, NotificationItem item, Account account) {
		if (item == null) {
			return false;
		}
		if (menuItem.getItemId() == MENU_REPLY) {
			reply(activity, 0, item, account, Preferences.getAppType(activity));
			return true;
		}
		if (menuItem.getItemId() == MENU_OPEN_MEDIA) {
			openMedia(activity, findUser(activity, item), account);
			return true;
		}
		return false;
	}

	/**
	 * Plays the video or animated GIF of item (its variant of the highest bit rate), else opens
	 * its pictures at the first.
	 */
	public static void openMedia(Activity activity, NotificationItem item, Account account) {
		final MediaEntity media = item.getMediaEntities()[0];
		if (media.getVideoVariants().length == 0) {
			openPictures(activity, item, item.getMediaUrls()[0], account);
			return;
		}
		MediaEntity.Variant variant = media.getVideoVariants()[0];
		for (MediaEntity.Variant v : media.getVideoVariants()) {
			if (variant.getBitrate() < v.getBitrate()) {
				variant = v;
			}
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(variant.getUrl()), activity, VideoPlayerActivity.class)
				.putExtra(IntentKeys.Extra.type.name(), media.getType())
				.putExtra(IntentKeys.Extra.preview_image_url.name(), media.getMediaURLHttps()));
	}

	/**
	 * Opens all the pictures of item in the image pager at url, with the account's credentials
	 * for pictures that need signing.
	 */
	public static void openPictures(Activity activity, NotificationItem item, String url, Account account) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), activity, ImageViewPagerActivity.class)
				.putExtra(IntentKeys.Extra.url_array.name(), item.getMediaUrls());
		if (account != null) {
			intent.putExtra(IntentKeys.Extra.consumer_key.name(), getConsumerKey(activity))
					.putExtra(IntentKeys.Extra.consumer_secret.name(), getConsumerSecret(activity))
					.putExtra(IntentKeys.Extra.access_token.name(), account.getToken())
					.putExtra(IntentKeys.Extra.access_token_secret.name(), account.getTokenSecret());
		}
		activity.startActivity(intent);
	}

	/**
	 * Copy and share-text of the "more" menu; false for other items.
	 */
	public static boolean handleCommonItem(MenuItem menuItem, Activity activity, NotificationItem item) {
		if (item == null) {
			return false;
		}
		if (menuItem.getItemId() == MENU_COPY) {
			ClipboardHelper.copy(activity, findUser(activity, item).getText());
			Toast.makeText(activity, R.string.twitter_copied_to_clipboard, Toast.LENGTH_SHORT).show();
			return true;
		}
		if (menuItem.getItemId() == MENU_SHARE_TEXT) {
			handleMenuItem(R.id.menu_share_text, activity, item);
			return true;
		}
		return false;
	}

	/**
	 * Retweet and/or like (unlike a liked status) in the background; the updated status is
	 * stored, done() hears it, an error is shown.
	 */
	private abstract static class ActionTask extends BackgroundTask {
		private final Activity activity;
		private final NotificationItem item;
		private final boolean retweet;
		private final boolean favorite;
		private Exception error = null;

		ActionTask(Activity activity, NotificationItem item, boolean retweet, boolean favorite) {
			this.activity = activity;
			this.item = item;
			this.retweet = retweet;
			this.favorite = favorite;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			try {
				final Twitter twitter = TwitterClientProvider.getSession(activity).getTwitter();
				final NotificationItem original = findUser(activity, item);
				Status status = null;
				if (retweet) {
					status = twitter.retweetStatus(original.getId()).getRetweetedStatus();
				}
				if (favorite && !(retweet && original.isFavorited())) {
					status = original.isFavorited() && !retweet ? twitter.destroyFavorite(original.getId())
							: twitter.createFavorite(original.getId());
				}
				final NotificationItem updated = toItem(activity, item.getAccount(), status);
				DataStore.getInstance(activity).save(new NotificationItem[] { updated });
				return updated;
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (error != null) {
				showError(activity, error, null);
			} else {
				done((NotificationItem) result);
			}
		}

		protected abstract void done(NotificationItem updated);
	}

	/**
	 * Whether an account is signed in; if none is, says so and returns false.
	 */
	public static boolean checkLogin(Activity activity) {
		if (Preferences.getCurrentAccountKey(activity).length() > 0) {
			return true;
		}
		Toast.makeText(activity, R.string.info_sign_in_first, Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Whether the Twicca plugins are on (preference "twicca_plugins", on by default); tells the
	 * user when they are off.
	 */
	public static boolean canLaunchPlugin(Activity activity) {
		if (PreferenceUtils.getBoolean(activity, "twicca_plugins", true)) {
			return true;
		}
		DialogUtils.showInfo(activity, activity.getString(R.string.info_twicca_plugins_disabled));
		return false;
	}

	/**
	 * Opens the camera for a result on requestCode, the picture going to a new MediaStore entry in
	 * the picture folder dir. The entry's URI is kept for getCameraUri.
	 */
	public static void startCamera(Activity activity, int requestCode, String dir) {
		final String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + dir);
		} else {
			final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dir);
			folder.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getPath());
		}
		final Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			DialogUtils.showInfoToast(activity, activity.getString(R.string.info_application_not_found_for_this_action));
			return;
		}
		PreferenceUtils.putString(activity, "camera_uri", uri.toString());
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			activity.getContentResolver().delete(uri, null, null);
			DialogUtils.showInfoToast(activity, activity.getString(R.string.info_application_not_found_for_this_action));
		}
	}

	/**
	 * The entry startCamera prepared (also when the camera was cancelled or gave no data).
	 */
	public static Uri getCameraUri(Activity activity, Intent data) {
		final String uri = PreferenceUtils.getString(activity, "camera_uri", null);
		if (uri != null) {
			return Uri.parse(uri);
		}
		return data == null ? null : data.getData();
	}

	public static void openOfficialApp(Activity activity, int requestCode, String text, long inReplyToStatusId) {
		TwitterUtils.tweetOnOfficialApp(activity, requestCode, text, inReplyToStatusId);
	}

	/**
	 * A client of the current account, or null when no account is signed in.
	 */
	public static TwitterSession getCurrentSession(Context context) {
		return TwitterClientProvider.getCurrentAccount(context) == null ? null : TwitterClientProvider.getSession(context);
	}
}
