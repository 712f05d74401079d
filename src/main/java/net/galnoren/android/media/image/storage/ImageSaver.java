/*
 * Downloads a picture from a web address, decodes it into a Bitmap and writes it as a JPEG at
 * quality 90 into a named folder under the shared Pictures directory. saveImage runs the private
 * save method in a BackgroundTask: the progress dialog opens first, save runs off the main thread,
 * and then the dialog closes. After that, either the caught exception goes to DialogHelper, or the
 * new file is handed to the media scanner and its path is shown in a toast. The error field
 * carries a failure from the background step to the final step.
 */
package net.galnoren.android.media.image.storage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.galnoren.android.task.BackgroundTask;
import net.galnoren.android.util.DialogHelper;

/**
 * Saves a picture of the web as a JPEG in a folder of the pictures of the external storage.
 */
public final class ImageSaver {
	private ImageSaver() {
	}

	/**
	 * In the background, with a progress dialog; then the toast doneMessageResId with the path.
	 */
	public static void saveImage(final Activity activity, final String folder, final String url,
			final String progressMessage, final int doneMessageResId) {
		// A fresh anonymous task per call, so the dialog and error fields belong to this one save
		// only.
		new BackgroundTask() {
			private ProgressDialog progress;
			private Exception error = null;

			@Override
			protected void onPreExecute() {
				progress = DialogHelper.showProgress(activity, progressMessage);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				try {
					return save(folder, url);
				} catch (Exception e) {
					// Any exception, including a runtime one, is kept for the main thread to
					// report; the null result is then ignored.
					error = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object path) {
				// Dismissed before branching, so the dialog closes on success and failure alike.
				DialogHelper.dismiss(progress);
				if (error != null) {
					DialogHelper.handleException(activity, error, null);
					return;
				}
				// Registers the new file with the media store as image/jpeg so other apps can list
				// it; no completion callback is needed.
				MediaScannerConnection.scanFile(activity, new String[] { (String) path }, new String[] { "image/jpeg" }, null);
				Toast.makeText(activity, activity.getString(doneMessageResId, path), Toast.LENGTH_LONG).show();
			}
		}.start();
	}

	private static String save(String folder, String url) throws IOException {
		final Bitmap bitmap;
		final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			bitmap = BitmapFactory.decodeStream(in);
		}
		// decodeStream yields null rather than throwing when the bytes are not an image, so that
		// case is turned into an IOException here.
		if (bitmap == null) {
			throw new IOException("Not a picture: " + url);
		}
		final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
		// mkdirs runs only when the folder is absent; it also fails when a plain file already has
		// that name.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot make " + dir);
		}
		// The file name is the current time in milliseconds plus ".jpg".
		final File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The absolute path is what both the scanner and the toast's format argument receive.
		return file.getAbsolutePath();
	}
}
