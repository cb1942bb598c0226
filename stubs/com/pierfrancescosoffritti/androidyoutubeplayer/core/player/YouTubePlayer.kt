/*
 * Stand-in for android-youtube-player's player (a web renderer and a network client that can't run
 * here; no served version has the 10.x members the app calls): the player handed to onReady,
 * which takes the video to play. See views/YouTubePlayerView.kt.
 */
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player

interface YouTubePlayer {
    fun loadVideo(videoId: String, startSeconds: Float)
    fun play()
}
