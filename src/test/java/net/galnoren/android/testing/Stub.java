package net.galnoren.android.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnoren.android.tweecha.core.activity.OAuthActivity;
import net.galnoren.android.tweecha.core.util.TweechaPreference;
import net.galnoren.android.tweecha2.util.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.fakes.RoboMenuItem;

import stubs.twitter.TwitterStubServer;

/**
 * Test helpers: the Twitter stand-in (started once, reset for each test, twitter4j pointed at
 * it), the main looper run until background work lands, a person's part of the sign-in, and an
 * account of the stand-in's seed made the current one of either version.
 */
public final class Stub {
	private static TwitterStubServer server;

	private Stub() {
	}

	/**
	 * The stand-in with its seed state.
	 */
	public static synchronized TwitterStubServer server() throws IOException, InterruptedException {
		// background work of the previous test ends, and what it posted runs, before this test
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 500 && pool.getActiveCount() > 0; i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (server == null) {
			server = TwitterStubServer.start(0, null);
		}
		// each Robolectric sandbox (class loader) has its own server: point twitter4j at this one
		TwitterStubServer.pointTwitter4jAt(server.baseUrl());
		server.reset(null);
		return server;
	}

	/**
	 * Runs the main looper until condition holds (10 s at most).
	 */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * What a person does in the browser: opens the authorization page, approves it as screenName
	 * and reads the PIN the next page shows.
	 */
	public static String approve(String authorizationUrl, String screenName) throws IOException {
		final String page = http(authorizationUrl, null);
		final Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(page, token.find());
		final String form = "oauth_token=" + token.group(1) + "&screen_name=" + URLEncoder.encode(screenName, "UTF-8");
		final String result = http(new URL(new URL(authorizationUrl), "/oauth/authorize").toString(), form);
		final Matcher pin = Pattern.compile("<code>(\\d+)</code>").matcher(result);
		assertTrue(result, pin.find());
		return pin.group(1);
	}

	private static String http(String url, String form) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString("UTF-8");
		}
	}

	/**
	 * The context-menu item itemId as Android hands it over for the list row at position.
	 */
	public static MenuItem contextItem(int itemId, final int position) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/**
	 * The core screens signed in as alice (user 1) of the seed.
	 */
	public static void signInCore(Context context) throws Exception {
		signInCore(context, "alice", 1, "1-seedtoken", "seedsecret");
	}

	/**
	 * Stores the core account of token and secret and makes screenName (userId) the current one.
	 */
	public static void signInCore(Context context, String screenName, long userId, String token, String secret)
			throws Exception {
		OAuthActivity.addAccountDataToDB(context, true, null, token, secret);
		TweechaPreference.setScreenName(context, screenName);
		TweechaPreference.setUserId(context, userId);
	}

	/**
	 * The version-2 screens signed in as alice (user 1) of the seed.
	 */
	public static void signInTweecha2(Context context) throws Exception {
		signInTweecha2(context, "alice", 1, "1-seedtoken", "seedsecret");
	}

	/**
	 * Stores the version-2 account of token and secret and makes screenName (userId) the current one.
	 */
	public static void signInTweecha2(Context context, String screenName, long userId, String token, String secret)
			throws Exception {
		net.galnoren.android.tweecha2.activity.OAuthActivity.verifyAndStoreAccount(context, true, null, token, secret);
		Preferences.setCurrentAccountKey(context, screenName);
		Preferences.setCurrentUserId(context, userId);
	}

	/**
	 * The position of the row whose item is key.
	 */
	public static int position(ListAdapter adapter, String key) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(adapter.getItem(i))) {
				return i;
			}
		}
		throw new AssertionError(key);
	}

	/**
	 * The profile_image_url of the stand-in's user screenName.
	 */
	public static String profileImageUrl(TwitterStubServer server, String screenName) throws Exception {
		final JSONArray users = new JSONObject(server.stateJson()).getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (screenName.equals(users.getJSONObject(i).getString("screen_name"))) {
				return users.getJSONObject(i).getString("profile_image_url");
			}
		}
		throw new AssertionError(screenName);
	}
}
