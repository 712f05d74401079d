// Stand-in for ExoPlayer 2.5 (not served at that version): only what VideoPlayerActivity calls;
// the platform MediaPlayer plays underneath.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.Collections;

/**
 * Reads http(s), file, content and asset URIs; http requests carry the user agent.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
	private final Context context;
	private final String userAgent;

	public DefaultDataSourceFactory(Context context, String userAgent) {
		this.context = context.getApplicationContext();
		this.userAgent = userAgent;
	}

	@Override
	public DataSource createDataSource() {
		return new DataSource() {
			@Override
			public void open(MediaPlayer player, Uri uri) throws IOException {
				player.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
			}
		};
	}
}
