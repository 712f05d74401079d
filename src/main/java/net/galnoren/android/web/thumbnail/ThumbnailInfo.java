package net.galnoren.android.web.thumbnail;

/**
 * The picture behind a thumbnail (tag R.string.tag_thumbnail_url of its view).
 */
public class ThumbnailInfo {
	public final String url;

	public ThumbnailInfo(String url) {
		this.url = url;
	}
}
