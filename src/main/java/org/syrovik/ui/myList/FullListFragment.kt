/*
 * Hosts one whole list of a user in pages, through the adapter that shows that kind of list:
 * ActivityFragment code 2 the favourite anime (MyListAdapter), 10 the favourite movies
 * (MoviesMyListAdapter), 8 a watch list picked by "document" 1..4 (MyWatchedAdapter), 11 the last
 * views (LastViewsAdapter), and 23 any user's list ("uid") whose section title is "type"
 * (ListUserAdapter, CharactersUserAdapter for the characters), and 34 the posts of the user "uid"
 * (MyPostsAdapter, with delete and pin, for the signed-in user's own; else the published ones
 * through ForumAdapter). Pages of [pageSize] are ordered newest first; reaching the end of the list
 * shows the adapter's loading row and appends the next page.
 */
package org.syrovik.ui.myList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import org.syrovik.Adapters.LastViewsAdapter
import org.syrovik.Adapters.MoviesMyListAdapter
import org.syrovik.Adapters.MyListAdapter
import org.syrovik.Adapters.MyWatchedAdapter
import org.syrovik.AdaptersUser.CharactersUserAdapter
import org.syrovik.AdaptersUser.ListUserAdapter
import org.syrovik.Models.Character
import org.syrovik.Models.ItemData
import org.syrovik.Models.LastViews
import org.syrovik.Models.MyList
import org.syrovik.Models.Watched
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.myPosts.MyPostsAdapter
import org.syrovik.ui.posts.ForumAdapter
import org.syrovik.ui.posts.Post

/**
 * Picks a Firestore query, a model class and an adapter from the "fragment" code, then pages
 * through the query as the list scrolls. onCreateView sets query, model and paging in one branch,
 * then adds the shared newest-first order and the page limit. loadPage reads the page after
 * lastDocument and hands the mapped objects to the adapter through the Paging functions. It shares
 * items, the cursor and the loading flags with reload, which starts over from an empty list.
 * loadPage can be called before a previous page has arrived; the loading flag drops those calls.
 */
class FullListFragment : Fragment() {

    /** An adapter of the paging contract: a null entry is its loading row. */
    private class Paging(
        val adapter: RecyclerView.Adapter<*>,
        val addNullData: () -> Unit,
        val removeNull: () -> Unit,
        val addData: (ArrayList<Any?>) -> Unit,
    )

    private val db = FirebaseFirestore.getInstance()
    /**
     * Every adapter below is given this list; the characters section appends to it directly, and
     * after each page its emptiness decides whether the not-found text shows.
     */
    private val items = ArrayList<Any?>()
    private val pageSize = 20L
    /**
     * Each branch sets it; ordering and page size are added after the branch, and every later page
     * starts this query after lastDocument.
     */
    private lateinit var query: Query
    /**
     * The class each page's documents are mapped to; it has to match the items the chosen adapter
     * shows.
     */
    private lateinit var model: Class<*>
    private lateinit var paging: Paging
    private lateinit var progress: ProgressBar
    private lateinit var textNotFound: TextView
    /**
     * Cursor for the next page; null means the next load is the first, which shows the full-screen
     * progress instead of a loading row.
     */
    private var lastDocument: DocumentSnapshot? = null
    /**
     * Blocks overlapping loads, since onScrolled fires repeatedly while the list sits at its end.
     */
    private var loading = false
    /**
     * Cleared once a page comes back shorter than pageSize; for example, 13 documents on a page of
     * 20 end the paging.
     */
    private var hasMore = true
    /**
     * Posts sort on crated_at instead, because that is the field their documents carry.
     */
    private var orderField = "time"

    /** A user's list sections by title: the collection under MyList/{uid} and the flag it filters on. */
    private val sections = mapOf(
        "أنمياتي المفضلة" to ("favoriteTV" to null),
        "أفلامي المفضلة" to ("favoriteMovies" to null),
        "اشاهدها حالياً" to ("myList" to "watching_now"),
        "أرغب بمشاهدتها" to ("myList" to "would_like_watch_it"),
        "تم مشاهدتها" to ("myList" to "watched_done"),
        "اكملها لاحقاً" to ("myList" to "complete_it_later"),
        "شخصياتي المفضلة" to ("favoriteCharacters" to null),
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_my_group_list, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.my_list_recycler_view)
        progress = view.findViewById(R.id.my_list_progress)
        textNotFound = view.findViewById(R.id.text_not_found_anime_myList)
        val arguments = requireArguments()
        val code = arguments.getInt("fragment")
        val signedIn = FirebaseAuth.getInstance().currentUser?.uid
        // Only codes 23 and 34 may show another user's list; any other code, or a missing uid
        // extra, falls back to the signed-in user, so code 34 with no uid shows the user's own
        // posts with delete and pin.
        val uid = (if (code == 23 || code == 34) arguments.getString("uid") else null) ?: signedIn
        // Nobody is signed in and there is no uid to show, so the screen closes.
        if (uid == null) {
            activity?.finish()
            return view
        }
        // One column; the same manager goes to the adapters that take one.
        val layoutManager = GridLayoutManager(context, 1)
        val myList = db.collection("MyList").document(uid)
        when (code) {
            2 -> {
                query = myList.collection("favoriteTV")
                model = MyList::class.java
                paging = MyListAdapter(requireActivity(), layoutManager, items).let { Paging(it, it::addNullData, it::removeNull, it::addData) }
            }
            10 -> {
                query = myList.collection("favoriteMovies")
                model = MyList::class.java
                paging = MoviesMyListAdapter(requireActivity(), layoutManager, items).let { Paging(it, it::addNullData, it::removeNull, it::addData) }
            }
            8 -> {
                // document 1 picks watching_now and 4 picks complete_it_later; a value outside
                // 1..4 is outside the list and throws.
                val flag = listOf("watching_now", "would_like_watch_it", "watched_done", "complete_it_later")[arguments.getInt("document", 1) - 1]
                // MyWatchedAdapter reads the list's flag when an item is removed from it.
                Common.watchedMyListType = flag
                query = myList.collection("myList").whereEqualTo(flag, true)
                model = Watched::class.java
                paging = MyWatchedAdapter(requireActivity(), layoutManager, items).let { Paging(it, it::addNullData, it::removeNull, it::addData) }
            }
            23 -> {
                // sections.getValue throws NoSuchElementException for a title that is not a key of
                // sections.
                val (collection, flag) = sections.getValue(arguments.getString("type"))
                // Favourite sections read their whole collection, while the four myList sections
                // keep only documents whose flag is true.
                query = myList.collection(collection).let { if (flag == null) it else it.whereEqualTo(flag, true) }
                if (collection == "favoriteCharacters") {
                    model = Character::class.java
                    @Suppress("UNCHECKED_CAST")
                    val adapter = CharactersUserAdapter(requireActivity(), items as List<Character>)
                    // CharactersUserAdapter gets no loading row here: the two row steps do
                    // nothing, and each page is appended to items, then redrawn.
                    paging = Paging(adapter, {}, {}, { page -> items.addAll(page); adapter.notifyDataSetChanged() })
                } else {
                    model = ItemData::class.java
                    paging = ListUserAdapter(requireActivity(), items).let { Paging(it, it::addNullData, it::removeNull, it::addData) }
                }
            }
            34 -> {
                orderField = "crated_at"
                query = db.collection(Common.POSTS_COLLECTION).whereEqualTo("publisher_id", uid)
                model = Post::class.java
                // The user's own posts come in every status; another user's are narrowed to
                // published ones.
                paging = if (uid == signedIn) {
                    MyPostsAdapter(requireActivity(), items).also { adapter ->
                        // A pin or unpin changes which post is pinned: the list loads again.
                        adapter.onItemPinListener(object : MyPostsAdapter.OnItemPinCommentListener {
                            override fun onPinListener() = reload()
                        })
                    }.let { Paging(it, it::addNullData, it::removeNull, it::addData) }
                } else {
                    query = query.whereEqualTo("status", Common.PUBLISHED)
                    ForumAdapter(requireActivity(), items, false).let { Paging(it, it::addNullData, it::removeNull, it::addData) }
                }
            }
            else -> {
                query = myList.collection("lastViews")
                model = LastViews::class.java
                paging = LastViewsAdapter(requireActivity(), items).let { Paging(it, it::addNullData, it::removeNull, it::addData) }
            }
        }
        // Added after the branch so that every list sorts the same way and pages by pageSize.
        query = query.orderBy(orderField, Query.Direction.DESCENDING).limit(pageSize)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = paging.adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list cannot move further down, so
                // reaching the end asks for the next page; the guards in loadPage drop repeats.
                if (!recyclerView.canScrollVertically(1)) loadPage()
            }
        })
        loadPage()
        return view
    }

    /**
     * Starts the paging over as on first open: empty list, no cursor, and the full-screen
     * progress.
     */
    private fun reload() {
        items.clear()
        paging.adapter.notifyDataSetChanged()
        lastDocument = null
        hasMore = true
        loadPage()
    }

    private fun loadPage() {
        if (loading || !hasMore) return
        loading = true
        val first = lastDocument == null
        // Later pages show the adapter's loading row at the end instead, and it is taken out again
        // before the page is added or when the read fails.
        if (first) progress.visibility = View.VISIBLE else paging.addNullData()
        (lastDocument?.let { query.startAfter(it) } ?: query).get()
            .addOnSuccessListener { snapshot ->
                if (!first) paging.removeNull()
                progress.visibility = View.GONE
                // A full page means there may be more; when the last page holds exactly pageSize
                // documents, one more load returns empty and then clears hasMore.
                hasMore = snapshot.size() >= pageSize
                // An empty page keeps the old cursor.
                lastDocument = snapshot.documents.lastOrNull() ?: lastDocument
                // Mapped with the branch's model and copied into an ArrayList<Any?> to fit the
                // paging contract.
                paging.addData(ArrayList<Any?>(snapshot.toObjects(model)))
                textNotFound.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                loading = false
            }
            .addOnFailureListener {
                // hasMore and lastDocument are left as they were, so the next scroll to the end
                // retries the same page.
                if (!first) paging.removeNull()
                progress.visibility = View.GONE
                loading = false
                Toast.makeText(requireContext(), "حدث خطأ!", Toast.LENGTH_LONG).show()
            }
    }
}
