package net.galnoren.android.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads the track that is playing, as the media-player receivers stored it (preference file
 * "now_playing": title, artist, album, album_art, audio_id).
 */
public class MusicReceiver {
	private static final String FILE = "now_playing";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/**
	 * "#nowplaying title / artist (album)", the parts that are known.
	 *
	 * @throws IllegalStateException when no track is stored
	 */
	public static String getNowPlaying(Context context) {
		final SharedPreferences prefs = get(context);
		final String title = prefs.getString("title", null);
		if (title == null || title.length() == 0) {
			throw new IllegalStateException("nothing is playing");
		}
		final StringBuilder b = new StringBuilder("#nowplaying ").append(title);
		final String artist = prefs.getString("artist", null);
		if (artist != null && artist.length() > 0) {
			b.append(" / ").append(artist);
		}
		final String album = prefs.getString("album", null);
		if (album != null && album.length() > 0) {
			b.append(" (").append(album).append(')');
		}
		return b.toString();
	}

	/**
	 * The MediaStore album of the stored track (from its audio id); negative when unknown.
	 */
	public static long getAlbumId(Context context) {
		final long audioId = get(context).getLong("audio_id", -1);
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
