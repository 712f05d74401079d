package net.galnoren.android.graphics;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
	 * The file path of a picked image (ACTION_PICK result): a file Uri's path, or the DATA
	 * column of a media content Uri; null when there is none.
	 */
	public static String getPath(Context context, Intent data) {
		final Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
					null, null);
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The image at path, scaled down to fit width x height (no limit where one is 0 or less) and
	 * turned upright by its EXIF orientation; null when it cannot be read.
	 */
	public static Bitmap getResizedAndRotatedImage(String path, int width, int height) {
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decodeFile(path, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (width > 0 && height > 0
				&& (bounds.outWidth / (options.inSampleSize * 2) >= width
						|| bounds.outHeight / (options.inSampleSize * 2) >= height)) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		if (width > 0 && height > 0 && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
			final float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		final int degrees = getExifRotation(path);
		if (degrees != 0) {
			final Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * The image at path, resized and turned as getResizedAndRotatedImage does, as JPEG bytes of
	 * quality (0-100).
	 */
	public static InputStream getResizedAndRotatedImageInputStream(String path, int width, int height, int quality)
			throws IOException {
		final Bitmap bitmap = getResizedAndRotatedImage(path, width, height);
		if (bitmap == null) {
			throw new IOException("Cannot read the image " + path);
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		try {
			final InputStream in = new FileInputStream(path);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static int getExifRotation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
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
}
