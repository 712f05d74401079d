package net.galnoren.android.twitter;

import android.app.Activity;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The OAuth 1.0a PIN flow: a request token and the page that authorizes it, then the access
 * token for the PIN that page shows. One instance keeps the request token between the two steps.
 */
public class OAuthHelper {

	private final Twitter twitter;
	private RequestToken requestToken;
	private AccessToken accessToken;

	public OAuthHelper(String consumerKey, String consumerSecret) {
		twitter = TwitterFactoryHelper.create(null, consumerKey, consumerSecret, null);
	}

	/**
	 * Gets a new request token (network) and returns the address of its authorization page.
	 */
	public String retrieveAuthorizationUrl(Activity activity) throws Exception {
		requestToken = twitter.getOAuthRequestToken();
		return twitter.getConfiguration().getOAuthAuthorizationURL() + "?oauth_token=" + requestToken.getToken();
	}

	/**
	 * Exchanges the request token and pin for the access token (network).
	 */
	public void setPin(String pin) throws TwitterException {
		accessToken = twitter.getOAuthAccessToken(requestToken, pin);
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
