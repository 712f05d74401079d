package net.galnoren.android.twitter;

import twitter4j.TwitterStreamFactory;
import twitter4j.TwitterStream;
import android.content.Context;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The one place where Twitter clients are built. The service addresses come from twitter4j's own
 * configuration (twitter4j.* system properties); twitter4j has no property for the media upload
 * address, so twitter4j.uploadBaseURL is copied in here when it is set.
 */
public final class TwitterFactoryHelper {
	private TwitterFactoryHelper() {
	}

	/**
	 * With a null accessToken the client has only the consumer, for the sign-in.
	 */
	public static Twitter create(Context context, String consumerKey, String consumerSecret, AccessToken accessToken) {
		final ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthConsumerKey(consumerKey)
				.setOAuthConsumerSecret(consumerSecret);
		final String uploadBaseURL = System.getProperty("twitter4j.uploadBaseURL");
		if (uploadBaseURL != null) {
			builder.setUploadBaseURL(uploadBaseURL);
		}
		final TwitterFactory factory = new TwitterFactory(builder.build());
		return accessToken == null ? factory.getInstance() : factory.getInstance(accessToken);
	}

	/**
	 * A stream client (user stream) of the account, with the same configuration.
	 */
	public static TwitterStream createStream(Context context, String consumerKey, String consumerSecret, AccessToken accessToken) {
		final ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthConsumerKey(consumerKey)
				.setOAuthConsumerSecret(consumerSecret);
		return new TwitterStreamFactory(builder.build()).getInstance(accessToken);
	}
}
