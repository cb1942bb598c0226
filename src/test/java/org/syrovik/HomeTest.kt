/*
 * Tests the home data and its rows. A @Before step seeds anime, an episode, characters, studios
 * and six home groups, then signs out so each test starts anonymous. HomeViewModel flows are
 * collected on the main dispatcher into a list of StateLoad values. show() renders the success
 * page through MyGroupAdapter. Further tests cover headings, watching episodes, recycled rows,
 * entries missing optional values and the slide row's looping handler.
 */
package org.syrovik

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.syrovik.AdaptersHome.EpisodeCategoryAdapter
import org.syrovik.AdaptersHome.LastEpisodeAdapter
import org.syrovik.AdaptersHome.MyGroupAdapter
import org.syrovik.AdaptersHome.ResumeWatchingAdapter
import org.syrovik.AdaptersHome.StudiosAdapter
import org.syrovik.Models.Episode
import org.syrovik.Models.LastViews
import org.syrovik.Models.MultiListItem
import org.syrovik.Utils.Common
import org.syrovik.Utils.StateLoad
import org.syrovik.ui.details.DetailsTV
import org.syrovik.ui.fetchUrl.FetchUrl
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import org.syrovik.ui.home.HomeViewModel
import org.syrovik.ui.home.HomeViewModelFactory
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class HomeTest {

    private val db = FirebaseFirestore.getInstance()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val groups = db.collection("data").document("home").collection("groups")
    private lateinit var uid: String

    @Before
    fun home() {
        // Only the uid is kept, for tests that sign back in with signIn(uid).
        uid = signedInUser()
        FirebaseAuth.getInstance().signOut()
        db.collection("anime").document("1").set(mapOf("id" to 1, "name" to "Naruto", "type" to "TV", "added" to 1)).done()
        db.collection("anime").document("2").set(mapOf("id" to 2, "name" to "Akira", "type" to "Movie", "added" to 2)).done()
        db.collection("anime").document("1").collection("episodes").document("3")
            .set(mapOf("id" to 1, "idEpisode" to 3, "title" to "Naruto", "episode" to "الحلقة 3", "added_at" to Timestamp.now(), "url" to "https://video.example/n3")).done()
        db.collection("home_characters").document("c").set(mapOf("mal_id" to 40, "name" to "Levi", "image_url" to "https://cdn.example/levi.jpg")).done()
        db.collection("home_studios").document("s").set(mapOf("studios" to listOf("MAPPA", "Bones", ""))).done()
        listOf(
            mapOf("type" to Common.ITEMS, "title" to "الأحدث", "path" to "anime", "order_by" to "added"),
            mapOf("type" to Common.EPISODES, "title" to "آخر الحلقات", "path" to "anime/1/episodes"),
            mapOf("type" to Common.CHARACTERS, "title" to "شخصيات", "path" to "home_characters"),
            mapOf("type" to Common.STUDIOS, "title" to "الاستوديوهات", "path" to "home_studios"),
            mapOf("type" to Common.CONTINUE_WATCHING, "title" to "تابع المشاهدة", "path" to "MyList/{uid}/lastViews"),
            mapOf("type" to Common.POPULAR_USERS, "title" to "مستخدمون", "path" to "users", "limit" to 1),
        ).forEachIndexed { position, group -> groups.document("g$position").set(group + ("position" to position)).done() }
    }

    /**
     * states is assigned only after toList returns. A flow that has not completed by the time idle
     * returns therefore yields an empty list.
     */
    private fun <T> Flow<T>.collected(): List<T> {
        var states: List<T> = emptyList()
        CoroutineScope(Dispatchers.Main).launch { states = toList() }
        idle()
        return states
    }

    /**
     * A provider keyed by the same activity returns the same HomeViewModel on each call, so
     * loadMore continues from where getAllData stopped.
     */
    private fun viewModel() = ViewModelProvider(activity, HomeViewModelFactory())[HomeViewModel::class.java]

    @Test
    fun getAllDataEmitsLoadingThenTheStoredGroupsAPageAtATime() {
        val states = viewModel().getAllData().collected()

        assertTrue(states[0] is StateLoad.Loading)
        val page = (states[1] as StateLoad.Success).data.map { it as MultiListItem }
        // Signed out: the user's own group is left out of the first five.
        assertEquals(listOf(Common.ITEMS, Common.EPISODES, Common.CHARACTERS, Common.STUDIOS), page.map { it.type })
        // Akira before Naruto shows the ITEMS query sorted by added, descending: 2, then 1.
        assertEquals(listOf("Akira", "Naruto"), page[0].query!!.documents.map { it.getString("name") })

        // loadMore on the same view model returns the sixth group, POPULAR_USERS.
        val next = (viewModel().loadMore().collected()[1] as StateLoad.Success).data.map { (it as MultiListItem).type }
        assertEquals(listOf(Common.POPULAR_USERS), next)
    }

    @Test
    fun aFirestoreFailureEmitsTheErrorState() {
        // "anime/1" names a document, not a collection, so querying g0's path fails. The last
        // emitted state must then be StateLoad.Error.
        groups.document("g0").update("path", "anime/1").done()

        val states = viewModel().getAllData().collected()

        assertTrue(states.last() is StateLoad.Error)
    }

    private fun show(): RecyclerView {
        val items = (viewModel().getAllData().collected()[1] as StateLoad.Success).data
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = MyGroupAdapter(activity, items.toMutableList())
        activity.setContentView(list)
        idle()
        return list
    }

    @Test
    fun eachGroupShowsItsTitleAndItsItems() {
        val shown = texts(show())

        assertTrue(shown.toString(), shown.containsAll(listOf("الأحدث", "Naruto", "Akira", "آخر الحلقات", "الحلقة 3", "شخصيات", "Levi", "الاستوديوهات", "MAPPA")))
    }

    @Test
    fun aHeadingOpensTheWholeGroupWithItsQuery() {
        val list = show()

        // Row 0 is the ITEMS group; clicking its heading opens ActivityFragment and puts the
        // group's query into Common.query.
        list.getChildAt(0).findViewById<View>(R.id.relative_itemTitle).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityFragment::class.java.name, next.component!!.className)
        assertEquals(5, next.getIntExtra("fragment", -1))
        assertEquals("الأحدث", next.getStringExtra("title"))
        // Running that query yields ids 2 then 1, the same descending order as the row.
        assertEquals(listOf("2", "1"), Common.query!!.get().done().documents.map { it.id })
    }

    @Test
    fun watchingAnEpisodeRecordsItAndOpensItsVideo() {
        signIn(uid)
        val list = show()
        // Row 1 is the EPISODES group, whose inner list holds the seeded episode 3 of anime 1.
        val episodes = list.getChildAt(1).findViewById<RecyclerView>(R.id.recycler_view_list)

        episodes.getChildAt(0).findViewById<View>(R.id.fabWatchEpisode).performClick()
        idle()

        // The watched document id is "<anime id>+<episode id>", here 1+3, under the signed-in uid.
        assertTrue(db.document("watched_episodes/$uid/all_watched_episodes/1+3").get().done().exists())
        val fetch = shadowOf(activity).nextStartedActivity
        assertEquals(FetchUrl::class.java.name, fetch.component!!.className)
        // FetchUrl is built from the intent it was started with. It must hand the episode URL to
        // an ACTION_VIEW intent and finish.
        val player = Robolectric.buildActivity(FetchUrl::class.java, fetch).setup().get()
        idle()
        val video = shadowOf(player).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals("https://video.example/n3", video.dataString)
        assertTrue(player.isFinishing)
    }

    @Test
    fun aRecycledRowTakesTheStateOfItsNewItem() {
        signIn(uid)
        val groups = mutableListOf<Any?>(
            MultiListItem(Common.CONTINUE_WATCHING, "تابع المشاهدة", db.collection("MyList/$uid/lastViews").get().done()),
            MultiListItem(Common.POPULAR_USERS, "مستخدمون", db.collection("users").get().done()),
            MultiListItem(Common.ITEMS, "الأحدث", db.collection("anime").get().done()))
        // One holder is bound to positions 0, 1 and then 2. After ending on ITEMS it must be
        // visible with an enabled heading, whatever the earlier groups set.
        val row = MyGroupAdapter(activity, groups).recycledThrough(activity, 0, 1, 2).itemView
        assertEquals(View.VISIBLE, row.visibility)
        assertTrue(row.findViewById<View>(R.id.relative_itemTitle).isEnabled)

        // The first episode has comments disabled and no added_at; the second has both. Once
        // rebound to the second, the time label is visible and the comment icon is the plain
        // comment drawable.
        val episodes = listOf(Episode(id = 1, idEpisode = 1, commentsEnabled = false), Episode(id = 1, idEpisode = 2, added_at = Timestamp.now()))
        val last = LastEpisodeAdapter(activity, episodes).recycledThrough(activity, 0, 1).itemView
        assertEquals(View.VISIBLE, last.findViewById<View>(R.id.text_episode_time).visibility)
        assertEquals(R.drawable.ic_comment_16, shadowOf(last.findViewById<ImageView>(R.id.fabCommentEpisode).drawable).createdFromResId)
        val category = EpisodeCategoryAdapter(activity, episodes.toMutableList()).recycledThrough(activity, 0, 1).itemView
        assertEquals(View.VISIBLE, category.findViewById<View>(R.id.text_episode_time_tow).visibility)
    }

    @Test
    fun entriesWithoutTheirOptionalValuesStillShowAndOpen() {
        // Only id, name and type are set; the progress bar is expected at 10.
        val entry = ResumeWatchingAdapter(activity, listOf(LastViews(id = 5, name = "Monster", type = "TV"))).recycledThrough(activity, 0)
        assertEquals(10, entry.progressBar.progress)
        entry.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DetailsTV::class.java.name, next.component!!.className)
        assertEquals("5", next.getStringExtra("id"))

        // An empty studio list yields zero rows.
        assertEquals(0, StudiosAdapter(activity, arrayListOf()).itemCount)
    }

    @Test
    fun aSlideRowBoundAgainKeepsOneLoopThatPauseStops() {
        val adapter = MyGroupAdapter(activity, mutableListOf(MultiListItem(Common.SLIDE_IMAGE, "", db.collection("anime").get().done())))
        // Binding the slide row twice must not leave two loops. After pauseHandler and idle,
        // nothing is left scheduled, shown by a zero next-task time.
        repeat(2) { adapter.recycledThrough(activity, 0) }

        adapter.pauseHandler()
        idle()

        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
