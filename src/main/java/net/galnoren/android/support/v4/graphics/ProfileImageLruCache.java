package net.galnoren.android.support.v4.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Profile icons by URL: kept in memory, downloaded when absent.
 */
public final class ProfileImageLruCache {
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(64);

	private ProfileImageLruCache() {
	}

	public static Bitmap get(String key) {
		return CACHE.get(key);
	}

	/**
	 * The cached icon, else the downloaded one (network; not on the main thread).
	 */
	public static Bitmap getWithRequest(Context context, String url) throws IOException, URISyntaxException {
		Bitmap bitmap = CACHE.get(url);
		if (bitmap == null) {
			bitmap = ImageLruCache.decode(new URI(url).toURL().openStream(), url);
			CACHE.put(url, bitmap);
		}
		return bitmap;
	}
}
