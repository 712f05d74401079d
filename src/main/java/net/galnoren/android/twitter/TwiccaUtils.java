package net.galnoren.android.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hand-offs to Twicca plugins (edit the tweet, upload a photo) and to Mushroom (replace the
 * selected text), by the actions and extras those protocols define. The plugin answers through
 * onActivityResult: EXTRA_TEXT (edit), the link as the result's data (upload), "replace_key"
 * (Mushroom). No app for the action → notFoundMessage as a toast.
 */
public final class TwiccaUtils {
	public static final String ACTION_EDIT_TWEET = "jp.r246.twicca.ACTION_EDIT_TWEET";
	public static final String ACTION_UPLOAD = "jp.r246.twicca.ACTION_UPLOAD";
	public static final String ACTION_MUSHROOM = "com.adamrocker.android.simeji.ACTION_INTERCEPT";
	public static final String CATEGORY_MUSHROOM = "com.adamrocker.android.simeji.REPLACE";

	private TwiccaUtils() {
	}

	/**
	 * Extras of the plugins' answers.
	 */
	public enum TwiccaExtraType {
		text(Intent.EXTRA_TEXT);

		public final String _key;

		TwiccaExtraType(String key) {
			_key = key;
		}
	}

	/**
	 * Mushroom's extra, in and out (the key is the name).
	 */
	public enum MushroomExtraType {
		replace_key
	}

	/**
	 * What an edit plugin or Mushroom is handed: the text, the tweet it replies to ("0" = none)
	 * and the cursor.
	 */
	public static class EditTweetData {
		final TwitterUtils.TweetTextData _text;
		final String _inReplyToStatusId;
		final int _cursor;

		public EditTweetData(TwitterUtils.TweetTextData text, String inReplyToStatusId, int cursor) {
			_text = text;
			_inReplyToStatusId = inReplyToStatusId;
			_cursor = cursor;
		}
	}

	public static void shareToEditTweet(Activity activity, int requestCode, String notFoundMessage, EditTweetData data) {
		final Intent intent = new Intent(ACTION_EDIT_TWEET);
		intent.putExtra(Intent.EXTRA_TEXT, data._text.getText());
		intent.putExtra("prefix", "");
		intent.putExtra("suffix", "");
		intent.putExtra("user_input", data._text._userInput);
		intent.putExtra("in_reply_to_status_id", data._inReplyToStatusId);
		intent.putExtra("cursor", data._cursor);
		start(activity, intent, requestCode, notFoundMessage);
	}

	public static void launchMushroom(Activity activity, int requestCode, String notFoundMessage, EditTweetData data) {
		final Intent intent = new Intent(ACTION_MUSHROOM);
		intent.addCategory(CATEGORY_MUSHROOM);
		intent.putExtra(MushroomExtraType.replace_key.name(), data._text.getText());
		start(activity, intent, requestCode, notFoundMessage);
	}

	/**
	 * photo: the picture to upload; the plugin answers the link as the result's data.
	 */
	public static void shareToUpload(Activity activity, int requestCode, String notFoundMessage, Uri photo,
			String text, String screenName, String inReplyToStatusId) {
		final Intent intent = new Intent(ACTION_UPLOAD);
		intent.setDataAndType(photo, "image/*");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra("user_screen_name", screenName);
		intent.putExtra("in_reply_to_status_id", inReplyToStatusId);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(activity, intent, requestCode, notFoundMessage);
	}

	private static void start(Activity activity, Intent intent, int requestCode, String notFoundMessage) {
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			Toast.makeText(activity, notFoundMessage, Toast.LENGTH_LONG).show();
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
