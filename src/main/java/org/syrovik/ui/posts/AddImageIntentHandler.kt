/*
 * Wraps the fragment's image-picking result launcher as a plain function, so an intent handed to
 * it starts that launcher.
 */
package org.syrovik.ui.posts

import android.content.Intent

/**
 * Handler for adding an image to a post.
 * Launches activity for result with the provided intent.
 *
 * @property fragment The CreatePostFragment instance.
 */
internal class AddImageIntentHandler(private val fragment: CreatePostFragment) :
    (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        fragment.launchAddImageActivity.launch(intent)
    }
}
