/*
 * Checks the user's list screens: which grouped sections show, opening a card, and what each
 * removal does to the entries and counters in Firestore. Before each test a user is signed in with
 * favorite 2, watchedDone 1 and WLWI 1. title() stores an anime document with every counter at 5,
 * plus the user's entry under MyList/{uid}/{collection}, so each removal should show as 5→4 on the
 * title and a drop of one on the user. Screens are opened by fragment number through openScreen
 * and read with texts() over their RecyclerViews.
 */
package org.syrovik

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.syrovik.Adapters.MyGroupListAdapter
import org.syrovik.AdaptersUser.GroupListUserAdapter
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV
import org.syrovik.ui.fragmentsActivity.ActivityFragment

@RunWith(RobolectricTestRunner::class)
class MyListsTest {

    private val db = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    @Before
    fun user() {
        uid = signedInUser("favorite" to 2, "watchedDone" to 1, "WLWI" to 1)
    }

    /** Stores anime/{id} with its counters at 5, and the user's entry for it in [collection]. */
    private fun title(id: Long, type: String, collection: String, vararg fields: Pair<String, Any?>) {
        db.collection("anime").document("$id").set(mapOf("id" to id, "name" to "Title $id", "type" to type, "favorite" to 5, "watchedDone" to 5, "WLWI" to 5)).done()
        // The entry's time is its id. The extra fields are added last, and Kotlin map plus lets
        // them replace defaults such as name or type.
        db.collection("MyList").document(uid).collection(collection).document("$id")
            .set(mapOf("id" to id, "name" to "Title $id", "type" to type, "image_url" to "", "time" to id) + fields).done()
    }

    private fun list(activity: ActivityFragment) = activity.findViewById<RecyclerView>(R.id.my_list_recycler_view)

    /**
     * Reads one numeric field. An absent field gives null, which fails any comparison with a Long.
     */
    private fun count(path: String, field: String) = db.document(path).get().done().getLong(field)

    @Test
    fun theListsShowTheSectionsThatHoldItemsAndHideTheEmptyOnes() {
        // Title 1 goes under favorite TV and Title 2 into myList flagged only as watched, so only
        // those two sections may show, with their titles.
        title(1, "TV", "favoriteTV")
        title(2, "Movie", "myList", "watched_done" to true, "watching_now" to false)

        val shown = texts(list(openScreen(3)))

        assertTrue(shown.containsAll(listOf("أنمياتي المفضلة", "Title 1", "تم مشاهدتها", "Title 2")))
        assertFalse(shown.contains("أفلامي المفضلة"))
        assertFalse(shown.contains("اشاهدها حالياً"))
    }

    @Test
    fun aRecycledRowOfAnEmptyGroupShowsAgainAndAGroupThatCantBeReadIsHidden() {
        title(1, "TV", "favoriteTV")
        // An id stored as text instead of a number makes favoriteMovies the group that can't be
        // read.
        db.collection("MyList/$uid/favoriteMovies").document("x").set(mapOf("id" to "not a number")).done()
        // The snapshots come in order: myList is empty, favoriteTV has one entry and
        // favoriteMovies holds the unreadable one.
        val groups = arrayListOf("myList", "favoriteTV", "favoriteMovies").mapTo(ArrayList()) { db.collection("MyList/$uid/$it").get().done() }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        // Both adapter classes receive the same groups and are held to the same rules.
        for (adapter in listOf(MyGroupListAdapter(activity, groups), GroupListUserAdapter(activity, groups, uid))) {
            // The row goes from position 0, the empty group, to position 1, favoriteTV. It must
            // come back visible with one item, so hiding done for the empty group has to be undone
            // on rebind.
            val shown = adapter.recycledThrough(activity, 0, 1).itemView
            assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.relative_itemTitleMyList).visibility)
            assertEquals(1, shown.findViewById<RecyclerView>(R.id.recycler_view_my_list).adapter!!.itemCount)
            // Going from favoriteTV to the unreadable group must hide both the title and the inner
            // list.
            val unreadable = adapter.recycledThrough(activity, 1, 2).itemView
            assertEquals(View.GONE, unreadable.findViewById<View>(R.id.relative_itemTitleMyList).visibility)
            assertEquals(View.GONE, unreadable.findViewById<View>(R.id.recycler_view_my_list).visibility)
        }
    }

    @Test
    fun emptyListsShowTheNotFoundText() {
        val activity = openScreen(3)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.text_not_found_anime_myList).visibility)
    }

    @Test
    fun aCardTapOpensTheDetailsScreenOfItsKindWithItsId() {
        title(7, "Movie", "favoriteMovies")
        val activity = openScreen(3)
        // The section is taken from the list's second row, and the card is that section's first
        // child.
        val section = (list(activity).getChildAt(1) as View).findViewById<RecyclerView>(R.id.recycler_view_my_list)

        section.getChildAt(0).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsMovieActivity::class.java.name, next.component!!.className)
        assertEquals("7", next.getStringExtra("id"))
        // The started intent is launched to check that the details screen shows the stored title
        // and type.
        val details = Robolectric.buildActivity(DetailsMovieActivity::class.java, next).setup().get()
        idle()
        assertTrue(texts(details.window.decorView).containsAll(listOf("Title 7", "Movie")))
    }

    /**
     * Clicks the given button on the first row, lets the pending work run, and then confirms the
     * dialog the removal shows.
     */
    private fun removeFirstRow(activity: ActivityFragment, button: Int) {
        list(activity).getChildAt(0).findViewById<View>(button).performClick()
        idle()
        confirmDialog()
    }

    @Test
    fun eachRemovalDeletesTheEntryOrClearsItsFlagAndLowersTheCounters() {
        // Screen 2 shows favorite TV. Removal deletes the entry and lowers favorite on the title
        // from 5 to 4 and on the user from 2 to 1.
        title(11, "TV", "favoriteTV")
        removeFirstRow(openScreen(2), R.id.btn_delete)
        assertFalse(db.document("MyList/$uid/favoriteTV/11").get().done().exists())
        assertEquals(4L, count("anime/11", "favorite"))
        assertEquals(1L, count("users/$uid", "favorite"))

        // Screen 10 shows favorite movies. It lowers the same user favorite counter, from 1 to 0.
        title(12, "Movie", "favoriteMovies")
        removeFirstRow(openScreen(10), R.id.btn_delete)
        assertFalse(db.document("MyList/$uid/favoriteMovies/12").get().done().exists())
        assertEquals(4L, count("anime/12", "favorite"))
        assertEquals(0L, count("users/$uid", "favorite"))

        // On screen 8 with document 2, removal only sets would_like_watch_it to false. The entry
        // stays because watched_done is still true, WLWI drops from 5 to 4 and from 1 to 0, and
        // watchedDone stays at 1.
        title(13, "TV", "myList", "would_like_watch_it" to true, "watched_done" to true)
        removeFirstRow(openScreen(8, "document" to 2), R.id.btn_delete)
        val entry = db.document("MyList/$uid/myList/13").get().done()
        assertEquals(false, entry.getBoolean("would_like_watch_it"))
        assertEquals(true, entry.getBoolean("watched_done"))
        assertEquals(4L, count("anime/13", "WLWI"))
        assertEquals(0L, count("users/$uid", "WLWI"))
        assertEquals(1L, count("users/$uid", "watchedDone"))

        // Last views use their own delete button on screen 11, delete the entry outright and show
        // the success toast.
        title(14, "TV", "lastViews", "episode" to "3")
        removeFirstRow(openScreen(11), R.id.btn_delete_last_views)
        assertFalse(db.document("MyList/$uid/lastViews/14").get().done().exists())
        assertEquals("تم الحذف بنجاح", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removingTheLastItemLeavesAnEmptyList() {
        title(21, "TV", "favoriteTV")
        val activity = openScreen(2)
        assertEquals(1, list(activity).adapter!!.itemCount)

        removeFirstRow(activity, R.id.btn_delete)

        // Both the adapter count and the laid-out children must reach 0, so the row must leave the
        // data as well as the view.
        assertEquals(0, list(activity).adapter!!.itemCount)
        assertEquals(0, list(activity).childCount)
    }
}
