package net.galnoren.cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Expands short links (t.co, bit.ly, goo.gl): asks the short link without following the redirect
 * and keeps the address it points to. The system property "shortlink.resolver", when set, is the
 * address the code of a short link is asked at instead of the link's own host (as twitter4j's
 * base URLs are settings), e.g. "http://host:port/r/" asks "https://t.co/abc" at ".../r/abc".
 */
public final class ExpandedUrlCache {
	private static final Map<String, String> CACHE = Collections.synchronizedMap(new HashMap<String, String>());

	private ExpandedUrlCache() {
	}

	/**
	 * The expanded address; the short link itself when it does not redirect (network; not on the
	 * main thread).
	 */
	public static String getWithRequest(String shortUrl) throws IOException {
		String expanded = CACHE.get(shortUrl);
		if (expanded != null) {
			return expanded;
		}
		final HttpURLConnection c = (HttpURLConnection) new URL(requestUrl(shortUrl)).openConnection();
		try {
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod("HEAD");
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			final int code = c.getResponseCode();
			if (code / 100 == 3) {
				final String location = c.getHeaderField("Location");
				if (location == null) {
					throw new ProtocolException("Redirect without a location: " + shortUrl);
				}
				expanded = new URL(new URL(shortUrl), location).toString();
			} else if (code / 100 == 2) {
				expanded = shortUrl;
			} else {
				throw new IOException("HTTP " + code + ": " + shortUrl);
			}
		} finally {
			c.disconnect();
		}
		CACHE.put(shortUrl, expanded);
		return expanded;
	}

	private static String requestUrl(String shortUrl) {
		final String resolver = System.getProperty("shortlink.resolver");
		if (resolver == null || resolver.length() == 0) {
			return shortUrl;
		}
		return resolver + shortUrl.substring(shortUrl.lastIndexOf('/') + 1);
	}
}
