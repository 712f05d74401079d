package net.galnoren.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URISyntaxException;

import net.galnoren.android.graphics.GetProfileImageTask;
import net.galnoren.android.support.v4.graphics.ProfileImageLruCache;
import net.galnoren.android.util.Logger;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Profile icons of the tweecha2 screens, from the same cache as the core screens'.
 */
public final class ImageLoader {
	private ImageLoader() {
	}

	/**
	 * Synchronous: call it from a worker thread.
	 */
	public static Bitmap loadBitmap(Context context, String url) throws IOException, URISyntaxException {
		return ProfileImageLruCache.getWithRequest(context, url);
	}

	/**
	 * Shows the icon at url in target (from the cache, else downloaded in the background), with
	 * loadingView spinning meanwhile.
	 */
	public static void load(Context context, String url, ImageView target, boolean isExpand, ImageView loadingView) {
		GetProfileImageTask.get(context, url, target, isExpand, loadingView);
	}
}
