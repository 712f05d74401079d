package net.galnoren.android.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import net.galnoren.android.util.DialogUtils;

/**
 * Bitmap helpers.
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
	 * Saves bitmap as a JPEG in folder on the external storage and shows savedMessageResId (one
	 * String argument, the saved path); null, after a warning, when it cannot be written.
	 */
	public static Uri saveJpegToSd(Context context, String folder, Bitmap bitmap, int savedMessageResId) {
		final File dir = new File(Environment.getExternalStorageDirectory(), folder);
		final File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date()) + ".jpg");
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			final OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			DialogUtils.showWarningToast(context, e, file.getPath());
			return null;
		}
		DialogUtils.showInfoToast(context, context.getString(savedMessageResId, file.getPath()));
		return Uri.fromFile(file);
	}
}
