// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.upstream;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Where the media bytes come from; here it hands the URI to the platform player, which reads it.
 */
public interface DataSource {
	void open(MediaPlayer player, Uri uri) throws IOException;

	interface Factory {
		DataSource createDataSource();
	}
}
