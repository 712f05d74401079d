package net.galnoren.android.twitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.tweecha.forjapan.R;

/**
 * Tweet texts: the limit, mentions and hashtags, the hand-off to the official app.
 */
public final class TwitterUtils {
	private static final Pattern SCREEN_NAME = Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,15})");
	private static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_&])[#\uFF03]([\\p{L}\\p{N}_]*\\p{L}[\\p{L}\\p{N}_]*)");

	/**
	 * A tweet text: body is the part the user writes (the whole text here).
	 */
	public static class TweetText {
		public String body;

		public TweetText(String text) {
			this.body = text == null ? "" : text;
		}

		/**
		 * The text to send.
		 */
		public String build() {
			return body;
		}
	}

	private TwitterUtils() {
	}

	public static int getMaxTweetLength() {
		return 280;
	}

	public static InputStream openInputStream(String path) throws IOException {
		return new FileInputStream(path);
	}

	/**
	 * The names mentioned in text, without '@', in order of appearance.
	 */
	public static Set<String> extractScreenNames(String text) {
		final Set<String> names = new LinkedHashSet<String>();
		if (text != null) {
			final Matcher m = SCREEN_NAME.matcher(text);
			while (m.find()) {
				names.add(m.group(1));
			}
		}
		return names;
	}

	/**
	 * The hashtags of text, with '#', each once.
	 */
	public static List<String> extractHashtags(String text) {
		final List<String> tags = new ArrayList<String>();
		if (text != null) {
			final Matcher m = HASHTAG.matcher(text);
			while (m.find()) {
				final String tag = "#" + m.group(1);
				if (!tags.contains(tag)) {
					tags.add(tag);
				}
			}
		}
		return tags;
	}

	/**
	 * "@name", as an auto-complete candidate shows it.
	 */
	public static CharSequence toAutoCompleteText(String screenName) {
		return "@" + screenName;
	}

	/**
	 * Hands the text (and the reply target, when positive) to the official Twitter app's compose
	 * screen for a result; a toast when that app is missing.
	 */
	public static void tweetOnOfficialApp(Activity activity, int requestCode, String text, long inReplyToStatusId) {
		final Uri.Builder uri = new Uri.Builder().scheme("twitter").authority("post").appendQueryParameter("message", text);
		if (0 < inReplyToStatusId) {
			uri.appendQueryParameter("in_reply_to_status_id", String.valueOf(inReplyToStatusId));
		}
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
		intent.setPackage("com.twitter.android");
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.info_application_not_found_for_this_action, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The text the user typed (_userInput, which callers extend) and the text to send.
	 */
	public static class TweetTextData {
		public String _userInput;

		public TweetTextData(String userInput) {
			_userInput = userInput;
		}

		public String getText() {
			return _userInput;
		}
	}

	public static String getScreenNameWithMark(String screenName) {
		return "@" + screenName;
	}
}
