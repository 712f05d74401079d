// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
	/**
	 * Makes the selections of a track selector; the platform player chooses itself here.
	 */
	interface Factory {
	}
}
