package net.galnoren.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Bitmap helpers and the Universal Image Loader the screens show pictures with.
 */
public final class ImageUtils {
	private ImageUtils() {
	}

	/**
	 * null gives null; a drawable other than a bitmap is drawn into a new bitmap of its size.
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Sets up Universal Image Loader once (later calls do nothing).
	 */
	public static void initialize(Context context) {
		final ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build());
		}
	}

	/**
	 * Loads the image at uri (http, file or content) into imageView.
	 */
	public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
			ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
	}

	/**
	 * Options kept in memory (and on disk when cacheOnDisk), turned by their EXIF orientation.
	 */
	public static DisplayImageOptions createDisplayOptions(boolean cacheOnDisk) {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(cacheOnDisk)
				.considerExifParams(true).build();
	}
}
