// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.source;

/**
 * Only a type of Player.EventListener here: the platform player picks the tracks.
 */
public final class TrackGroupArray {
	private TrackGroupArray() {
	}
}
