// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.source;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * A media file (mp4, webm, ...) at a URI.
 */
public final class ExtractorMediaSource implements MediaSource {
	/**
	 * Told on eventHandler when the source cannot be opened.
	 */
	public interface EventListener {
		void onLoadError(IOException error);
	}

	private final Uri uri;
	private final DataSource.Factory dataSourceFactory;
	private final Handler eventHandler;
	private final EventListener eventListener;

	public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
			Handler eventHandler, EventListener eventListener) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}

	@Override
	public void prepareSource(MediaPlayer player) throws IOException {
		try {
			dataSourceFactory.createDataSource().open(player, uri);
		} catch (final IOException e) {
			if (eventHandler != null && eventListener != null) {
				eventHandler.post(new Runnable() {
					@Override
					public void run() {
						eventListener.onLoadError(e);
					}
				});
			}
			throw e;
		}
	}
}
