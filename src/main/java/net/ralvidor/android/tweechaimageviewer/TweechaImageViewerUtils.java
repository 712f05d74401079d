package net.ralvidor.android.tweechaimageviewer;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the image viewer.
 */
public final class TweechaImageViewerUtils {
	private TweechaImageViewerUtils() {
	}

	/**
	 * Extras of the viewer: "url" (String[] of addresses) and "layout" ("left" puts the buttons
	 * on the left).
	 */
	public enum TweechaImageViewerExtra {
		url, layout
	}

	public static void startImageViewer(Activity activity, String buttonsLayout, String url) {
		final Intent intent = new Intent(activity, TweechaImageViewerActivity.class);
		intent.putExtra(TweechaImageViewerExtra.url.name(), new String[] { url });
		intent.putExtra(TweechaImageViewerExtra.layout.name(), buttonsLayout);
		activity.startActivity(intent);
	}
}
