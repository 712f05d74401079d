package net.galnoren.android.support.v4.graphics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import net.galnoren.android.graphics.ImageUtils;
import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.util.DialogUtils;

/**
 * Saving pictures of the core screens.
 */
public final class ImageUtilsV4 {
	private ImageUtilsV4() {
	}

	/**
	 * Downloads the picture at url in the background (with a progress dialog) and saves it as a
	 * JPEG in folder on the external storage; doneMessageResId (one String argument, the path) is
	 * shown when it is saved.
	 */
	public static void saveImageToSdAsync(final Activity activity, final String folder, final String url,
			final String progressMessage, final int doneMessageResId) {
		new AsyncTaskOnExecutor<String, Void, Bitmap>() {
			private ProgressDialog _dialog;
			private Exception _e;

			@Override
			protected void onPreExecute() {
				_dialog = DialogUtils.showProgress(activity, progressMessage);
			}

			@Override
			protected Bitmap doInBackground(String... urls) {
				try {
					return ImageLruCache.getWithRequest(activity, urls[0]);
				} catch (Exception e) {
					_e = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				DialogUtils.dismiss(_dialog);
				if (bitmap == null) {
					DialogUtils.showWarningToast(activity, _e, url);
					return;
				}
				ImageUtils.saveJpegToSd(activity, folder, bitmap, doneMessageResId);
			}
		}.execute2(url);
	}
}
