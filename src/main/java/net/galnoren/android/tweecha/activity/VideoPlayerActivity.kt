/*
 * Plays one video or looping animation, full screen, from the intent's data URI, with the media
 * kind taken from the type extra. On API 16 and above onCreate builds an ExoPlayer pipeline in
 * playStream and shows it in the SimpleExoPlayerView. Older devices go through playUri instead,
 * which uses the framework VideoView and a BackKeyMediaController. The player field exists so
 * onDestroy can release it, and hasError, set by the player's error callback, stops onDestroy from
 * showing the interstitial. A preview image loads in the background and becomes the ExoPlayer
 * view's default artwork.
 */
package net.galnoren.android.tweecha.activity

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.MediaController

import com.nostra13.universalimageloader.core.ImageLoader
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.gms.ads.InterstitialAd

import android.widget.VideoView
import com.google.android.exoplayer2.ui.SimpleExoPlayerView

import net.galnoren.android.util.DeviceUtils
import net.galnoren.android.util.DialogHelper
import net.galnoren.android.util.Logger
import net.galnoren.android.util.PreferenceUtils
import net.galnoren.android.util.media.IntentKeys
import net.galnoren.android.tweecha.forjapan.R
import net.galnoren.android.tweecha2.util.Preferences

class VideoPlayerActivity : AppCompatActivity() {

    private var interstitialAd: InterstitialAd? = null
    /**
     * Assigned only in playStream, so on the VideoView path it stays null and onDestroy has
     * nothing to release.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Set only by the ExoPlayer error listener. Failures caught in playUri leave it false.
     */
    private var hasError = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        DeviceUtils.applyTheme(this, Preferences.getThemeId(this))

        // Defaults to true, so a missing preference still turns on sensor rotation, which allows
        // all four orientations.
        val autoRotate = PreferenceUtils.getBoolean(this, Preferences.Key.auto_rotate_video.name, true)
        if (autoRotate) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        val uri = intent.data
        // A missing type extra becomes "", which the check below rejects just like a missing URI.
        val type = intent.getStringExtra(IntentKeys.Extra.type.name) ?: ""
        val previewImageUrl = intent.getStringExtra(IntentKeys.Extra.preview_image_url.name)
        Logger.log("Video Player: type: $type, url: $uri")

        // On a missing URI or type, the error dialog is shown and onCreate returns before any
        // player or view is set up.
        if (uri == null || "" == type) {
            DialogHelper.showError(this, "Url is null.")
            return
        }

        // The image loads asynchronously. Only a successful load changes anything; start, cancel
        // and failure are ignored and leave the view's default artwork.
        ImageLoader.getInstance().loadImage(previewImageUrl, object : com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
            }

            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: com.nostra13.universalimageloader.core.assist.FailReason?) {
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                // Only the ExoPlayer view gets the artwork, and playUri hides that view, so on old
                // devices the preview is not seen.
                simple_exo_player_view.setDefaultArtwork(loadedImage)
            }
        })

        // JELLY_BEAN is API 16. For example, an API 15 device falls through to playUri and the
        // VideoView.
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            playStream(uri.toString(), type)
        } else {
            playUri(uri, type)
        }
    }

    /**
     * Builds a track selector, the player and an extractor-based source for the URL. It then
     * stores the player, binds it to the view, prepares it with the source and finally registers
     * the listener.
     */
    fun playStream(url: String, mediaType: String) {

        // 1. Create a default TrackSelector
        val bandwidthMeter = DefaultBandwidthMeter()
        // Adaptive selection picks tracks from the bandwidth meter's estimates.
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // 2. Create the player
        val player = ExoPlayerFactory.newSimpleInstance(this, trackSelector)

        // Produces DataSource instances through which media data is loaded.
        val dataSourceFactory = DefaultDataSourceFactory(this, "Examplesoft video player")
        // Produces Extractor instances for parsing the media data.
        val extractorsFactory = DefaultExtractorsFactory()
        // This is the MediaSource representing the media to be played.
        val videoSource = ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null)
        // Start playback as soon as the player is ready.
        player.playWhenReady = true

        // Animated GIFs repeat without end. Other types stop at STATE_ENDED.
        if (IntentKeys.MediaType.animated_gif.name == mediaType) {
            player.repeatMode = Player.REPEAT_MODE_ALL
        }

        this.player = player

        simple_exo_player_view.player = player

        // A timeout of 0 stops the controller from hiding itself after inactivity.
        simple_exo_player_view.controllerShowTimeoutMs = 0 // keep controller visible.

        // Prepare the player with the source.
        player.prepare(videoSource)

        player.addListener(object : Player.EventListener {
            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {

            }

            override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {

            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    // The screen is kept on from the first buffering and released only at
                    // STATE_ENDED. READY and IDLE leave the flag unchanged, so a looping GIF,
                    // which never ends, keeps the screen on while it plays.
                    Player.STATE_BUFFERING -> window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Player.STATE_READY -> {
                    }
                    Player.STATE_ENDED -> window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Player.STATE_IDLE -> {
                    }
                    else -> {
                    }
                }
            }

            override fun onPositionDiscontinuity() {

            }

            override fun onLoadingChanged(isLoading: Boolean) {

            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {

            }

            override fun onRepeatModeChanged(repeatMode: Int) {

            }

            // Shows a dialog, logs the cause and records the failure so that onDestroy skips the
            // interstitial.
            override fun onPlayerError(error: ExoPlaybackException?) {
                val message = getString(R.string.this_video_is_not_available_on_your_device)
                DialogHelper.showError(this@VideoPlayerActivity, message)
                Logger.log(message, error)
                hasError = true
            }

        })
    }

    /**
     * Swaps the ExoPlayer view for the VideoView. FLAG_KEEP_SCREEN_ON is added here and never
     * cleared on this path.
     */
    fun playUri(mediaUri: Uri, mediaType: String) {
        simple_exo_player_view.visibility = View.GONE

        video_view.visibility = View.VISIBLE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val mediaController = BackKeyMediaController(this)
        // Returning false leaves the touch unconsumed after the controls are toggled.
        video_view.setOnTouchListener { _, _ ->
            mediaController.toggleControls()
            false
        }
        if (IntentKeys.MediaType.animated_gif.name == mediaType) {
            // The loop is made by hand: each completion seeks to 0 and starts again.
            video_view.setOnCompletionListener {
                video_view.seekTo(0)
                video_view.start()
                Logger.log("Video Player: Video looped.")
            }
            Logger.log("Video Player: This is a looping video.")
        } else {
            Logger.log("Video Player: This is a not looping video.")
        }

        // Exceptions thrown while setting up the view, controller or URI show the "can't play"
        // dialog instead of crashing.
        try {
            video_view.requestFocus()
            video_view.setMediaController(mediaController)
            video_view.setVideoURI(mediaUri)
            // show() is overridden to mean show(0), so the controller appears once the media is
            // prepared and stays up until it is toggled.
            video_view.setOnPreparedListener { mediaController.show() }
        } catch (e: Exception) {
            DialogHelper.showError(this, e, getString(R.string.cant_play_this_video))
        }

    }

    /**
     * Releases the ExoPlayer if one was made, then shows the interstitial only when there was no
     * playback error and the ad has loaded.
     */
    override fun onDestroy() {
        super.onDestroy()
        val player = this.player
        if (null != player) {
            player.release()
        }

        val ad = this.interstitialAd
        if (!hasError && null != ad) {
            if (ad.isLoaded) {
                ad.show()
            }
        }
    }


    /**
     * A MediaController that never hides on its own and finishes the host activity on Back. The
     * context must be an Activity, because of the cast in dispatchKeyEvent.
     */
    internal inner class BackKeyMediaController(context: Context) : MediaController(context) {

        override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
            return if (null != event && KeyEvent.KEYCODE_BACK == event.keyCode) {
                (context as Activity).finish()
                true
            } else {
                super.dispatchKeyEvent(event)
            }
        }

        /**
         * Made a no-op, so timeouts and the base class's own hide calls do nothing. Only
         * toggleControls hides, through super.hide().
         */
        override fun hide() {
            // do nothing.
        }

        /**
         * A timeout of 0 keeps the controller visible until it is toggled.
         */
        override fun show() {
            super.show(0)
        }

        /**
         * isShown decides the direction: a visible controller goes through super.hide(), which
         * bypasses the no-op override.
         */
        fun toggleControls() {
            if (isShown) {
                super.hide()
            } else {
                show()
            }
        }
    }

}

/**
 * Each access runs findViewById again, so nothing is cached between calls.
 */
private val VideoPlayerActivity.simple_exo_player_view: SimpleExoPlayerView
    get() = findViewById(R.id.simple_exo_player_view) as SimpleExoPlayerView

private val VideoPlayerActivity.video_view: VideoView
    get() = findViewById(R.id.video_view) as VideoView
