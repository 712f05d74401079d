// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The media a player plays; here it sets itself as the platform player's data source.
 */
public interface MediaSource {
	void prepareSource(MediaPlayer player) throws IOException;
}
