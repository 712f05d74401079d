package net.galnoren.android.receiver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The now-playing store: the SharedPreferences file "now_playing" with the track the media
 * player broadcast last (title, artist, album, album-art path, the track's audio _id). Both
 * compose screens read it (MediaPlayerPreference, MusicReceiver).
 */
public final class NowPlayingInfo {
	public static final String FILE_NAME = "now_playing";

	private NowPlayingInfo() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void setTitle(Context context, String value) {
		prefs(context).edit().putString("title", value).apply();
	}

	public static void setArtist(Context context, String value) {
		prefs(context).edit().putString("artist", value).apply();
	}

	public static void setAlbum(Context context, String value) {
		prefs(context).edit().putString("album", value).apply();
	}

	/**
	 * path: the album-art image file.
	 */
	public static void setAlbumArt(Context context, String path) {
		prefs(context).edit().putString("album_art", path).apply();
	}

	public static void setAudioId(Context context, long id) {
		prefs(context).edit().putLong("audio_id", id).apply();
	}

	/**
	 * null when nothing is stored.
	 */
	public static String getTitle(Context context) {
		return prefs(context).getString("title", null);
	}

	public static String getArtist(Context context) {
		return prefs(context).getString("artist", null);
	}

	public static String getAlbum(Context context) {
		return prefs(context).getString("album", null);
	}

	public static String getAlbumArt(Context context) {
		return prefs(context).getString("album_art", null);
	}

	/**
	 * -1 when nothing is stored.
	 */
	public static long getAudioId(Context context) {
		return prefs(context).getLong("audio_id", -1);
	}
}
