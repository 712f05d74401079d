package net.galnoren.android.twitter;

import twitter4j.TwitterException;

/**
 * The core screens' name for the PIN flow of OAuthHelper.
 */
public class TwitterAuthorization extends OAuthHelper {

	public TwitterAuthorization(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret);
	}

	public String getAuthorizationURL() throws Exception {
		return retrieveAuthorizationUrl(null);
	}

	public void setOAuthAccessToken(String pin) throws TwitterException {
		setPin(pin);
	}
}
