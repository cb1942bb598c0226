/*
 * Exercises the single-post screen (fragment 31, opened by post_id) and the post-creation screen
 * (fragment 30) against Firestore and Storage. storePost writes a post with fixed counts (likes 4,
 * dislikes 1, comments 2) and a reference to its own document. When a test needs a viewer other
 * than the publisher, it calls signedInUser again after storing. Each test drives clicks, menus
 * and dialogs, lets pending work run with idle(), then reads the stored document back and compares
 * it, and some view texts, with expected values.
 */
package org.syrovik

import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.syrovik.Utils.Common
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PostTest {

    private val db = FirebaseFirestore.getInstance()

    /** Stores a post of [publisher] and returns its id. */
    private fun storePost(publisher: String, vararg fields: Pair<String, Any?>): String {
        // A 12-character prefix of a random UUID keeps ids apart across tests. Extra fields are
        // added last, so they replace defaults such as status in the review tests.
        val id = UUID.randomUUID().toString().take(12)
        val reference = db.collection("posts").document(id)
        reference.set(
            mapOf(
                "post_id" to id, "publisher_id" to publisher, "name" to "Samira", "post_content" to "Hello forum",
                "status" to Common.PUBLISHED, "type" to "text", "likes" to 4, "dislikes" to 1, "comments" to 2,
                "crated_at" to Timestamp.now(), "user_token" to "token-of-samira", "document_reference" to reference,
            ) + fields
        ).done()
        return id
    }

    private fun visible(activity: ActivityFragment, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aPublishedPostShowsItsTextAndCounts() {
        // The first user publishes. The second signedInUser call makes a different user the
        // viewer, so the edit panel must stay hidden.
        val post = storePost(signedInUser())
        signedInUser()
        val activity = openScreen(31, "post_id" to post)

        val shown = texts(activity.findViewById(R.id.cardPost))
        // The collected texts serve as the failure message, so a miss shows what was rendered.
        assertTrue(shown.toString(), shown.containsAll(listOf("Samira", "Hello forum", "4", "1", "2")))
        assertFalse(visible(activity, R.id.linearEditPost))
    }

    @Test
    fun aPostUnderReviewShowsOnlyToItsPublisher() {
        val publisher = signedInUser()
        val post = storePost(publisher, "status" to Common.REVIEWING)
        // The publisher sees their own post while it is under review, with the reviewing label.
        val own = openScreen(31, "post_id" to post)
        assertTrue(visible(own, R.id.cardPost))
        assertEquals("قيد المراجعة", own.findViewById<TextView>(R.id.tvPostStatus).text.toString())

        // A second instance with the same intent starts a reload and is destroyed before idle(),
        // so that reload completes after the activity is gone.
        val leaving = Robolectric.buildActivity(ActivityFragment::class.java, own.intent).setup()
        leaving.get().findViewById<View>(R.id.btnReloadPost).performClick()
        leaving.pause().stop().destroy()
        idle()

        // Another viewer gets no card for a post under review, only the reload panel.
        signedInUser()
        val other = openScreen(31, "post_id" to post)
        assertFalse(visible(other, R.id.cardPost))
        assertTrue(visible(other, R.id.layoutReloadPost))
    }

    @Test
    fun aMissingPostShowsTheReloadPanelWhoseButtonLoadsAgain() {
        signedInUser()
        // A random id that no document holds yet, so the screen opens on the reload panel.
        val id = UUID.randomUUID().toString().take(12)
        val activity = openScreen(31, "post_id" to id)
        assertTrue(visible(activity, R.id.layoutReloadPost))

        storePost(FirebaseAuth.getInstance().currentUser!!.uid).let { stored ->
            db.collection("posts").document(id).set(db.document("posts/$stored").get().done().data!! + ("post_id" to id)).done()
        }
        activity.findViewById<View>(R.id.btnReloadPost).performClick()
        idle()
        assertTrue(visible(activity, R.id.cardPost))
    }

    @Test
    fun likeThenDislikeLeavesOneDislikeAndNoLike() {
        val post = storePost(signedInUser())
        val me = signedInUser()
        val activity = openScreen(31, "post_id" to post)

        // The like raises likes from 4 to 5. The later dislike must undo it, leaving likes at 4
        // with an empty users_likes, while dislikes go from 1 to 2 with this viewer in
        // users_dislikes.
        activity.findViewById<View>(R.id.icLikeForum).performClick()
        idle()
        assertEquals(5L, db.document("posts/$post").get().done().getLong("likes"))
        activity.findViewById<View>(R.id.icDislikeForum).performClick()
        idle()

        val stored = db.document("posts/$post").get().done()
        assertEquals(4L, stored.getLong("likes"))
        assertEquals(emptyList<String>(), stored.get("users_likes"))
        assertEquals(2L, stored.getLong("dislikes"))
        assertEquals(listOf(me), stored.get("users_dislikes"))
        assertEquals("2", activity.findViewById<TextView>(R.id.tvCountDislikesForum).text.toString())
    }

    @Test
    fun aVoteRaisesItsOptionsCountAndShowsThePercentages() {
        // The poll_votes keys start at 0, while users_votesN and the option layouts start at 1.
        // Choosing the second option therefore touches poll_votes.1, users_votes2 and
        // linearLayoutOptionPoll2. One earlier vote makes the total 1.
        val post = storePost(
            signedInUser(), "type" to "poll", "poll_options" to listOf("Yes", "No", "Maybe"),
            "poll_votes" to mapOf("0" to 1, "1" to 0, "2" to 0), "votes" to 1, "users_votes1" to listOf("someone"),
        )
        val me = signedInUser()
        val activity = openScreen(31, "post_id" to post)

        activity.findViewById<View>(R.id.linearLayoutOptionPoll2).performClick()
        idle()

        val stored = db.document("posts/$post").get().done()
        // The dotted path reads the nested map entry. After the vote, option 1 holds 1 of 2 votes,
        // so its percentage shows as 50 with the sign written first.
        assertEquals(1L, (stored.get("poll_votes.1") as Number).toLong())
        assertEquals(2L, stored.getLong("votes"))
        assertEquals(listOf(me), stored.get("users_votes2"))
        assertEquals("%50", activity.findViewById<TextView>(R.id.tvPercent2).text.toString())
    }

    @Test
    fun thePublisherEditsTheText() {
        // The publisher is still signed in and can edit. Saving asks for confirmation, writes
        // post_content and then finishes the screen.
        val post = storePost(signedInUser(), "status" to Common.REVIEWING)
        val activity = openScreen(31, "post_id" to post)

        activity.findViewById<EditText>(R.id.edMessageContent).setText("Hello again")
        activity.findViewById<View>(R.id.btnSavePost).performClick()
        confirmDialog()

        assertEquals("Hello again", db.document("posts/$post").get().done().getString("post_content"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePublisherDeletesThePostWithItsPhotos() {
        val publisher = signedInUser()
        // A photo is uploaded and listed in photos_path, so deleting the post can be checked in
        // Storage too.
        val photo = com.google.firebase.storage.FirebaseStorage.getInstance().reference.child("posts/p/photo_0")
        photo.putBytes(byteArrayOf(1, 2, 3)).done()
        val post = storePost(publisher, "photos_path" to listOf("posts/p/photo_0"))
        val activity = openScreen(31, "post_id" to post)

        activity.findViewById<View>(R.id.frameLayoutMenu).performClick()
        // The menu's listener is called directly with the delete item, standing in for a tap on
        // that item.
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.delete_post))
        confirmDialog()

        assertFalse(db.document("posts/$post").get().done().exists())
        // The download-URL lookup must fail once the photo is deleted. idle() runs that task
        // before isSuccessful is read.
        assertFalse(photo.downloadUrl.also { idle() }.isSuccessful)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun signedOutALikeShowsTheLoginDialog() {
        val post = storePost(signedInUser())
        FirebaseAuth.getInstance().signOut()
        val activity = openScreen(31, "post_id" to post)

        // Signed out, a like opens a dialog whose login button starts LoginActivity, and the
        // stored likes stay at 4.
        activity.findViewById<View>(R.id.icLikeForum).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_login_dialog).performClick()

        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(4L, db.document("posts/$post").get().done().getLong("likes"))
    }

    @Test
    fun creatingATextPostWritesItWithThePublisherAndStatus() {
        val me = signedInUser("image_path" to "/users/x/myPictures/profile_picture")
        val activity = openScreen(30)

        // The mention must be stored alone in mentions, with its @ kept. The new post starts under
        // review, holds its own reference, and the screen closes.
        activity.findViewById<EditText>(R.id.edPostContent).setText("My first post @samira_1")
        activity.findViewById<View>(R.id.btnPublishPost).performClick()
        idle()

        // Exactly one post by this publisher means the button wrote once.
        val posts = db.collection("posts").whereEqualTo("publisher_id", me).get().done()
        assertEquals(1, posts.size())
        val post = posts.documents[0]
        assertEquals(Common.REVIEWING, post.getString("status"))
        assertEquals("My first post @samira_1", post.getString("post_content"))
        assertEquals(listOf("@samira_1"), post.get("mentions"))
        assertEquals(post.reference, post.get("document_reference"))
        assertTrue(activity.isFinishing)
    }
}
