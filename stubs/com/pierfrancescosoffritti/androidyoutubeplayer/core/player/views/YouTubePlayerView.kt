/*
 * Stand-in for android-youtube-player's YouTubePlayerView (10.x interface), a video renderer that
 * can't run here: a plain dark view that shows the video it was given and whether it plays, with
 * a full-screen button. Listeners get the player on ready (once the view has started), and the
 * full-screen listeners are called when the button or enter/exitFullScreen changes the mode.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener

class YouTubePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), DefaultLifecycleObserver {

    interface PlayerUiController {
        fun showFullscreenButton(show: Boolean): PlayerUiController
        fun showBufferingProgress(show: Boolean): PlayerUiController
        fun showYouTubeButton(show: Boolean): PlayerUiController
        fun showUi(show: Boolean): PlayerUiController
    }

    private val screen = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }
    private val fullScreenButton = Button(context).apply { text = "Full screen" }
    private val fullScreenListeners = ArrayList<YouTubePlayerFullScreenListener>()
    private var videoId: String? = null
    private var playing = false
    private var fullScreen = false

    private val player = object : YouTubePlayer {
        // startSeconds is ignored: the screen only shows the id with a playing mark, where the
        // library starts the video at that second.
        override fun loadVideo(videoId: String, startSeconds: Float) {
            this@YouTubePlayerView.videoId = videoId
            playing = true
            show()
        }

        override fun play() {
            playing = true
            show()
        }
    }

    val playerUiController: PlayerUiController = object : PlayerUiController {
        override fun showFullscreenButton(show: Boolean) = apply { fullScreenButton.visibility = if (show) VISIBLE else GONE }
        // Buffering progress and a YouTube button are not drawn here, so these two return the
        // controller unchanged. showUi only hides or shows the full-screen button, where the
        // library shows or hides those parts of its own interface.
        override fun showBufferingProgress(show: Boolean) = this
        override fun showYouTubeButton(show: Boolean) = this
        override fun showUi(show: Boolean) = apply { fullScreenButton.visibility = if (show) VISIBLE else GONE }
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(screen, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(fullScreenButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        fullScreenButton.setOnClickListener { if (fullScreen) exitFullScreen() else enterFullScreen() }
        show()
    }

    private fun show() {
        screen.text = videoId?.let { (if (playing) "▶ " else "❚❚ ") + it } ?: "…"
    }

    fun addYouTubePlayerListener(listener: AbstractYouTubePlayerListener): Boolean {
        post { listener.onReady(player) }
        return true
    }

    fun addFullScreenListener(listener: YouTubePlayerFullScreenListener): Boolean = fullScreenListeners.add(listener)

    fun isFullScreen() = fullScreen

    /**
     * Only the flag and the listeners change. The view keeps its size, whereas the library's view
     * stretches to match its parent on entering full screen.
     */
    fun enterFullScreen() {
        if (fullScreen) return
        fullScreen = true
        fullScreenListeners.toList().forEach { it.onYouTubePlayerEnterFullScreen() }
    }

    fun exitFullScreen() {
        if (!fullScreen) return
        fullScreen = false
        fullScreenListeners.toList().forEach { it.onYouTubePlayerExitFullScreen() }
    }

    override fun onStop(owner: LifecycleOwner) {
        playing = false
        show()
    }
}
