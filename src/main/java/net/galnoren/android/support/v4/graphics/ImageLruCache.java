package net.galnoren.android.support.v4.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Pictures by URL (thumbnails, viewer images): kept in memory, downloaded when absent.
 */
public final class ImageLruCache {
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32);

	private ImageLruCache() {
	}

	public static Bitmap get(String key) {
		return CACHE.get(key);
	}

	/**
	 * The cached picture, else the downloaded one (network; not on the main thread).
	 */
	public static Bitmap getWithRequest(Context context, String url) throws IOException {
		Bitmap bitmap = CACHE.get(url);
		if (bitmap == null) {
			bitmap = decode(new URL(url).openStream(), url);
			CACHE.put(url, bitmap);
		}
		return bitmap;
	}

	/**
	 * The picture read from in (closed after), downloaded from url; IOException when it is none.
	 */
	static Bitmap decode(InputStream in, String url) throws IOException {
		final Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("Not an image: " + url);
		}
		return bitmap;
	}
}
