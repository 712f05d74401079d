package net.galnoren.android.support.v4.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.net.URL;

import net.galnoren.android.task.AsyncTaskOnExecutor;
import net.galnoren.android.util.DialogUtils;

/**
 * Loads one picture for the image viewer from a content://, file:// or http(s):// address.
 */
public class GetSimpleImageTask extends AsyncTaskOnExecutor<String, Void, Bitmap> {

	public interface GetImageTaskCallback {
		void onPostExecute(Bitmap bitmap);

		void onPostExecuteFinally(boolean success);
	}

	private final Context _context;
	private final int _errorMessageResId;
	private final GetImageTaskCallback _callback;
	private String _failedUrl = "";

	private GetSimpleImageTask(Context context, int errorMessageResId, GetImageTaskCallback callback) {
		_context = context;
		_errorMessageResId = errorMessageResId;
		_callback = callback;
	}

	/**
	 * Tries urls in order and hands the first picture that loads to the callback; when none does,
	 * errorMessageResId (one String argument, the address) is shown. onPostExecuteFinally runs
	 * either way.
	 */
	public static void get(Context context, int errorMessageResId, GetImageTaskCallback callback, String... urls) {
		new GetSimpleImageTask(context, errorMessageResId, callback).execute2(urls);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		for (String url : urls) {
			if (url == null) {
				continue;
			}
			try {
				final Bitmap bitmap = load(url);
				if (bitmap != null) {
					return bitmap;
				}
			} catch (Exception e) {
				// the next address is tried
			}
			_failedUrl = url;
		}
		return null;
	}

	private Bitmap load(String url) throws Exception {
		final String scheme = Uri.parse(url).getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			return ImageLruCache.getWithRequest(_context, url);
		}
		final InputStream in = "content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)
				? _context.getContentResolver().openInputStream(Uri.parse(url))
				: new URL(url).openStream();
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			_callback.onPostExecute(bitmap);
		} else {
			DialogUtils.showWarningToast(_context, _context.getString(_errorMessageResId, _failedUrl));
		}
		_callback.onPostExecuteFinally(bitmap != null);
	}
}
