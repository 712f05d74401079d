// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * The player's states, repeat modes and listener (2.5 values and shape).
 */
public interface Player {
	int STATE_IDLE = 1;
	int STATE_BUFFERING = 2;
	int STATE_READY = 3;
	int STATE_ENDED = 4;

	int REPEAT_MODE_OFF = 0;
	int REPEAT_MODE_ONE = 1;
	int REPEAT_MODE_ALL = 2;

	/**
	 * Called on the thread that created the player, after the call that caused the event.
	 */
	interface EventListener {
		void onTimelineChanged(Timeline timeline, Object manifest);

		void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

		void onLoadingChanged(boolean isLoading);

		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onRepeatModeChanged(int repeatMode);

		void onPlayerError(ExoPlaybackException error);

		void onPositionDiscontinuity();

		void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
	}
}
