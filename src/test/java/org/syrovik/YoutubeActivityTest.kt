/*
 * Starts YoutubeActivity with a video id in the id extra and checks what the player shows, its
 * full-screen toggle and closing; play runs the main looper after setup, so the player is ready
 * before any assertion.
 */
package org.syrovik

import android.content.Intent
import android.content.pm.ActivityInfo
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class YoutubeActivityTest {

    private fun play(id: String): YoutubeActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), YoutubeActivity::class.java).putExtra("id", id)
        val activity = Robolectric.buildActivity(YoutubeActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    @Test
    fun theVideoOfTheIdIsLoadedOnceThePlayerIsReady() {
        val activity = play("dQw4w9WgXcQ")

        // The loaded video shows as ▶ followed by its id in a visible TextView.
        assertTrue(texts(activity.window.decorView).contains("▶ dQw4w9WgXcQ"))
    }

    @Test
    fun fullScreenTurnsToLandscapeAndBackLeavesItBeforeClosing() {
        val activity = play("abc")
        // The player view must have exactly one Button child, the full-screen toggle; single()
        // throws otherwise.
        val button = (0 until activity.youTubePlayerView.childCount).map { activity.youTubePlayerView.getChildAt(it) }.filterIsInstance<Button>().single()

        button.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        assertFalse(activity.window.decorFitsSystemWindows())

        // The first back press only leaves full screen: portrait again, decor fitting the system
        // windows and the activity still open. The second one finishes it.
        activity.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.window.decorFitsSystemWindows())
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theCloseButtonFinishes() {
        val activity = play("abc")

        activity.findViewById<android.view.View>(R.id.closeYoutubePlayer).performClick()

        assertTrue(activity.isFinishing)
    }
}
