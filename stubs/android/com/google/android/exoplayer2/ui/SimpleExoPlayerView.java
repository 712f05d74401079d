// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Shows a player's video, or the default artwork while there is no video to show (sound only, or
 * not started yet). A touch shows or hides the playback controls, which hide themselves after
 * getControllerShowTimeoutMs() (0: they stay).
 */
public class SimpleExoPlayerView extends FrameLayout {
	private final SurfaceView surfaceView;
	private final ImageView artworkView;
	private MediaController controller;
	private SimpleExoPlayer player;
	private int controllerShowTimeoutMs = 5000;

	public SimpleExoPlayerView(Context context) {
		this(context, null);
	}

	public SimpleExoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surfaceView = new SurfaceView(context);
		addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		artworkView = new ImageView(context);
		artworkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(artworkView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public SimpleExoPlayer getPlayer() {
		return player;
	}

	public void setPlayer(SimpleExoPlayer player) {
		if (this.player != null) {
			this.player.setVideoSurfaceHolder(null);
			this.player.setVideoListener(null);
		}
		this.player = player;
		if (player != null) {
			player.setVideoSurfaceHolder(surfaceView.getHolder());
			player.setVideoListener(new SimpleExoPlayer.VideoListener() {
				@Override
				public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float ratio) {
					artworkView.setVisibility(width > 0 && height > 0 ? GONE : VISIBLE);
				}

				@Override
				public void onRenderedFirstFrame() {
				}
			});
		}
	}

	public int getControllerShowTimeoutMs() {
		return controllerShowTimeoutMs;
	}

	public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
		this.controllerShowTimeoutMs = controllerShowTimeoutMs;
	}

	public void setDefaultArtwork(Bitmap defaultArtwork) {
		artworkView.setImageBitmap(defaultArtwork);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
			return false;
		}
		if (controller == null) {
			controller = new MediaController(getContext());
			controller.setAnchorView(this);
			controller.setMediaPlayer(new Controls());
		}
		if (controller.isShowing()) {
			controller.hide();
		} else {
			controller.show(controllerShowTimeoutMs);
		}
		return true;
	}

	/**
	 * The controls' view of the player.
	 */
	private final class Controls implements MediaController.MediaPlayerControl {
		@Override
		public void start() {
			player.setPlayWhenReady(true);
		}

		@Override
		public void pause() {
			player.setPlayWhenReady(false);
		}

		@Override
		public int getDuration() {
			return (int) player.getDuration();
		}

		@Override
		public int getCurrentPosition() {
			return (int) player.getCurrentPosition();
		}

		@Override
		public void seekTo(int pos) {
			player.seekTo(pos);
		}

		@Override
		public boolean isPlaying() {
			return player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
		}

		@Override
		public int getBufferPercentage() {
			return player.getPlaybackState() == Player.STATE_READY ? 100 : 0;
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getAudioSessionId() {
			return 0;
		}
	}
}
