// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2;

/**
 * Only a type of Player.EventListener here: playback runs at normal speed and pitch.
 */
public final class PlaybackParameters {
	private PlaybackParameters() {
	}
}
