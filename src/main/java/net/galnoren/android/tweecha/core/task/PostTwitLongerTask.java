/*
 * Runs the whole post off the main thread: post() builds an OAuth Echo header, sends the form and
 * parses the JSON answer, then doInBackground passes its "tweet_content" to TweetTask.storeStatus.
 * doInBackground returns either the stored item key (a String) or the Exception it caught, and
 * onPostExecute tells them apart by type. The progress dialog opened in onPreExecute is closed by
 * TweetTask.failed in either case.
 */
package net.galnoren.android.tweecha.core.task;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.tweecha.core.R;
import net.galnoren.android.tweecha.core.util.TweechaCore;
import net.galnoren.android.util.DialogUtils;

import twitter4j.HttpRequest;
import twitter4j.RequestMethod;
import twitter4j.Twitter;

/**
 * A text longer than a tweet: the whole text goes to the long-tweet service (POST /2/posts,
 * signed for the account by OAuth Echo), whose answer "tweet_content" (the start of the text and
 * the link to the rest) is then tweeted like TweetTask does, with the reply id and photo. The
 * service's address is the system property "twitlonger.baseURL", by default the service's own.
 */
public class PostTwitLongerTask extends AsyncTaskOnExecutor<Void, Void, Object> {
	/**
	 * The property is read again on each post, so setting it changes the service address without
	 * making a new task.
	 */
	public static final String BASE_URL_PROPERTY = "twitlonger.baseURL";
	public static final String DEFAULT_BASE_URL = "https://api.twitlonger.com";

	private final Activity _activity;
	private final String _screenName;
	private final String _text;
	private final long _inReplyToStatusId;
	private final String _inReplyToScreenName;
	private final String _photoPath;
	/**
	 * Set on the main thread in onPreExecute and dismissed through TweetTask.failed in
	 * onPostExecute.
	 */
	private ProgressDialog _progress;

	public PostTwitLongerTask(Activity activity, String screenName, String text, long inReplyToStatusId,
			String inReplyToScreenName, String photoPath) {
		_activity = activity;
		_screenName = screenName;
		_text = text;
		_inReplyToStatusId = inReplyToStatusId;
		_inReplyToScreenName = inReplyToScreenName;
		_photoPath = photoPath;
	}

	@Override
	protected void onPreExecute() {
		_progress = DialogUtils.showProgress(_activity, _activity.getString(R.string.info_connecting));
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			final Twitter twitter = TweechaCore.getTwitterInfo(_activity).getTwitter();
			// getString throws a JSONException when the answer has no "tweet_content", and that
			// exception becomes the result.
			final String tweetContent = post(twitter).getString("tweet_content");
			return TweetTask.storeStatus(_activity, twitter, tweetContent, _inReplyToStatusId, _photoPath);
		} catch (Exception e) {
			// Returning rather than throwing carries the exception to onPostExecute, where the
			// instanceof test in TweetTask.failed shows it.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (TweetTask.failed(_activity, _progress, result)) {
			return;
		}
		// Any non-exception result is the item key that storeStatus returned.
		TweetTask.finishWithStatus(_activity, (String) result);
	}

	/**
	 * POST /2/posts with content (and the reply target); the service checks the account through
	 * the signed verify_credentials request it is handed.
	 */
	private JSONObject post(Twitter twitter) throws Exception {
		final String verifyUrl = twitter.getConfiguration().getRestBaseURL() + "account/verify_credentials.json";
		// The header is signed for a GET of verifyUrl but never sent to Twitter here; the service
		// replays it to learn which account is posting.
		final String echo = twitter.getAuthorization().getAuthorizationHeader(
				new HttpRequest(RequestMethod.GET, verifyUrl, null, twitter.getAuthorization(), null));
		final StringBuilder form = new StringBuilder("content=").append(URLEncoder.encode(_text, "UTF-8"));
		// A reply id of 0 or less means no reply, so neither reply field is sent; the screen name
		// is added only when it is not null.
		if (0 < _inReplyToStatusId) {
			form.append("&reply_to_id=").append(_inReplyToStatusId);
			if (_inReplyToScreenName != null) {
				form.append("&reply_to_screen_name=").append(URLEncoder.encode(_inReplyToScreenName, "UTF-8"));
			}
		}
		final URL url = new URL(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/2/posts");
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setRequestProperty("X-Auth-Service-Provider", verifyUrl);
			connection.setRequestProperty("X-Verify-Credentials-Authorization", echo);
			final OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			final int code = connection.getResponseCode();
			// Codes of 400 and up read the error stream so that the service's message can go into
			// the exception; that stream may be null, hence the check below.
			final InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			// For example, a 401 becomes an IOException reading "The long-tweet service answered
			// 401 for @name: " plus the body, which doInBackground returns for display.
			if (code >= 400) {
				throw new java.io.IOException("The long-tweet service answered " + code + " for @" + _screenName
						+ ": " + body.toString("UTF-8"));
			}
			return new JSONObject(body.toString("UTF-8"));
		} finally {
			// Runs whether the answer was parsed or an exception was thrown, so the connection is
			// released either way.
			connection.disconnect();
		}
	}
}
