/*
 * Feeds the music player's track-started broadcast to WalkmanMediaPlayerReceiver and checks what
 * it stores. A stub content provider at authority player.media answers a query with a row only
 * when the URI ends in 7. The test first sends an unknown track, then track 7, and reads the
 * stored text, album art path and audio id back through the preference helpers.
 */
package net.galnoren.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalkmanMediaPlayerReceiverTest {
	/**
	 * The only action the test broadcasts; the intent's data URI names the track.
	 */
	static final String ACTION = "com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED";

	private final Context context = RuntimeEnvironment.getApplication();

	/** The player's media provider: one track per URI whose last segment is its _id. */
	public static class Tracks extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			final MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "artist", "album", "album_art" });
			// Any other id gives an empty cursor with the same columns, the case of an unknown
			// track.
			if ("7".equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] { 7L, "Song", "Singer", "Record", "/sdcard/art7.jpg" });
			}
			return cursor;
		}

		/**
		 * Only query returns data; these members meet the abstract class and do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void theTrackBroadcastStoresTheTrackForTheComposeScreens() {
		Robolectric.setupContentProvider(Tracks.class, "player.media");
		deliver(new Intent(ACTION, Uri.parse("content://player.media/audio/9")));
		// The provider has no track 9, so nothing is stored and the title stays null.
		assertNull(NowPlayingInfo.getTitle(context));

		deliver(new Intent(ACTION, Uri.parse("content://player.media/audio/7")));

		// The stored text is title / artist (album), built from the row of track 7.
		assertEquals("Song / Singer (Record)", MediaPlayerPreference.getString(context));
		assertEquals("/sdcard/art7.jpg", MediaPlayerPreference.getAlbumArtPath(context));
		assertEquals(7L, NowPlayingInfo.getAudioId(context));
	}

	/**
	 * Robolectric registers manifest receivers by action alone, so a broadcast with data never
	 * matches there: the receiver is looked up through the package manager, which reads the whole
	 * intent filter, and handed the intent as the system does.
	 */
	private void deliver(Intent intent) {
		final List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one match shows the manifest filter accepts this action together with this data
		// URI.
		assertEquals(1, receivers.size());
		assertEquals(WalkmanMediaPlayerReceiver.class.getName(), receivers.get(0).activityInfo.name);
		// Called directly, so onReceive runs synchronously and what it stores can be read as soon
		// as deliver returns.
		new WalkmanMediaPlayerReceiver().onReceive(context, intent);
	}
}
