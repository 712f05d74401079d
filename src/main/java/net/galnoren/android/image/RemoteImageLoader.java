package net.galnoren.android.image;

import android.content.Context;
import android.widget.ImageView;

import java.net.URL;

import net.galnoren.android.graphics.GetImageTask;

/**
 * Images of the tweecha2 screens (headers), through the same loader and cache as the core
 * screens' images.
 */
public final class RemoteImageLoader {
	private RemoteImageLoader() {
	}

	/**
	 * Shows the image at url in target, loadingView showing animationType meanwhile; isExpand fits
	 * it to the view's width. The arguments named unused are always null at the callers.
	 */
	public static void load(Context context, Object unused2, Object unused3, URL url, ImageView target,
			ImageView loadingView, Object unused7, boolean isExpand, Object unused9,
			GetImageTask.AnimationType animationType, boolean getsCacheSync, boolean isMargined) {
		GetImageTask.get(context, null, null, url, target, isExpand, loadingView, animationType, getsCacheSync,
				isMargined);
	}
}
