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
import android.widget.ImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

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

	/**
	 * The file path of a picked picture (the result of ACTION_PICK / GET_CONTENT); null when the
	 * result has none.
	 */
	public static String getPath(Context context, android.content.Intent data) {
		return data == null || data.getData() == null ? null : getRealpathFromUri(context, data.getData());
	}

	/**
	 * file:// gives its path, content:// the media store's _data column; null when unknown.
	 */
	public static String getRealpathFromUri(Context context, android.net.Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		final android.database.Cursor c = context.getContentResolver().query(uri,
				new String[] { android.provider.MediaStore.MediaColumns.DATA }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * The media-store Uri of the picture file at path, else its file:// Uri.
	 */
	public static android.net.Uri getUri(Context context, String path) {
		final android.net.Uri images = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		android.database.Cursor c = null;
		try {
			c = context.getContentResolver().query(images, new String[] { android.provider.BaseColumns._ID },
					android.provider.MediaStore.MediaColumns.DATA + " = ?", new String[] { path }, null);
			if (c != null && c.moveToFirst()) {
				return android.content.ContentUris.withAppendedId(images, c.getLong(0));
			}
		} catch (RuntimeException e) {
			// no media store
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return android.net.Uri.fromFile(new java.io.File(path));
	}

	/**
	 * The picture at path scaled down to fit width x height (by powers of two) and turned upright
	 * by its EXIF orientation; null when it cannot be read.
	 */
	public static Bitmap getResizedAndRotatedImage(String path, int width, int height) {
		if (path == null || !new java.io.File(path).isFile()) {
			return null;
		}
		final android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(path, bounds);
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inSampleSize = sample;
		final Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			switch (new android.media.ExifInterface(path).getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
					android.media.ExifInterface.ORIENTATION_NORMAL)) {
			case android.media.ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case android.media.ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case android.media.ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				break;
			}
		} catch (java.io.IOException e) {
			// no EXIF: as it is
		}
		if (degrees == 0) {
			return bitmap;
		}
		final android.graphics.Matrix matrix = new android.graphics.Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
