package net.galnoren.android.receiver;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the track that is playing, as the media-player receivers stored it (NowPlayingInfo).
 */
public class MusicReceiver {
	/**
	 * "title / artist (album)", the parts that are known (MediaPlayerPreference.getString).
	 *
	 * @throws IllegalStateException when no track is stored
	 */
	public static String getNowPlaying(Context context) {
		return MediaPlayerPreference.getString(context);
	}

	/**
	 * The MediaStore album of the stored track (from its audio id); negative when unknown.
	 */
	public static long getAlbumId(Context context) {
		final long audioId = NowPlayingInfo.getAudioId(context);
		if (audioId < 0) {
			return -1;
		}
		final Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(audioId));
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.Audio.Media.ALBUM_ID }, null, null, null);
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				return c.getLong(0);
			}
		} catch (RuntimeException e) {
			// no media provider
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}
}
