package net.galnoren.android.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * MediaStore helpers: album art, file paths of content URIs and back.
 */
public final class MediaUtils {
	private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

	private MediaUtils() {
	}

	public static Uri getAlbumArtUri(Context context, long albumId) {
		return ContentUris.withAppendedId(ALBUM_ART, albumId);
	}

	/**
	 * The file behind uri: its path for a file URI, the MediaStore "_data" column for a content
	 * URI; null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (RuntimeException e) {
			// no provider for the URI, or no such column
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * The MediaStore image URI of the file at path, else the file URI when the file exists, else
	 * null.
	 */
	public static Uri getContentUri(Context context, String path) {
		if (path == null) {
			return null;
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + " = ?",
					new String[] { path }, null);
			if (c != null && c.moveToFirst()) {
				return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
			}
		} catch (RuntimeException e) {
			// no media provider
		} finally {
			if (c != null) {
				c.close();
			}
		}
		final File file = new File(path);
		return file.exists() ? Uri.fromFile(file) : null;
	}
}
