/*
 * Checks the shared list adapters by binding each one to a RecyclerView in a bare
 * AppCompatActivity. The tests then read the rendered texts, click rows and inspect the intents
 * recorded by the activity's shadow. show() installs an adapter as the activity's whole content
 * and idles so that rows get laid out. tap() clicks a row and takes the intent it started. Cases
 * cover titles, badges, navigation targets and extras, long-press toasts, the paging loading row,
 * insertion notifications, click listeners, news, characters and voice actors.
 */
package org.syrovik

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.syrovik.Adapters.AnimeStudioAdapter
import org.syrovik.Adapters.CommentsAdapter
import org.syrovik.Adapters.DialogStudiosAdapter
import org.syrovik.Adapters.MoviesAdapter
import org.syrovik.Adapters.NewsAdapter
import org.syrovik.Adapters.RelatedAdapter
import org.syrovik.Adapters.ReplayCommentAdapter
import org.syrovik.Adapters.SearchAdapter
import org.syrovik.Adapters.SimilarAdapter
import org.syrovik.Adapters.TVShowAdapter
import org.syrovik.Adapters.WeeksAdapter
import org.syrovik.AdaptersCharacters.CharactersHomeAdapter
import org.syrovik.AdaptersCharacters.CharactersMainAdapter
import org.syrovik.AdaptersCharacters.VoiceActorsAdapter
import org.syrovik.AdaptersHome.CategoryAdapter
import org.syrovik.AdaptersHome.MyGroupAdapter
import org.syrovik.Models.Character
import org.syrovik.Models.ItemData
import org.syrovik.Models.ItemDataSearch
import org.syrovik.Models.News
import org.syrovik.ui.details.DetailsMovieActivity
import org.syrovik.ui.details.DetailsTV
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import org.syrovik.ui.myPosts.MyPostsAdapter
import org.syrovik.ui.posts.ForumAdapter

@RunWith(RobolectricTestRunner::class)
class CatalogueAdaptersTest {

    /**
     * One activity serves every test of an instance; each show() replaces its content, so only the
     * latest list is attached.
     */
    private val activity: Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun show(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        // Attaching the list as the content view gives it a size, which the LinearLayoutManager
        // needs before it lays out any rows.
        activity.setContentView(list)
        idle()
        return list
    }

    /** Taps row [index] and returns the screen it opened. */
    private fun tap(list: RecyclerView, index: Int): Intent {
        // Child views are counted from the first laid-out row, so index equals adapter position
        // only while the list is unscrolled.
        list.getChildAt(index).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so consecutive taps each
        // read their own intent.
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * A new list on each call, so changes one adapter makes, such as addNullData, never reach
     * another test's adapter. Ids 1 to 3 are the "id" extras the taps expect.
     */
    private fun items() = mutableListOf<Any?>(
        ItemData(id = 1, name = "Naruto", type = "TV"),
        ItemData(id = 2, name = "Akira", type = "Movie"),
        ItemData(id = 3, name = "Hellsing", type = "OVA"),
    )

    @Test
    fun titleCardsShowNameAndBadgeAndOpenTheDetailsOfTheirKind() {
        val movie = DetailsMovieActivity::class.java.name
        val tv = DetailsTV::class.java.name
        // Each adapter with the screens its three cards open and whether it shows the OVA badge.
        val adapters = listOf(
            Triple(CategoryAdapter(activity, items()), listOf(tv, movie, tv), true),
            Triple(AnimeStudioAdapter(activity, items()), listOf(tv, movie, tv), true),
            Triple(RelatedAdapter(activity, items()), listOf(tv, movie, tv), true),
            Triple(MoviesAdapter(activity, items()), listOf(movie, movie, movie), false),
            Triple(TVShowAdapter(activity, items()), listOf(tv, tv, tv), true),
            Triple(SimilarAdapter(activity, items().map { it as ItemData }, true), listOf(tv, movie, tv), true),
            Triple(WeeksAdapter(activity, items().map { it as ItemData }), listOf(tv, tv, tv), true),
            Triple(
                SearchAdapter(activity, listOf(ItemDataSearch(1, "Naruto", "TV"), ItemDataSearch(2, "Akira", "فيلم"), ItemDataSearch(3, "Hellsing", "OVA"))),
                listOf(tv, movie, tv), true,
            ),
        )
        // screens gives the target for each position. MoviesAdapter sends every card to movie
        // details whatever its type. Most others send only the Movie-typed Akira there and the
        // rest to DetailsTV.
        for ((adapter, screens, badge) in adapters) {
            val list = show(adapter)
            val shown = texts(list)
            assertTrue("${adapter.javaClass.simpleName}: $shown", shown.containsAll(listOf("Naruto", "Akira", "Hellsing")))
            // Comparing the boolean fails both when a badge is missing and when one appears in
            // MoviesAdapter.
            assertEquals("${adapter.javaClass.simpleName}: $shown", badge, shown.contains("أوفا"))
            screens.forEachIndexed { index, screen ->
                val next = tap(list, index)
                assertEquals(adapter.javaClass.simpleName, screen, next.component!!.className)
                // The id extra is the item's numeric id as a String, so the item at position 0
                // gives "1".
                assertEquals("${index + 1}", next.getStringExtra("id"))
            }
        }
    }

    @Test
    fun aLongPressToastsTheName() {
        val list = show(CategoryAdapter(activity, items()))

        // Position 1 holds Akira, whose name must be the latest toast.
        list.getChildAt(1).performLongClick()

        assertEquals("Akira", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theLoadingRowComesWithAddNullDataAndGoesWithRemoveNull() {
        val adapter = CategoryAdapter(activity, items())
        val list = show(adapter)

        // addNullData appends a placeholder after the three items, so the count goes from 3 to 4
        // and position 3 reports the LOADING view type.
        adapter.addNullData()
        assertEquals(4, adapter.itemCount)
        assertEquals(adapter.LOADING, adapter.getItemViewType(3))
        // After removeNull drops the placeholder, addData appends two items: 3 + 2 = 5, with no
        // loading row left over.
        adapter.removeNull()
        adapter.addData(arrayListOf(ItemData(id = 4, name = "Monster", type = "TV"), ItemData(id = 5, name = "Trigun", type = "TV")))
        // Scrolling to the last position makes the list bind the new rows, so their texts can be
        // read.
        list.scrollToPosition(4)
        idle()

        assertEquals(5, adapter.itemCount)
        assertTrue(texts(list).containsAll(listOf("Monster", "Trigun")))
    }

    @Test
    fun theForumCommentAndHomeListsAnnounceEveryRowOfAnAddedPage() {
        val comments = CommentsAdapter(activity, mutableListOf())
        val replies = ReplayCommentAdapter(activity, mutableListOf())
        val myPosts = MyPostsAdapter(activity, mutableListOf())
        val forum = ForumAdapter(activity, mutableListOf(), false)
        val home = MyGroupAdapter(activity, mutableListOf())
        val category = CategoryAdapter(activity, mutableListOf())
        val adapters: Map<RecyclerView.Adapter<*>, (ArrayList<Any?>) -> Unit> = mapOf(comments to comments::addData,
            replies to replies::addData, myPosts to myPosts::addData, forum to forum::addData, home to home::addData, category to category::addData)

        // filter keeps each adapter whose observer did not see exactly two inserted rows. An
        // adapter that only calls notifyDataSetChanged, or announces a single row, lands in the
        // result.
        val unannounced = adapters.filter { (adapter, addData) ->
            var announced = 0
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    announced += itemCount
                }
            })
            // Only the insertion notification is counted here; the strings are never bound to
            // rows.
            addData(arrayListOf("first", "second"))
            announced != 2
        }
        // Comparing simple names makes a failure list each offending adapter by name.
        assertEquals(emptyList<String>(), unannounced.keys.map { it.javaClass.simpleName })
    }

    @Test
    fun aStudioTapHandsItsIndexToTheListener() {
        val adapter = DialogStudiosAdapter(activity, arrayListOf("MAPPA", "Bones"))
        var picked = -1
        adapter.onItemClickListener(object : DialogStudiosAdapter.OnItemClickListener {
            override fun onItemClick(index: Int) {
                picked = index
            }
        })
        val list = show(adapter)

        // The listener receives the adapter position, so tapping the second row reports 1.
        list.getChildAt(1).performClick()

        assertEquals(1, picked)
        assertEquals(listOf("MAPPA", "Bones"), texts(list))
    }

    @Test
    fun newsOpensTheArticleOrTheLinkScreen() {
        // The string "null" as link marks the article case, which carries the body in "text". A
        // real URL goes to the link screen in "link".
        val article = News(id = "n1", title = "Season two", added_at = Timestamp.now(), text = "Body", link = "null")
        val link = News(id = "n2", title = "Trailer", link = "https://media-portal.example/t")
        val list = show(NewsAdapter(activity, mutableListOf(article, link)))
        // An added_at of Timestamp.now() makes the row show the relative-time text expected for a
        // just-added item.
        assertTrue(texts(list).containsAll(listOf("Season two", "منذ لحظات", "Trailer")))

        val first = tap(list, 0)
        assertEquals(ActivityFragment::class.java.name, first.component!!.className)
        assertEquals(26, first.getIntExtra("fragment", -1))
        assertEquals("Body", first.getStringExtra("text"))
        val second = tap(list, 1)
        assertEquals(32, second.getIntExtra("fragment", -1))
        assertEquals("https://media-portal.example/t", second.getStringExtra("link"))
    }

    @Test
    fun charactersOpenTheCharacterScreenAndStaffOnlyToastTheirJob() {
        val characters = mutableListOf<Any?>(Character(mal_id = 40, name = "Levi", image_url = "https://cdn.example/levi.jpg", positions = arrayListOf("Main")))
        val home = show(CharactersHomeAdapter(activity, characters.map { it as Character }))
        val fromHome = tap(home, 0)
        assertEquals(21, fromHome.getIntExtra("fragment", -1))
        // The numeric mal_id 40 is handed on as the String "40".
        assertEquals("40", fromHome.getStringExtra("mal_id"))
        assertEquals("Levi", fromHome.getStringExtra("name"))

        val main = show(CharactersMainAdapter(activity, characters, more = true, isStaff = false, isPopular = false))
        assertEquals("Levi", tap(main, 0).getStringExtra("name"))

        // With isStaff true, a click toasts the name and the position on separate lines instead of
        // opening a screen.
        val staff = show(CharactersMainAdapter(activity, characters, more = true, isStaff = true, isPopular = false))
        staff.getChildAt(0).performClick()
        assertEquals("Levi\nMain", ShadowToast.getTextOfLatestToast())
        // null proves the staff click started no activity at all.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun voiceActorsShowTheirLanguageInArabic() {
        val list = show(VoiceActorsAdapter(activity, listOf(Character(name = "Hiroshi", language = "Japanese"), Character(name = "Jean", language = "French"))))

        // Each voice actor yields its name followed by a language line, in list order.
        assertEquals(listOf("Hiroshi", "اللغة: اليابانية", "Jean", "اللغة: الفرنسية"), texts(list))
    }
}
