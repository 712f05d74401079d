// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.trackselection;

/**
 * Chooses the tracks to play; here the platform player chooses them itself.
 */
public abstract class TrackSelector {
}
