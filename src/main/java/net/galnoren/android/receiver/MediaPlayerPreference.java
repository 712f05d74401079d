package net.galnoren.android.receiver;

import android.content.Context;

/**
 * The now-playing text and album art for the core compose screen, read from the store that
 * NowPlayingInfo writes.
 */
public final class MediaPlayerPreference {
	private MediaPlayerPreference() {
	}

	/**
	 * "title / artist (album)", leaving out the parts not known.
	 *
	 * @throws IllegalStateException when no track is stored
	 */
	public static String getString(Context context) {
		final String title = NowPlayingInfo.getTitle(context);
		if (title == null || title.length() == 0) {
			throw new IllegalStateException("nothing is playing");
		}
		final StringBuilder text = new StringBuilder(title);
		final String artist = NowPlayingInfo.getArtist(context);
		if (artist != null && artist.length() != 0) {
			text.append(" / ").append(artist);
		}
		final String album = NowPlayingInfo.getAlbum(context);
		if (album != null && album.length() != 0) {
			text.append(" (").append(album).append(")");
		}
		return text.toString();
	}

	/**
	 * The album-art file of the stored track, null when there is none.
	 */
	public static String getAlbumArtPath(Context context) {
		return NowPlayingInfo.getAlbumArt(context);
	}
}
