package net.galnoren.android.twitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Plugins of other apps for the compose screen: Twicca "edit tweet" and "upload" plugins and
 * Mushroom (text input helpers). Each is started for a result; a toast tells when no app takes it.
 */
public final class PluginLauncher {
	static final String ACTION_EDIT_TWEET = "jp.r246.twicca.ACTION_EDIT_TWEET";
	static final String ACTION_UPLOAD = "jp.r246.twicca.ACTION_UPLOAD";
	static final String ACTION_MUSHROOM = "com.adamrocker.android.simeji.ACTION_INTERCEPT";
	static final String CATEGORY_MUSHROOM = "com.adamrocker.android.simeji.REPLACE";

	/**
	 * Extra keys of the Twicca plugins.
	 */
	public enum TwiccaExtra {
		text(Intent.EXTRA_TEXT), user_input("user_input"), cursor("cursor"), in_reply_to_status_id(
				"in_reply_to_status_id"), screen_name("screen_name");

		public final String key;

		TwiccaExtra(String key) {
			this.key = key;
		}
	}

	/**
	 * Extra keys of Mushroom (the name is the key).
	 */
	public enum MushroomExtra {
		replace_key
	}

	/**
	 * What a plugin gets: the whole text, the user's part of it, the reply target and the cursor.
	 */
	public static class PluginExtra {
		final TwitterUtils.TweetText text;
		final String inReplyToStatusId;
		final int cursor;

		public PluginExtra(TwitterUtils.TweetText text, String inReplyToStatusId, int cursor) {
			this.text = text;
			this.inReplyToStatusId = inReplyToStatusId;
			this.cursor = cursor;
		}

		void putTo(Intent intent) {
			intent.putExtra(TwiccaExtra.text.key, text.build());
			intent.putExtra(TwiccaExtra.user_input.key, text.body);
			intent.putExtra(TwiccaExtra.cursor.key, cursor);
			intent.putExtra(TwiccaExtra.in_reply_to_status_id.key, inReplyToStatusId);
		}
	}

	private PluginLauncher() {
	}

	public static void launchTwiccaPlugin(Activity activity, int requestCode, String notFoundMessage, PluginExtra extra) {
		final Intent intent = new Intent(ACTION_EDIT_TWEET);
		extra.putTo(intent);
		start(activity, Intent.createChooser(intent, null), requestCode, notFoundMessage, intent);
	}

	/**
	 * Mushroom gets the text in replace_key and answers the replacement in the same key.
	 */
	public static void launchMushroom(Activity activity, int requestCode, String notFoundMessage, PluginExtra extra) {
		final Intent intent = new Intent(ACTION_MUSHROOM);
		intent.addCategory(CATEGORY_MUSHROOM);
		intent.putExtra(MushroomExtra.replace_key.name(), extra.text.build());
		start(activity, Intent.createChooser(intent, null), requestCode, notFoundMessage, intent);
	}

	/**
	 * An upload plugin gets the photo as data and answers the picture's URL as data.
	 */
	public static void launchTwiccaUploadPlugin(Activity activity, int requestCode, String notFoundMessage, Uri photo,
			String text, String screenName, String inReplyToStatusId) {
		final Intent intent = new Intent(ACTION_UPLOAD);
		intent.setDataAndType(photo, "image/*");
		intent.putExtra(TwiccaExtra.text.key, text);
		intent.putExtra(TwiccaExtra.screen_name.key, screenName);
		intent.putExtra(TwiccaExtra.in_reply_to_status_id.key, inReplyToStatusId);
		start(activity, Intent.createChooser(intent, null), requestCode, notFoundMessage, intent);
	}

	private static void start(Activity activity, Intent chooser, int requestCode, String notFoundMessage, Intent target) {
		if (activity.getPackageManager().queryIntentActivities(target, 0).isEmpty()) {
			Toast.makeText(activity, notFoundMessage, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			activity.startActivityForResult(chooser, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, notFoundMessage, Toast.LENGTH_LONG).show();
		}
	}
}
