/*
 * Drives the comment and reply screens against Firestore. The helpers write a post and its
 * comments directly, open the screen with the post's ids, and the tests then act on rows and read
 * the documents back. Comments live under comments/post-<post id>/comments, each storing its own
 * reference in documentReference. Replies live in a replies subcollection of their main comment.
 * The user signed in last is the one acting, so the order of the signedInUser and signIn calls
 * decides who writes, likes or pins.
 */
package org.syrovik

import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.like.LikeButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.syrovik.Utils.Common
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    private val db = FirebaseFirestore.getInstance()

    /** A post of [publisher]; returns its id. */
    private fun post(publisher: String): String {
        // Sixteen characters of a random UUID keep post ids apart between tests.
        val id = UUID.randomUUID().toString().take(16)
        db.collection("posts").document(id).set(mapOf("post_id" to id, "publisher_id" to publisher, "name" to "Samira")).done()
        return id
    }

    /** Stores a comment of [sender] on the post; returns its reference. */
    private fun comment(post: String, sender: String, vararg fields: Pair<String, Any?>) =
        db.collection("comments").document("post-$post").collection("comments").document().also {
            it.set(mapOf("senderId" to sender, "name" to "Writer", "token" to "token-$sender", "comment" to "Nice post", "likes" to 0, "timestamp" to Timestamp.now(), "documentReference" to it) + fields).done()
        }

    private fun open(code: Int, post: String? = null, publisher: String? = null) =
        if (post == null) openScreen(code)
        else openScreen(code, "idComments" to "post-$post", "idAnime" to post, "type" to "post",
            "info" to "هذا التعليق على مشاركة", Common.KEY_POST_PUBLISHER_ID to publisher)

    private fun list(activity: ActivityFragment) = activity.findViewById<RecyclerView>(R.id.recyclerComments)

    /** Runs the main looper until the adapters' background work (IO coroutines) has come back. */
    private fun settle() = repeat(10) { idle(); Thread.sleep(30) }

    private fun menuItem(row: View, id: Int, button: Int = R.id.btn_comment_menu) {
        row.findViewById<View>(button).performClick()
        // The button opens a PopupMenu, and the menu's item listener is then called directly with
        // the chosen item.
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
    }

    @Test
    fun aCommentWrittenOnAPostShowsInItsList() {
        val post = post(signedInUser())
        val me = signedInUser("name" to "Nadia")
        val activity = open(17, post)

        activity.findViewById<EditText>(R.id.edWriteComment).setText("First!")
        activity.findViewById<View>(R.id.btnSendComment).performClick()
        idle()

        assertTrue(texts(list(activity)).containsAll(listOf("Nadia", "First!")))
        val stored = db.collection("comments").document("post-$post").collection("comments").get().done().documents.single()
        assertEquals(me, stored.getString("senderId"))
        // Sending one comment must also raise the sender's comments counter in users to 1.
        assertEquals(1L, db.document("users/$me").get().done().getLong("comments"))
    }

    @Test
    fun likeThenUnlikeRestoresTheCount() {
        val post = post(signedInUser())
        val reference = comment(post, signedInUser(), "likes" to 3)
        // A third user votes, so the voter is neither the post's author nor the comment's.
        signedInUser()
        val like = list(open(17, post)).getChildAt(0).findViewById<LikeButton>(R.id.icLike)

        like.performClick()
        idle()
        assertEquals(4L, reference.get().done().getLong("likes"))
        like.performClick()
        idle()

        // Like then unlike moves the count from 3 to 4 and back to 3. The voter's id must leave
        // users_likes, leaving an empty list rather than a missing field.
        assertEquals(3L, reference.get().done().getLong("likes"))
        assertEquals(emptyList<String>(), reference.get().done().get("users_likes"))
    }

    @Test
    fun aFailedWriteRestoresEachVoteOnItsOwnButton() {
        val post = post(signedInUser())
        val me = signedInUser()
        val reference = comment(post, signedInUser(), "dislikes" to 1, "users_dislikes" to listOf(me))
        signIn(me)
        val row = list(open(17, post)).getChildAt(0)
        // Deleting the comment after its row is bound makes the like write fail.
        reference.delete().done()

        row.findViewById<View>(R.id.icLike).performClick()
        idle()

        // The failed like is undone on the like button alone, while the earlier dislike stays
        // shown on its own button.
        assertFalse(row.findViewById<LikeButton>(R.id.icLike).isLiked)
        assertTrue(row.findViewById<LikeButton>(R.id.icDislike).isLiked)
    }

    @Test
    fun editWritesTheNewTextAndSpoilerFlag() {
        val post = post(signedInUser())
        val me = signedInUser()
        val reference = comment(post, me)
        val row = list(open(17, post)).getChildAt(0)

        menuItem(row, R.id.edit_comment)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edComment).setText("Nice post, edited")
        // Clicking the checkbox sets the spoiler flag checked below.
        dialog.findViewById<View>(R.id.checkboxCommentEdit).performClick()
        dialog.findViewById<View>(R.id.btnEditComment).performClick()
        idle()

        val stored = reference.get().done()
        assertEquals("Nice post, edited", stored.getString("comment"))
        assertEquals(true, stored.getBoolean("spoiler"))
        assertEquals(true, stored.getBoolean("edited"))
        // Reopening the dialog shows the edited text, so the row's own item changed as well as the
        // document.
        menuItem(row, R.id.edit_comment)
        assertEquals("Nice post, edited", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edComment).text.toString())
    }

    @Test
    fun onlyThePostsPublisherPins() {
        val publisher = signedInUser()
        val post = post(publisher)
        val reference = comment(post, signedInUser())

        val other = signedInUser()
        signIn(publisher)
        val row = list(open(17, post, publisher)).getChildAt(0)
        menuItem(row, R.id.pin_comment)
        confirmDialog()
        settle()
        assertEquals(true, reference.get().done().getBoolean("pinned"))

        reference.update("pinned", false).done()
        signIn(other)
        Common.name = "null"
        // Told it is the publisher, another user is still refused by the post's own publisher.
        val theirs = list(open(17, post, other)).getChildAt(0)
        menuItem(theirs, R.id.pin_comment)
        confirmDialog()
        settle()
        assertEquals(false, reference.get().done().getBoolean("pinned"))
    }

    @Test
    fun aReplyShowsInTheThreadUnderItsMainComment() {
        val post = post(signedInUser())
        val main = comment(post, signedInUser(), "comment" to "Main comment")
        signedInUser("name" to "Nadia")
        val comments = open(17, post)
        list(comments).getChildAt(0).findViewById<View>(R.id.icReply).performClick()
        // The reply icon starts a screen with fragment 18, and that intent is then launched as its
        // own activity.
        val thread = shadowOf(comments).nextStartedActivity
        assertEquals(18, thread.getIntExtra("fragment", -1))
        val activity = show(thread)

        activity.findViewById<EditText>(R.id.edWriteComment).setText("A reply")
        activity.findViewById<View>(R.id.btnSendComment).performClick()
        idle()

        val shown = texts(list(activity))
        // The main comment is listed above its reply. The reply is stored both as a replies
        // counter of 1 and as one document in the subcollection.
        assertTrue(shown.indexOf("Main comment") < shown.indexOf("A reply"))
        assertEquals(1L, main.get().done().getLong("replies"))
        assertEquals(1, main.collection("replies").get().done().size())

        // Row 1 is the reply under the main comment at row 0; its menu button has its own id.
        val reply = list(activity).getChildAt(1)
        menuItem(reply, R.id.edit_comment, R.id.btn_reply_comment_menu)
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edComment).setText("A reply, edited")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnEditComment).performClick()
        idle()
        menuItem(reply, R.id.edit_comment, R.id.btn_reply_comment_menu)
        assertEquals("A reply, edited", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edComment).text.toString())
    }
}
