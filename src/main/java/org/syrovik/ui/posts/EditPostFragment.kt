/*
 * Loads one post from Firestore by the id passed in the fragment arguments and shows it only if
 * the current user may see it. getPost switches the view among three states: a progress bar, the
 * post card, or a reload panel whose button runs getPost again. Published posts are shown unless
 * checkBannedList rejects the publisher. Posts under review are shown only to their own publisher,
 * with a status label. The touch listener on the message field lets that field scroll inside the
 * outer NestedScrollView.
 */
package org.syrovik.ui.posts

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.databinding.FragmentEditPostBinding

class EditPostFragment : Fragment() {

    private var _binding: FragmentEditPostBinding? = null
    /**
     * Throws if read while _binding is null, so it may only be used after onCreateView has
     * inflated the layout.
     */
    private val binding get() = _binding!!

    private lateinit var auth: FirebaseAuth

    private var dialogLoading: AlertDialog? = null

    /**
     * Becomes true only when the loaded post is under review and belongs to the signed-in user.
     */
    private var postIsReviewing: Boolean = false

    val TAG = "editPostFragment"
    /**
     * The literal text "null" marks that no id was supplied, since it matches what toString gives
     * for a missing argument.
     */
    private var postId = "null"
    private var selecter = 0
    private val db = FirebaseFirestore.getInstance()
    private val storageReference: StorageReference = FirebaseStorage.getInstance().reference

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentEditPostBinding.inflate(inflater, container, false)
        val root: NestedScrollView = binding.root



        try {
            // If the arguments or the key are missing, calling toString on the null result gives
            // "null", which the check below uses to skip loading.
            postId = arguments?.getString("post_id").toString()
        } catch (e: Exception) {
            Log.d(TAG, "error: ${e.message}")
        }

        auth = FirebaseAuth.getInstance()

        binding.btnReloadPost.setOnClickListener {
            getPost()
        }
        // With no id there is no initial fetch, but the reload button still calls getPost with
        // "null" as the document id.
        if (postId != "null") {
            getPost()
        }

        // Keep the parent scroll view from stealing scroll gestures while the text field is touched
        binding.edMessageContent.setOnTouchListener { view, event ->
            view.parent.requestDisallowInterceptTouchEvent(true)
            val action = event.action
            // Masking keeps only the action code, so a finger lift is detected whatever pointer
            // bits are set, and the parent may intercept again.
            if (action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
                view.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false leaves the event unconsumed, so the text field still handles the
            // touch itself.
            false
        }

        return root
    }



    private fun getPost() {
        // Cleared on every load, so a reload that finds a published post does not keep an earlier
        // reviewing state.
        postIsReviewing = false
        binding.cardPost.visibility = View.GONE
        binding.layoutReloadPost.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE

        // The fetch is asynchronous; each listener below ends with exactly one of the card or the
        // reload panel visible and the progress bar hidden.
        db.collection(Common.POSTS_COLLECTION).document(postId)
            .get()
            .addOnSuccessListener { document ->
                val post = document.toObject(Post::class.java)

                if (post != null) {
                    // Any viewer sees a published post unless its publisher is in either banned
                    // list.
                    if (post.status == Common.PUBLISHED && checkBannedList(post.publisher_id)) {

                        binding.progressBar.visibility = View.GONE
                        binding.layoutReloadPost.visibility = View.GONE
                        binding.cardPost.visibility = View.VISIBLE
                        setData(post)
                    } else if (post.status == Common.REVIEWING && auth.currentUser != null && post.publisher_id == auth.currentUser!!.uid) {

                        // Only reached when the signed-in user is the publisher; other viewers of
                        // a post under review get the reload panel.
                        postIsReviewing = true

                        binding.progressBar.visibility = View.GONE
                        binding.layoutReloadPost.visibility = View.GONE
                        binding.cardPost.visibility = View.VISIBLE
                        binding.tvPostStatus.text =
                            requireActivity().resources.getString(R.string.reviewing)
                        binding.tvPostStatus.visibility = View.VISIBLE
                        setData(post)
                    } else {
                        // Any other status, or a published post from a banned publisher, is
                        // handled the same as a missing post.
                        binding.cardPost.visibility = View.GONE
                        binding.progressBar.visibility = View.GONE
                        binding.layoutReloadPost.visibility = View.VISIBLE
                    }
                } else {
                    // toObject gives null when the document does not exist.
                    binding.cardPost.visibility = View.GONE
                    binding.progressBar.visibility = View.GONE
                    binding.layoutReloadPost.visibility = View.VISIBLE
                }
            }
            .addOnFailureListener { e ->
                binding.cardPost.visibility = View.GONE
                // The failure's exception is not logged or shown; the user only sees the reload
                // panel.
                binding.progressBar.visibility = View.GONE
                binding.layoutReloadPost.visibility = View.VISIBLE
            }
    }

    // Returns false when the publisher is in either banned list
    private fun checkBannedList(publisherId: String?): Boolean {
        // A null list counts as empty. For example, if bannedMe is null and bannedThem contains
        // "u1", a post from "u1" returns false.
        if (Common.bannedMe != null) {
            if (Common.bannedMe!!.contains(publisherId)) {
                return false
            }
        }
        if (Common.bannedThem != null) {
            if (Common.bannedThem!!.contains(publisherId)) {
                return false
            }
        }
        return true
    }
}
