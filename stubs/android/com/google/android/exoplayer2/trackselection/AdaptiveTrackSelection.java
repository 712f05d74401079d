// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
	private AdaptiveTrackSelection() {
	}

	/**
	 * Adapts the quality to the measured bandwidth; the platform player does that itself here.
	 */
	public static final class Factory implements TrackSelection.Factory {
		public Factory(BandwidthMeter bandwidthMeter) {
		}
	}
}
