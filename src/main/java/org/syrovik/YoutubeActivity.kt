/*
 * Plays one YouTube video whose id comes from the launching intent's "id" extra. onCreate ties the
 * player view to the activity lifecycle, turns on its built-in controls, and waits for the
 * player's ready callback before it loads and plays the video. Only once the player is ready is a
 * fullscreen listener attached. That listener switches screen orientation and hides or restores
 * the system bars through enterFullScreen and exitFullScreen. Back first leaves fullscreen if the
 * player is in it, and the close button always finishes the activity.
 */
package org.syrovik

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class YoutubeActivity : AppCompatActivity() {
    lateinit var youTubePlayerView: YouTubePlayerView
    lateinit var btnClose: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_youtube)

        // When the extra is absent, the id falls back to an empty string instead of null.
        val youtubeId = if (intent.hasExtra("id")) intent.getStringExtra("id").toString() else ""
        youTubePlayerView = findViewById(R.id.youtube_player_view)
        btnClose = findViewById(R.id.closeYoutubePlayer)

        // Registering the view as a lifecycle observer lets the player follow the activity's
        // lifecycle events without manual calls.
        lifecycle.addObserver(youTubePlayerView)

        youTubePlayerView.playerUiController.showFullscreenButton(true)
        youTubePlayerView.playerUiController.showBufferingProgress(true)
        youTubePlayerView.playerUiController.showYouTubeButton(true)
        youTubePlayerView.playerUiController.showUi(true)

        // Loading has to wait for onReady, because the YouTubePlayer instance is only handed over
        // once the player has initialised. Playback starts at second 0.
        youTubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                youTubePlayer.loadVideo(youtubeId, 0F)
                youTubePlayer.play()
                addFullScreenListenerToPlayer()
            }
        })
        btnClose.setOnClickListener {
            finish()
        }
    }

    /**
     * This is attached from onReady, so fullscreen toggles are handled only after the video has
     * been loaded. Entering forces landscape before hiding the bars, and exiting forces portrait
     * before showing them.
     */
    fun addFullScreenListenerToPlayer() {
        youTubePlayerView.addFullScreenListener(object : YouTubePlayerFullScreenListener {
            override fun onYouTubePlayerEnterFullScreen() {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                enterFullScreen()
            }

            override fun onYouTubePlayerExitFullScreen() {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                exitFullScreen()
            }
        })
    }

    private fun exitFullScreen() {
        // API 30 and up use the WindowInsetsController, and older versions use systemUiVisibility
        // flags. If insetsController is null, only the decor-fit setting changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.window.setDecorFitsSystemWindows(true)
            val controller = this.window.insetsController
            if (controller != null) {
                controller.show(
                    WindowInsets.Type.statusBars() or
                            WindowInsets.Type.navigationBars()
                )
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                )
            }
        } else {
            // Assigning only LAYOUT_STABLE clears the hide and immersive flags set by
            // enterFullScreen, so both bars come back.
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    private fun enterFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.window.setDecorFitsSystemWindows(false)
            val controller = this.window.insetsController
            if (controller != null) {
                controller.hide(
                    WindowInsets.Type.statusBars() or
                            WindowInsets.Type.navigationBars()
                )
                controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                )
            }
        } else {
            // Hides both bars, lets the layout extend behind them, and uses sticky immersive mode
            // so a swipe reveals the bars only briefly.
            this.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * While fullscreen, back only leaves fullscreen, which fires the exit listener and restores
     * portrait. A second press closes the activity.
     */
    override fun onBackPressed() {
        if (youTubePlayerView.isFullScreen()) {
            youTubePlayerView.exitFullScreen()
        } else {
            super.onBackPressed();
        }
    }
}
