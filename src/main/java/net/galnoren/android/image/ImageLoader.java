package net.galnoren.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URISyntaxException;

import net.galnoren.android.support.v4.graphics.ProfileImageLruCache;
import net.galnoren.android.util.Logger;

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
	 * Puts the icon at url into target: at once when cached, else after a download on a worker
	 * thread. loadingView (may be null) is shown while it loads; isExpand is not used for icons.
	 */
	public static void load(Context context, final String url, final ImageView target, boolean isExpand,
			final ImageView loadingView) {
		final Bitmap cached = ProfileImageLruCache.get(url);
		if (cached != null) {
			target.setImageBitmap(cached);
			return;
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		final Context appContext = context.getApplicationContext();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = loadBitmap(appContext, url);
				} catch (Exception e) {
					Logger.log("icon " + url + ": " + e);
				}
				final Bitmap result = bitmap;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (loadingView != null) {
							loadingView.setVisibility(View.GONE);
						}
						if (result != null) {
							target.setImageBitmap(result);
						}
					}
				});
			}
		}).start();
	}
}
