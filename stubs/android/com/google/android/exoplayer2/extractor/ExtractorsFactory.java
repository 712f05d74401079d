// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.extractor;

/**
 * Makes the container parsers; the platform player parses the containers itself here.
 */
public interface ExtractorsFactory {
}
