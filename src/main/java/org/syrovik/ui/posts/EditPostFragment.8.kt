/*
 * Deletes a post owned by the signed-in user, along with its stored photos, and records or
 * withdraws that user's poll votes on a post, using Firestore and Firebase Storage. deletePost
 * checks connectivity and ownership, then deletes the Firestore document named by postId. Only
 * after that succeeds does it pass the post's photo paths to deletePhotos and close the host
 * activity. addVote and removeVote both require a signed-in user, and each maps an option from 1
 * to 5 onto one update of three fields in the post's own document. Every method reads auth, which
 * must be assigned before any of them runs.
 */
package org.syrovik.ui.posts

import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.util.ArrayList
import org.syrovik.R
import org.syrovik.Utils.Common

class EditPostFragment : Fragment() {

    private val db : FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Root of the storage bucket; deletePhotos resolves each photo path as a child of it.
     */
    private val storageReference : StorageReference = FirebaseStorage.getInstance().reference
    /**
     * Declared lateinit, so any method below that runs before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Nullable, so the dismiss calls made through ?. do nothing when no dialog was created.
     */
    private var dialogLoading: AlertDialog? = null
    /**
     * Names the document that deletePost removes. The Post argument supplies only the publisher
     * check and the photo paths, so both must describe the same post.
     */
    private var postId: String = ""

    val TAG = ""


    private fun deletePost(item: Post) {

        // Returning here, before any Firestore call or loading dialog, means an offline attempt
        // leaves the screen as it was apart from the toast.
        if (!Common.isInternetAvailable(requireActivity())) {
            Toast.makeText(requireActivity(), requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }

        // Only the publisher may delete the post
        if (auth.currentUser!!.uid != item.publisher_id) return
        // The loading dialog appears only after both guards pass, so neither early return leaves a
        // dialog open.
        showLoading()
        db.collection(Common.POSTS_COLLECTION).document(postId).delete()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Photos are removed only after the document delete has succeeded, so a
                        // failed delete never leaves a post whose files are gone. The storage
                        // deletes are not awaited, and their outcome is not reported.
                        deletePhotos(item.photos_path)

                        try {
                            // The dismiss call is wrapped so that a failure while closing the
                            // dialog cannot stop the toast and the finish call below.
                            dialogLoading?.dismiss()
                        } catch (e: Exception){}

                        Toast.makeText(requireActivity().applicationContext, "تم حذف المشاركة.", Toast.LENGTH_LONG).show()
                        // Closes the host activity once its post no longer exists.
                        requireActivity().finish()
                    } else {

                        // On failure the activity stays open with the post intact, so the user can
                        // try again.
                        dialogLoading?.dismiss()
                        Toast.makeText(requireActivity().applicationContext, "حدث خطأ! يرجى المحاولة مرة أخرى.", Toast.LENGTH_LONG).show()
                    }
                }
    }

    private fun deletePhotos(photosPath: ArrayList<String>) {
        if (photosPath.isEmpty()) return

        // Each delete is started independently and nothing waits on the returned tasks, so one
        // failing path does not stop the others.
        photosPath.forEach {
            storageReference.child(it).delete()
        }
    }

    /**
     * Option is 1-based. Option N adds the user's uid to users_votesN and increments
     * poll_votes.(N-1) and votes by one. For example, option 3 writes users_votes3, poll_votes.2
     * and votes. Any value outside 1 to 5 matches no branch and writes nothing. A signed-out user
     * gets the login dialog instead.
     */
    private fun addVote(option: Int, result: Post) {
        if(auth.currentUser == null) {
            showDialogLogin()
            return
        }


        // Each branch sends its three fields in a single update, so Firestore applies them
        // together. arrayUnion adds the uid only if it is absent, while both increments apply on
        // every call.
        when (option) {
            1 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes1" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.0" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                )
                    .addOnFailureListener {
                        // A failure is only logged and toasted; nothing needs rolling back,
                        // because this method changes no local state.
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
            2 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes2" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.1" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                )
                    .addOnFailureListener {
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
            3 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes3" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.2" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                )
                    .addOnFailureListener {
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
            4 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes4" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.3" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                )
                    .addOnFailureListener {
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
            5 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes5" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.4" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                )
                    .addOnFailureListener {
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    /**
     * Mirrors addVote. Option N removes the uid from users_votesN and adds -1 to poll_votes.(N-1)
     * and to votes. For example, option 5 touches users_votes5 and poll_votes.4. The decrements
     * apply whether or not the uid was in the array, and an option outside 1 to 5 writes nothing.
     */
    private fun removeVote(option: Int, result: Post) {
        if(auth.currentUser == null) {
            showDialogLogin()
            return
        }


        // Uses the same option-to-field mapping as addVote, so removing a vote with the option it
        // was cast under reverses exactly the fields addVote changed.
        when (option) {
            1 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes1" to FieldValue.arrayRemove(auth.currentUser!!.uid),
                        "poll_votes.0" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                )
                    .addOnFailureListener {
                        // As in addVote, a failed update is only logged and shown as a short
                        // toast.
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
            2 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes2" to FieldValue.arrayRemove(auth.currentUser!!.uid),
                        "poll_votes.1" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                )
                    .addOnFailureListener {
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
            3 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes3" to FieldValue.arrayRemove(auth.currentUser!!.uid),
                        "poll_votes.2" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                )
                    .addOnFailureListener {
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
            4 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes4" to FieldValue.arrayRemove(auth.currentUser!!.uid),
                        "poll_votes.3" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                )
                    .addOnFailureListener {
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
            5 -> {
                result.document_reference!!.update(
                    mapOf(
                        "users_votes5" to FieldValue.arrayRemove(auth.currentUser!!.uid),
                        "poll_votes.4" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                )
                    .addOnFailureListener {
                        Log.d(TAG, it.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }
}
