package net.galnoren.android.tweecha2.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.galnoren.android.model.NotificationItem;
import net.galnoren.android.tweecha.core.util.TweechaUtils;
import net.galnoren.android.tweecha2.helper.TweetUiUtils;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.twitter.TwitterUtils;
import net.galnoren.android.util.DialogUtils;
import net.galnoren.android.util.PreferenceUtils;

import twitter4j.Status;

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
	public static void checkInitialized(Activity activity) {
		if (!TweetUiUtils.isReady(activity)) {
			refresh(activity);
		}
	}

	public static void refresh(Activity activity) {
		activity.recreate();
	}

	public static void setupActivity(Activity activity, int layoutResId, int titleResId) {
		activity.setContentView(layoutResId);
		activity.setTitle(titleResId);
	}

	public static void setUpLayout(Activity activity, int layoutResId, int titleResId) {
		setupActivity(activity, layoutResId, titleResId);
	}

	public static void handleError(Context context, Throwable e, String message) {
		DialogUtils.showError(context, e, message);
	}

	public static String getConsumerKey(Context context) {
		return TweechaUtils.getConsumerKey(context);
	}

	public static String getConsumerSecret(Context context) {
		return TweechaUtils.getConsumerSecret(context);
	}

	public static void prepare(Activity activity) {
		applyTheme(activity);
	}

	public static void applyResume(Activity activity) {
		checkInitialized(activity);
	}

	public static void handleResume(Activity activity) {
		checkInitialized(activity);
	}

	public static void setContentLayout(AppCompatActivity activity, int layoutResId, int titleResId) {
		setupActivity(activity, layoutResId, titleResId);
	}

	public static void setupLayout(Activity activity, int layoutResId, int titleResId) {
		setupActivity(activity, layoutResId, titleResId);
	}

	public static void showError(Context context, Exception e, String message) {
		DialogUtils.showError(context, e, message);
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
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + dir);
		} else {
			final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dir);
			folder.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getPath());
		}
		final Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			DialogUtils.showToast(activity, activity.getString(R.string.info_application_not_found_for_this_action));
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
			DialogUtils.showToast(activity, activity.getString(R.string.info_application_not_found_for_this_action));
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
	 * The item of a status of the account accountScreenName.
	 */
	public static NotificationItem toItem(Context context, String accountScreenName, Status status) {
		return new NotificationItem(accountScreenName, status);
	}
}
