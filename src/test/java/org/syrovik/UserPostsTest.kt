/*
 * Checks the posts list that ActivityFragment shows on screen 34 for the uid in its extras:
 * newest-first paging, a post under review left out, like and dislike writes, the row menu's
 * delete and pin, and spoiler covers. Each test writes posts into the posts collection with
 * storePost and makes users with signedInUser, whose last call leaves that user signed in. It then
 * opens the list and runs the main looper with idle, so reads and writes finish before the
 * asserts. The tall screen qualifier gives the list room to lay out many rows, so rows are reached
 * as its children.
 */
package org.syrovik

import android.view.View
import android.widget.PopupMenu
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.syrovik.Utils.Common
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class UserPostsTest {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Each post gets a 12-character random id, the content Post <time> and a crated_at of time
     * seconds, so time sets the order. Entries in fields replace these, because the right-hand map
     * of + wins on equal keys.
     */
    private fun storePost(publisher: String, time: Long, vararg fields: Pair<String, Any?>): String {
        val id = UUID.randomUUID().toString().take(12)
        val reference = db.collection("posts").document(id)
        reference.set(
            mapOf(
                "post_id" to id, "publisher_id" to publisher, "name" to "Samira", "post_content" to "Post $time",
                "status" to Common.PUBLISHED, "type" to "text", "crated_at" to Timestamp(time, 0),
                "document_reference" to reference,
            ) + fields
        ).done()
        return id
    }

    private fun open(uid: String): RecyclerView =
        openScreen(34, "uid" to uid, "name" to "Samira").findViewById(R.id.my_list_recycler_view)

    @Test
    fun aUsersPostsLoadNewestFirstAndPage() {
        val publisher = signedInUser()
        for (time in 1L..25L) storePost(publisher, time)
        // This is the newest post, but it is under review, so it must never be listed.
        storePost(publisher, 30, "status" to Common.REVIEWING)
        // A second user signs in, so the list is seen by someone other than its publisher.
        signedInUser()
        val list = open(publisher)

        // Of 26 stored posts, the 25 published ones fill a first page of 20. Scrolling to row 19
        // loads the other 5, and the oldest, Post 1, comes last.
        assertEquals(20, list.adapter!!.itemCount)
        assertTrue(texts(list).contains("Post 25"))
        list.scrollToPosition(19)
        idle()
        assertEquals(25, list.adapter!!.itemCount)
        list.scrollToPosition(24)
        idle()
        assertTrue(texts(list).contains("Post 1"))
        assertFalse(texts(list).contains("Post 30"))
    }

    @Test
    fun aLikeOnARowWritesTheLike() {
        val post = storePost(signedInUser(), 1)
        val me = signedInUser()
        val list = open(db.document("posts/$post").get().done().getString("publisher_id")!!)

        list.getChildAt(0).findViewById<View>(R.id.icLikeForum).performClick()
        idle()

        val stored = db.document("posts/$post").get().done()
        assertEquals(1L, stored.getLong("likes"))
        assertEquals(listOf(me), stored.get("users_likes"))
    }

    @Test
    fun aFailedWriteRestoresEachReactionOnItsOwnButton() {
        val me = signedInUser()
        val publisher = signedInUser()
        val post = storePost(publisher, 1, "dislikes" to 1, "users_dislikes" to listOf(me))
        // The second signedInUser call left the publisher signed in, so this switches back to me,
        // the one who disliked.
        signIn(me)
        val row = open(publisher).getChildAt(0)
        val like = row.findViewById<LikeButton>(R.id.icLikeForum)
        val dislike = row.findViewById<LikeButton>(R.id.icDislikeForum)
        assertTrue(dislike.isLiked)
        // With the post deleted, the like's write must fail; the like must then be unset again
        // while the dislike stays set.
        db.document("posts/$post").delete().done()

        like.performClick()
        idle()

        assertFalse(like.isLiked)
        assertTrue(dislike.isLiked)
    }

    @Test
    fun deleteInMyPostsRemovesThePostAndItsRow() {
        val me = signedInUser()
        val post = storePost(me, 1)
        val list = open(me)
        assertEquals(1, list.adapter!!.itemCount)

        // The row's menu frame opens a popup; its item listener is called directly, then the
        // confirm dialog is accepted.
        list.getChildAt(0).findViewById<View>(R.id.frameLayoutMenu).performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.delete_post))
        confirmDialog()

        assertFalse(db.document("posts/$post").get().done().exists())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun pinAndUnpinInMyPosts() {
        val me = signedInUser()
        val post = storePost(me, 1)
        val list = open(me)

        // Each action must find its item visible in a freshly opened menu before running and
        // confirming it.
        fun menuItem(id: Int) {
            list.getChildAt(0).findViewById<View>(R.id.frameLayoutMenu).performClick()
            val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            assertTrue(menu.menu.findItem(id).isVisible)
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
            confirmDialog()
            Thread.sleep(300)
            idle()
        }
        menuItem(R.id.pin_post)
        assertEquals(true, db.document("posts/$post").get().done().getBoolean("pinned"))
        menuItem(R.id.remove_pin_post)
        assertEquals(false, db.document("posts/$post").get().done().getBoolean("pinned"))
    }

    @Test
    fun aSpoilerPostShowsItsCoverUntilTapped() {
        val publisher = signedInUser()
        storePost(publisher, 1, "spoiler" to true)
        signedInUser()
        val row = open(publisher).getChildAt(0)
        val content = row.findViewById<View>(R.id.linearPostContent)
        assertEquals(View.GONE, content.visibility)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.linearPostContentSpoiler).visibility)

        // No idle follows the tap, so the cover must swap for the content at once.
        row.findViewById<View>(R.id.btnShowSpoilerPost).performClick()

        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.linearPostContentSpoiler).visibility)
    }
}
