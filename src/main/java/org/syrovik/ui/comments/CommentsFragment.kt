/*
 * The comments of an episode or a post (ActivityFragment code 17, extras idComments, idAnime, type
 * "TV" or "post", info, and for a post Common.KEY_POST_PUBLISHER_ID / KEY_POST_PUBLISHER_TOKEN).
 * The pinned comments come first, then the others newest first, in pages through CommentsAdapter;
 * the post's publisher may pin. The field below writes a comment, which notifies the post's
 * publisher. idAnime and type stay in the companion for the adapters' notifications.
 */
package org.syrovik.ui.comments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.syrovik.Adapters.CommentsAdapter
import org.syrovik.LoginActivity
import org.syrovik.Models.Comment
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification
import org.syrovik.notification.RetrofitInstance

class CommentsFragment : Fragment() {

    /**
     * These companion fields exist once per process. Each onCreateView overwrites them, so a
     * second CommentsFragment changes what the adapters of the first one read.
     */
    companion object {
        /** The commented item's id and kind ("TV" or "post"), read by the adapters' notifications. */
        var idAnime = ""
        var type = ""

        /**
         * Writes a comment (or reply) of the signed-in user at [reference], with [text] and
         * [spoiler], then gives it back as stored; the user's [counter] ("comments" or "replies")
         * goes up by one.
         */
        internal fun write(reference: DocumentReference, text: String, spoiler: Boolean, counter: String) =
            FirebaseAuth.getInstance().currentUser!!.uid.let { uid ->
                val user = FirebaseFirestore.getInstance().collection(Common.USERS_COLLECTION).document(uid)
                // The profile is read first, and its name, picture and token are copied into the
                // comment, so later profile edits do not change stored comments. If the profile
                // read fails, task.result throws inside the continuation and that step fails. The
                // token falls back to Common.token when the profile has none. The final get
                // returns the comment as stored, with the server timestamp.
                user.get().continueWithTask { task ->
                    val profile = task.result
                    reference.set(
                        mapOf(
                            "senderId" to uid, "name" to profile.getString("name"), "username" to profile.getString("username"),
                            "image_path" to profile.getString("image_path"), "profile_picture" to profile.getString("profile_picture"),
                            "token" to (profile.getString("token") ?: Common.token), "comment" to text, "spoiler" to spoiler,
                            "likes" to 0, "dislikes" to 0, "replies" to 0, "pinned" to false,
                            "timestamp" to FieldValue.serverTimestamp(), "documentReference" to reference,
                        )
                    )
                }.continueWithTask { user.update(counter, FieldValue.increment(1)) }
                    .continueWithTask { reference.get() }
                    .continueWith { it.result.toObject(Comment::class.java)!! }
            }

        /** Refuses a comment with a toast when the text is empty, too long, offline or signed out. */
        internal fun canWrite(fragment: Fragment, text: String): Boolean {
            // requireActivity throws if the fragment is not attached.
            val context = fragment.requireActivity()
            val refusal = when {
                text.isBlank() -> "التعليق فارغ!"
                // length counts UTF-16 chars, so a character outside the basic plane, such as many
                // emoji, counts as two.
                text.length > 500 -> "لقد تجاوزت الحد المسموح للطول"
                !Common.isInternetAvailable(context) -> context.resources.getString(R.string.no_internet)
                FirebaseAuth.getInstance().currentUser == null -> "يرجى تسجيل الدخول"
                else -> return true
            }
            Toast.makeText(context, refusal, Toast.LENGTH_SHORT).show()
            if (FirebaseAuth.getInstance().currentUser == null) fragment.startActivity(Intent(context, LoginActivity::class.java))
            return false
        }
    }

    /**
     * The same list is handed to CommentsAdapter. This fragment only clears it and reads its size;
     * every row is added through the adapter calls. Its element type allows null.
     */
    private val items = ArrayList<Any?>()
    /**
     * A Long, because Query.limit takes one and snapshot.size() is compared with it.
     */
    private val pageSize = 20L
    private lateinit var comments: CollectionReference
    private lateinit var adapter: CommentsAdapter
    private lateinit var progress: ProgressBar
    private lateinit var textNotFound: TextView
    /**
     * The paging cursor: the last document of the most recent page. null means the next page is
     * the first one.
     */
    private var lastDocument: DocumentSnapshot? = null
    /**
     * Blocks overlapping loads. onScrolled fires many times while the list rests at the bottom,
     * and reload holds this flag while the pinned comments load.
     */
    private var loading = false
    /**
     * Becomes false after a page shorter than pageSize. For example, 20 documents keep it true,
     * and the next query may come back empty; 7 documents set it false.
     */
    private var hasMore = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_comments, container, false)
        val arguments = requireArguments()
        idAnime = arguments.getString("idAnime") ?: ""
        type = arguments.getString("type") ?: ""
        val publisherId = arguments.getString(Common.KEY_POST_PUBLISHER_ID)
        comments = FirebaseFirestore.getInstance().collection("comments").document(arguments.getString("idComments") ?: "").collection("comments")
        view.findViewById<TextView>(R.id.tvCommentsInfo).text = arguments.getString("info")
        progress = view.findViewById(R.id.progressComments)
        textNotFound = view.findViewById(R.id.tvNoComments)
        // Only a post whose publisher id equals the signed-in uid counts as the user's own. When
        // signed out, the uid is null and the ids never match.
        val isMyPost = type == "post" && publisherId != null && publisherId == FirebaseAuth.getInstance().currentUser?.uid
        adapter = CommentsAdapter(requireActivity(), items, isMyPost)
        // A pin or unpin changes the order: the comments load again.
        adapter.onItemPinListener(object : CommentsAdapter.OnItemPinCommentListener {
            override fun onPinListener() = reload()
        })
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerComments)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false at the bottom, and also when the list is too
                // short to scroll. loadPage's guards drop the repeated calls.
                if (!recyclerView.canScrollVertically(1)) loadPage()
            }
        })
        val edit = view.findViewById<EditText>(R.id.edWriteComment)
        val spoiler = view.findViewById<CheckBox>(R.id.checkboxWriteSpoiler)
        view.findViewById<Button>(R.id.btnSendComment).setOnClickListener { button ->
            val text = edit.text.toString().trim()
            if (!canWrite(this, text)) return@setOnClickListener
            // Disabled so a second tap cannot start a second write while one is running. It is
            // enabled again whether the write succeeds or fails.
            button.isEnabled = false
            // document() creates the new id before writing, so write can store the comment's own
            // reference inside it.
            write(comments.document(), text, spoiler.isChecked, "comments").addOnCompleteListener { task ->
                button.isEnabled = true
                // On failure the text stays in the field so the user can send it again.
                if (!task.isSuccessful) return@addOnCompleteListener Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                edit.setText("")
                spoiler.isChecked = false
                textNotFound.visibility = View.GONE
                // The new comment is inserted directly instead of reloading. It is newer than
                // lastDocument, so later pages, which start after that cursor, do not fetch it
                // again.
                adapter.insertItem(task.result)
                notifyPublisher(task.result, arguments.getString(Common.KEY_POST_PUBLISHER_TOKEN), publisherId)
            }
        }
        reload()
        return view
    }

    /** Tells the post's publisher of a comment that someone else wrote. */
    private fun notifyPublisher(comment: Comment, token: String?, publisherId: String?) {
        // Sends nothing except for a post with a known token and publisher, and never when the
        // publisher comments on their own post.
        if (type != "post" || token == null || publisherId == null || publisherId == comment.senderId) return
        val notification = PushNotification(NotificationData("علّق ${comment.name} على مشاركتك", comment.comment, true, false), token)
        // A new scope is created for each send and is not tied to the fragment's lifecycle, so the
        // send goes on after the screen closes. runCatching drops any failure, and the response is
        // not read.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { RetrofitInstance.api.postNotification(notification) }
        }
    }

    /**
     * The order matters. Clearing first removes stale rows. Setting loading to true stops
     * scroll-triggered loadPage calls until the pinned comments are in, so they stay first. Only
     * then does the first page load.
     */
    private fun reload() {
        items.clear()
        adapter.notifyDataSetChanged()
        lastDocument = null
        hasMore = true
        loading = true
        progress.visibility = View.VISIBLE
        comments.whereEqualTo("pinned", true).get().addOnCompleteListener { task ->
            if (task.isSuccessful) adapter.addData(ArrayList<Any?>(task.result.toObjects(Comment::class.java)))
            loading = false
            loadPage()
        }
    }

    private fun loadPage() {
        if (loading || !hasMore) return
        loading = true
        val first = lastDocument == null
        // A null row is added for later pages only; the first page uses the progress bar.
        if (!first) adapter.addNullData()
        val page = comments.orderBy("timestamp", Query.Direction.DESCENDING).limit(pageSize)
        (lastDocument?.let { page.startAfter(it) } ?: page).get().addOnCompleteListener { task ->
            if (!first) adapter.removeNull()
            progress.visibility = View.GONE
            loading = false
            // On failure the cursor and hasMore are unchanged, so the next scroll to the bottom
            // tries the same page again.
            if (!task.isSuccessful) return@addOnCompleteListener Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_LONG).show()
            val snapshot = task.result
            // hasMore is based on the raw snapshot size, so a page of 20 documents with 2 pinned
            // adds 18 rows and still counts as full.
            hasMore = snapshot.size() >= pageSize
            // An empty page keeps the previous cursor.
            lastDocument = snapshot.documents.lastOrNull() ?: lastDocument
            // Pinned comments are left out here because reload has already shown them at the top.
            adapter.addData(ArrayList<Any?>(snapshot.toObjects(Comment::class.java).filter { !it.pinned }))
            // The empty text shows only when no row at all is present, pinned comments included.
            textNotFound.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
