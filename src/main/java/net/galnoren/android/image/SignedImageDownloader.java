package net.galnoren.android.image;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

import twitter4j.HttpParameter;
import twitter4j.HttpRequest;
import twitter4j.RequestMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The image loader's downloader: an image whose display options carry OAuth values as the extra
 * for the downloader (consumer key and secret, access token and secret) is fetched with a signed
 * request, as images sent in direct messages need.
 */
public class SignedImageDownloader extends BaseImageDownloader {
	public SignedImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		final HttpURLConnection connection = super.createConnection(url, extra);
		if (extra instanceof String[] && ((String[]) extra).length == 4) {
			final String[] oauth = (String[]) extra;
			final OAuthAuthorization authorization = new OAuthAuthorization(new ConfigurationBuilder()
					.setOAuthConsumerKey(oauth[0]).setOAuthConsumerSecret(oauth[1]).build());
			authorization.setOAuthAccessToken(new AccessToken(oauth[2], oauth[3]));
			connection.setRequestProperty("Authorization", authorization.getAuthorizationHeader(
					new HttpRequest(RequestMethod.GET, url, new HttpParameter[0], authorization, null)));
		}
		return connection;
	}
}
