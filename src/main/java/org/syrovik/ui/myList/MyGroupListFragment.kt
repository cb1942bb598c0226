/*
 * Shows a signed-in user's saved list sections as a vertical list of groups, one Firestore query
 * result per section. On view creation it wires the views, then either starts loading for the
 * current user's uid or finishes the host activity when nobody is signed in. loadData fires eight
 * queries under MyList/<uid>, each ordered newest first by time and capped at limit. It waits for
 * all of them to succeed and stores the snapshots in list in the order the tasks were passed. The
 * adapter receives that list, so group order matches section order, and when every section is
 * empty the not-found text shows instead.
 */
package org.syrovik.ui.myList

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import org.syrovik.Adapters.MyGroupListAdapter
import org.syrovik.R

class MyGroupListFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var textNotFound: TextView
    /**
     * Holds one QuerySnapshot per section in query order, so eight entries after a successful
     * load; cleared at the start of each load and passed to the adapter.
     */
    private lateinit var list: ArrayList<QuerySnapshot>
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Stays true only while every returned section is empty; the first non-empty snapshot flips it
     * to false.
     */
    private var dataEmpty = true
    /**
     * Maximum documents fetched per section, shared by all eight queries, so at most 120 documents
     * load in total.
     */
    private var limit = 15L
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View {

        val view = inflater.inflate(R.layout.fragment_my_group_list, container, false)
        recyclerView = view.findViewById(R.id.my_list_recycler_view)
        progress = view.findViewById(R.id.my_list_progress)
        textNotFound = view.findViewById(R.id.text_not_found_anime_myList)
        val typeface: Typeface =
            Typeface.createFromAsset(requireActivity().assets, "fonts/font1.ttf")
        textNotFound.typeface = typeface
        val gridLayoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        list = ArrayList()

        // The uid keys every Firestore path, so loading needs a signed-in user; without one the
        // host activity is closed.
        if (auth.currentUser != null) {
            loadData(auth.currentUser!!.uid)
        } else {
            activity?.finish()
        }

        return view


    }


    // Queries every list section in parallel and shows them once all have succeeded
    private fun loadData(auth: String) {
        progress.visibility = View.VISIBLE
        list.clear()
        val favoriteTV =
            db.collection("MyList").document(auth).collection("favoriteTV")
                .orderBy("time", Query.Direction.DESCENDING).limit(limit).get()
        val favoriteMovies =
            db.collection("MyList").document(auth).collection("favoriteMovies")
                .orderBy("time", Query.Direction.DESCENDING).limit(limit).get()
        // These four sections read the same myList collection, each keeping only documents whose
        // own boolean flag is true.
        val watchingNow = db.collection("MyList").document(auth).collection("myList")
            .whereEqualTo("watching_now", true).orderBy("time", Query.Direction.DESCENDING)
            .limit(limit).get()
        val iWantWatch = db.collection("MyList").document(auth).collection("myList")
            .whereEqualTo("would_like_watch_it", true).orderBy("time", Query.Direction.DESCENDING)
            .limit(limit).get()
        val iWatched = db.collection("MyList").document(auth).collection("myList")
            .whereEqualTo("watched_done", true).orderBy("time", Query.Direction.DESCENDING)
            .limit(limit).get()
        val iLater = db.collection("MyList").document(auth).collection("myList")
            .whereEqualTo("complete_it_later", true).orderBy("time", Query.Direction.DESCENDING)
            .limit(limit).get()

        val lastSeen =
            db.collection("MyList").document(auth).collection("lastViews")
                .orderBy("time", Query.Direction.DESCENDING).limit(limit).get()
        val favoriteCharacter =
            db.collection("MyList").document(auth).collection("favoriteCharacters")
                .orderBy("time", Query.Direction.DESCENDING).limit(limit).get()

        // Results arrive in the order the tasks are listed here, and one failing query fails the
        // whole set, so sections appear together or not at all.
        val allTasks = Tasks.whenAllSuccess<Any>(
            favoriteTV,
            favoriteMovies,
            watchingNow,
            iWantWatch,
            iWatched,
            iLater,
            lastSeen,
            favoriteCharacter
        )
        allTasks.addOnSuccessListener { result ->
            for (i in result) {
                // Every task is a Firestore get(), so each result is a QuerySnapshot, even one
                // with no documents.
                val t = i as QuerySnapshot
                list.add(t)
                if (!t.documents.isEmpty()) {

                    dataEmpty = false
                }
            }

            try {
                if (dataEmpty) {
                    textNotFound.visibility = View.VISIBLE
                    progress.visibility = View.GONE

                } else {
                    textNotFound.visibility = View.GONE
                    val controller =
                        AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_alpha)

                    val adapter = MyGroupListAdapter(requireActivity(), list)
                    recyclerView.apply {
                        this.adapter = adapter
                        // Attaching the controller and scheduling it makes the new items play the
                        // layout_alpha animation on their next layout.
                        layoutAnimation = controller
                        scheduleLayoutAnimation()
                        adapter.notifyDataSetChanged()
                    }
                    progress.visibility = View.GONE
                }


            } catch (_: Exception) {
            }

        }.addOnFailureListener {
            // Reached when any single query fails; nothing is added to the list and the
            // RecyclerView keeps no adapter. A fragment already gone shows no toast.
            progress.visibility = View.GONE
            Toast.makeText(context ?: return@addOnFailureListener, "حدث خطأ!", Toast.LENGTH_LONG)
                .show()
        }

    }


}
