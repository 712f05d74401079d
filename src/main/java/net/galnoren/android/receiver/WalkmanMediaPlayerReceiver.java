/*
 * Handles a broadcast whose data URI points at the track now playing. It queries that URI for
 * title, artist, album, album art and id, and copies the first row into NowPlayingInfo. A
 * SecurityException from the query is logged rather than thrown.
 */
package net.galnoren.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.galnoren.android.util.Logger;

/**
* <p>TITLE :ミュージック再生時発信のインテントレシーバー
*/
public class WalkmanMediaPlayerReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = intent.getData();
		String[] cols = new String[] {
				"title",
				"artist",
				"album",
				"album_art",
				"_id"
		};
		try {
			Cursor cursor = context.getContentResolver().query(uri, cols, null, null, null);
			if (cursor == null) {
				// A null cursor means there is nothing to read, so no NowPlayingInfo value
				// changes.
				return;
			}
			try {
				// 最初の行を読む
				if (cursor.moveToFirst()) {
					NowPlayingInfo.setArtist(context, cursor.getString(cursor.getColumnIndex("artist")));
					NowPlayingInfo.setAlbum(context, cursor.getString(cursor.getColumnIndex("album")));
					NowPlayingInfo.setTitle(context, cursor.getString(cursor.getColumnIndex("title")));
					NowPlayingInfo.setAlbumArt(context, cursor.getString(cursor.getColumnIndex("album_art")));
					NowPlayingInfo.setAudioId(context, cursor.getLong(cursor.getColumnIndex("_id")));
				}
			} finally {
				// Closed in finally so the cursor is released even if a getter throws.
				cursor.close();
			}
		} catch (SecurityException e) {
			Logger.logException(null, e);
		}
	}
}
