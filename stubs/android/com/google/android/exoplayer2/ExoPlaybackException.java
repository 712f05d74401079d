// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * A playback failure: here, the platform player could not open or play the source.
 */
public final class ExoPlaybackException extends Exception {
	private ExoPlaybackException(Throwable cause) {
		super(cause);
	}

	static ExoPlaybackException createForSource(IOException cause) {
		return new ExoPlaybackException(cause);
	}
}
