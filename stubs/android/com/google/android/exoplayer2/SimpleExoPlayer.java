// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A player of one media source. Listeners hear of each change later, on the thread that made the
 * player, as with ExoPlayer (so a listener added right after prepare still hears of buffering).
 */
public class SimpleExoPlayer implements Player {
	/**
	 * Told of the video's size, so a view can tell a video from sound only.
	 */
	public interface VideoListener {
		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

		void onRenderedFirstFrame();
	}

	private final Context context;
	private final Handler handler;
	private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
	private VideoListener videoListener;
	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private boolean playWhenReady;
	private int repeatMode = REPEAT_MODE_OFF;
	private int playbackState = STATE_IDLE;

	SimpleExoPlayer(Context context) {
		this.context = context.getApplicationContext();
		this.handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	}

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public void setVideoListener(VideoListener listener) {
		videoListener = listener;
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	/**
	 * Plays once ready, or pauses.
	 */
	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady) {
			return;
		}
		this.playWhenReady = playWhenReady;
		if (mediaPlayer != null && playbackState == STATE_READY) {
			if (playWhenReady) {
				mediaPlayer.start();
			} else {
				mediaPlayer.pause();
			}
		}
		setPlaybackState(playbackState);
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	/**
	 * REPEAT_MODE_ONE and REPEAT_MODE_ALL both start the one source again when it ends.
	 */
	public void setRepeatMode(final int repeatMode) {
		this.repeatMode = repeatMode;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (EventListener listener : listeners) {
					listener.onRepeatModeChanged(repeatMode);
				}
			}
		});
	}

	public int getPlaybackState() {
		return playbackState;
	}

	public long getDuration() {
		return playbackState == STATE_READY || playbackState == STATE_ENDED ? mediaPlayer.getDuration() : 0;
	}

	public long getCurrentPosition() {
		return playbackState == STATE_READY || playbackState == STATE_ENDED ? mediaPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(long positionMs) {
		if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
			mediaPlayer.seekTo((int) positionMs);
			if (playbackState == STATE_ENDED) {
				setPlaybackState(STATE_READY);
				if (playWhenReady) {
					mediaPlayer.start();
				}
			}
		}
	}

	/**
	 * Where the video is drawn (null: nowhere).
	 */
	public void setVideoSurfaceHolder(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	/**
	 * Opens the source and buffers it; plays it when ready if getPlayWhenReady().
	 */
	public void prepare(MediaSource mediaSource) {
		releasePlayer();
		final MediaPlayer player = new MediaPlayer();
		mediaPlayer = player;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				setPlaybackState(STATE_READY);
				if (playWhenReady) {
					mp.start();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (repeatMode != REPEAT_MODE_OFF) {
					mp.seekTo(0);
					mp.start();
				} else {
					setPlaybackState(STATE_ENDED);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				fail(new IOException("The platform player failed: what " + what + ", extra " + extra));
				return true;
			}
		});
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				if (videoListener != null) {
					videoListener.onVideoSizeChanged(width, height, 0, 1f);
				}
			}
		});
		if (surfaceHolder != null) {
			player.setDisplay(surfaceHolder);
		}
		setPlaybackState(STATE_BUFFERING);
		try {
			mediaSource.prepareSource(player);
			player.prepareAsync();
		} catch (IOException e) {
			fail(e);
		} catch (RuntimeException e) {
			fail(new IOException(e));
		}
	}

	/**
	 * Stops and frees the platform player; nothing is told after this.
	 */
	public void release() {
		releasePlayer();
		listeners.clear();
		handler.removeCallbacksAndMessages(null);
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playbackState = STATE_IDLE;
	}

	private void fail(IOException cause) {
		releasePlayer();
		final ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
		setPlaybackState(STATE_IDLE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (EventListener listener : listeners) {
					listener.onPlayerError(error);
				}
			}
		});
	}

	private void setPlaybackState(final int state) {
		playbackState = state;
		final boolean play = playWhenReady;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (EventListener listener : listeners) {
					listener.onPlayerStateChanged(play, state);
				}
			}
		});
	}
}
