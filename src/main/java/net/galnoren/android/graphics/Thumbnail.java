package net.galnoren.android.graphics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thumbnail addresses of the pictures and videos a tweet links to (core rows).
 */
public class Thumbnail {

	/**
	 * One picture or video: image addresses in three sizes ("" = no image, a play icon is shown)
	 * and the address the tweet links to.
	 */
	public static class ThumbnailUrl implements Serializable {
		private static final long serialVersionUID = 1L;

		public String _imageUrlLarge = "";
		public String _imageUrlMedium = "";
		public String _imageUrlSmall = "";
		public String _originalUrl = "";

		ThumbnailUrl(String originalUrl, String large, String medium, String small) {
			_originalUrl = originalUrl;
			_imageUrlLarge = large;
			_imageUrlMedium = medium;
			_imageUrlSmall = small;
		}
	}

	private static final Pattern IMAGE = Pattern.compile("(?i)^https?://[^?#]+\\.(jpe?g|png|gif)(:\\w+)?([?#].*)?$");
	private static final Pattern TWITTER_MEDIA = Pattern.compile("(?i)^(https?://[^/]+/media/[^/?#:]+\\.(jpe?g|png|gif))(:\\w+)?$");
	private static final Pattern VIDEO = Pattern.compile("(?i)^https?://[^?#]+\\.(mp4|m3u8|mov)([?#].*)?$");

	/**
	 * The thumbnails of the addresses that show a picture or a video, in their order; never null.
	 * Twitter media get their size variants (":large", ":small", ":thumb"), other picture files the
	 * file itself, video files the play icon.
	 */
	public static List<ThumbnailUrl> getThumbnailUrls(String[] urls) {
		final List<ThumbnailUrl> result = new ArrayList<ThumbnailUrl>();
		if (urls == null) {
			return result;
		}
		for (String url : urls) {
			if (url == null || url.length() == 0) {
				continue;
			}
			Matcher m = TWITTER_MEDIA.matcher(url);
			if (m.matches()) {
				final String base = m.group(1);
				result.add(new ThumbnailUrl(base + ":orig", base + ":large", base + ":small", base + ":thumb"));
				continue;
			}
			if (IMAGE.matcher(url).matches()) {
				result.add(new ThumbnailUrl(url, url, url, url));
				continue;
			}
			if (VIDEO.matcher(url.toLowerCase(Locale.ROOT)).matches()) {
				result.add(new ThumbnailUrl(url, "", "", ""));
			}
		}
		return result;
	}
}
