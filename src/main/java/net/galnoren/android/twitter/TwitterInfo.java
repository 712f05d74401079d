/*
 * Builds Twitter clients for the core screens through TwitterFactoryHelper, and wraps one client
 * so callers can read it back.
 */
package net.galnoren.android.twitter;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

/**
 * The core screens' Twitter client.
 */
public class TwitterInfo {

	public static Twitter createTwitter(String consumerKey, String consumerSecret, AccessToken accessToken) {
		// No Context is passed here; create never reads its context argument.
		return TwitterFactoryHelper.create(null, consumerKey, consumerSecret, accessToken);
	}

	private final Twitter _twitter;

	public TwitterInfo(Twitter twitter) {
		_twitter = twitter;
	}

	public Twitter getTwitter() {
		return _twitter;
	}
}
