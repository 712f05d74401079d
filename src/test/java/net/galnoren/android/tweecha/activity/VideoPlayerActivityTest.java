/*
 * Robolectric tests drive VideoPlayerActivity with ACTION_VIEW intents that point at media on the
 * stub Twitter server. They check the shadowed platform MediaPlayer, the window's keep-screen-on
 * flag and the error dialogs. Each playable URI is first registered with ShadowMediaPlayer through
 * playable(), which gives it a 3000 ms length. The create listener set in @Before captures the
 * shadow of each new player, so the assertions see the player built by the activity. The tests
 * advance playback by idling the main looper for set durations.
 */
package net.galnoren.android.tweecha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.time.Duration;

import net.galnoren.android.testing.Stub;
import net.galnoren.android.tweecha.forjapan.R;
import net.galnoren.android.util.media.IntentKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.twitter.TwitterStubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * Length in ms that every playable clip reports. Idling for 3500 ms goes past the end of one
	 * clip, and 6500 ms goes past the end of two.
	 */
	private static final int DURATION_MS = 3000;

	private final Context context = RuntimeEnvironment.getApplication();
	private TwitterStubServer server;
	private String base;
	/**
	 * Holds the shadow of the most recently created MediaPlayer. In the second test it is
	 * overwritten by the gif activity's player, because that player is created later.
	 */
	private ShadowMediaPlayer platformPlayer;

	@Before
	public void startStub() throws Exception {
		server = Stub.server();
		base = server.baseUrl();
		// The listener has to be registered before any activity is built, or platformPlayer stays
		// null.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> platformPlayer = shadow);
	}

	@Test
	public void playsTheUriWithThePreviewImageAsArtwork() throws Exception {
		final Uri video = playable("/media/7.mp4");
		final Intent intent = intent(video, "video");
		intent.putExtra(IntentKeys.Extra.preview_image_url.name(), Stub.profileImageUrl(server, "bob"));

		final VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		// The artwork view is taken as child 1 of the player view. The cast fails if that child is
		// not an ImageView.
		final ImageView artwork = (ImageView) ((ViewGroup) activity.findViewById(R.id.simple_exo_player_view)).getChildAt(1);
		// The preview image is fetched from the stub server asynchronously, so the test polls
		// until a bitmap drawable arrives.
		Stub.idleUntil(() -> artwork.getDrawable() instanceof BitmapDrawable);
		// The extra 200 ms lets the player get past preparation, which is set to 100 ms in
		// playable(), and reach STARTED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		assertEquals(video, platformPlayer.getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, platformPlayer.getState());
		// No dialog at all shows that no error was reported.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void screenStaysOnWhilePlayingAndAnAnimatedGifLoops() throws Exception {
		final VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class,
				intent(playable("/media/8.mp4"), "video")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The flag is already set right after setup, while the clip is still preparing.
		assertTrue("on while buffering and playing", keepsScreenOn(video));
		// 3500 ms passes the 3000 ms end of the clip, so the flag must be cleared by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 500));
		assertFalse("off once ended", keepsScreenOn(video));

		final VideoPlayerActivity gif = Robolectric.buildActivity(VideoPlayerActivity.class,
				intent(playable("/media/9.mp4"), IntentKeys.MediaType.animated_gif.name())).setup().get();
		// 6500 ms is more than two clip lengths, so a clip that did not loop would have ended.
		// STARTED with the flag still set shows the gif looped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * DURATION_MS + 500));
		assertTrue(keepsScreenOn(gif));
		assertEquals(ShadowMediaPlayer.State.STARTED, platformPlayer.getState());
	}

	@Test
	public void noUriOrAPlayerErrorShowsAnError() throws Exception {
		// A null URI gives the "Url is null." message.
		Robolectric.buildActivity(VideoPlayerActivity.class, intent(null, "video")).setup();
		assertEquals("Url is null.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The reset makes the next lookup find only the dialog from the following activity.
		ShadowAlertDialog.reset();
		// A null type with a valid URI gives the same "Url is null." message.
		Robolectric.buildActivity(VideoPlayerActivity.class, intent(playable("/media/7.mp4"), null)).setup();
		assertEquals("no type", "Url is null.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		final Uri broken = Uri.parse(base + "/media/404.mp4");
		// The shadow player throws this IOException when this source is set, which stands in for a
		// failed player.
		ShadowMediaPlayer.addException(DataSource.toDataSource(context, broken), new IOException("Unsupported"));
		Robolectric.buildActivity(VideoPlayerActivity.class, intent(broken, "video")).setup();
		// The player error arrives through the looper, so the test idles before reading the
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.this_video_is_not_available_on_your_device),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private Uri playable(String path) {
		final Uri uri = Uri.parse(base + path);
		// MediaInfo takes the duration and a preparation delay, here 3000 ms and 100 ms. Without
		// it the shadow player could not prepare this source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(DURATION_MS, 100));
		return uri;
	}

	private static Intent intent(Uri uri, String type) {
		// The type extra is always put, even when it is null, so the activity sees the key with a
		// null value.
		return new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
				.putExtra(IntentKeys.Extra.type.name(), type);
	}

	private static boolean keepsScreenOn(VideoPlayerActivity activity) {
		// Tests the single FLAG_KEEP_SCREEN_ON bit of the window flags. Any other flags set on the
		// window do not affect the result.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}
}
