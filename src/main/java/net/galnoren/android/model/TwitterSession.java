package net.galnoren.android.model;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * A Twitter client with the tokens of its sign-in.
 */
public class TwitterSession {
	public Twitter twitter;
	public AccessToken accessToken;
	public RequestToken requestToken;

	public Twitter getTwitter() {
		return twitter;
	}

	/**
	 * Throws when the service refuses the tokens or cannot be reached.
	 */
	public void checkConnection() throws TwitterException {
		twitter.verifyCredentials();
	}
}
