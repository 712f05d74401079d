package net.galnoren.android.tweecha2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.galnoren.android.image.SignedImageDownloader;
import net.galnoren.android.tweecha2.service.TweechaService;
import net.galnoren.android.tweecha2.service.TweechaStreamingNotificationService;
import net.galnoren.android.tweecha2.util.Preferences;
import net.galnoren.android.util.AlarmScheduler;

/**
 * Process-wide setup: the image loader (Universal Image Loader) that the video player and the
 * image pager use, ready before any screen opens; and the notification services.
 */
public class ClientApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new SignedImageDownloader(this))
				.build());
		startNotificationServices(this);
	}

	/**
	 * Starts the streaming service (it stops itself when its switch is off) and, with the
	 * notification switch on, the polling service, which then polls again at its interval; with
	 * the switch off, drops a pending poll.
	 */
	public static void startNotificationServices(Context context) {
		context.startService(new Intent(context, TweechaStreamingNotificationService.class));
		if (Preferences.isPollingEnabled(context)) {
			context.startService(new Intent(context, TweechaService.class));
		} else {
			AlarmScheduler.cancel(context, TweechaService.class);
		}
	}
}
