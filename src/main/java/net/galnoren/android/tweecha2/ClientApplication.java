package net.galnoren.android.tweecha2;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.galnoren.android.image.SignedImageDownloader;

/**
 * Process-wide setup: the image loader (Universal Image Loader) that the video player and the
 * image pager use, ready before any screen opens.
 */
public class ClientApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new SignedImageDownloader(this))
				.build());
	}
}
