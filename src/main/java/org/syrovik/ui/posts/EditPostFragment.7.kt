/*
 * Edits an existing post stored in the Firestore posts collection, after showing its photos in a
 * grid of up to four image views. updatePost compares the post as loaded with the form's content
 * and spoiler fields and writes only the changed values. A post under review gets them as
 * top-level fields; any other post gets them nested under update_new_data, with new_update set to
 * true. A change to the comments checkbox is written separately by updateCommentsEnabled.
 * showLoading opens the blocking dialog that those Firestore listeners dismiss, and postId must be
 * set before any write.
 */
package org.syrovik.ui.posts

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.databinding.FragmentEditPostBinding
import org.syrovik.databinding.LayoutLoadingSaveBinding
import org.syrovik.glide.GlideApp

class EditPostFragment : Fragment() {

    /**
     * Backing field for binding; the binding getter throws whenever this is null.
     */
    private var _binding: FragmentEditPostBinding? = null
    /**
     * Holds the most recent dialog from showLoading, so the Firestore listeners can dismiss it.
     */
    private var dialogLoading: AlertDialog? = null
    /**
     * Firestore document id of the post being edited; every write asserts it is non-null.
     */
    private var postId: String? = null
    /**
     * Picks the write path in updatePost: true writes edits straight onto the post's fields, false
     * stores them under update_new_data.
     */
    private var postIsReviewing = false
    private val db = FirebaseFirestore.getInstance()

    private val binding get() = _binding!!

    /**
     * Shows up to four photos: first it fixes which image views are visible and how tall they are
     * from the list size, then loads each URL into the view at the same index.
     */
    private fun loadPhotos(photosUrl: ArrayList<String>) {
        // photosUrl is a non-null type, so only an empty list hides the photo area.
        if (photosUrl.isNullOrEmpty()) {
            binding.linearListPhotosEditPost.visibility = View.GONE
        } else {
            binding.linearListPhotosEditPost.visibility = View.VISIBLE
            // Both columns go back to weight 1 and all four images to visible, because an earlier
            // call with one photo may have left the weights at 0 and 2 and hidden images.
            val linearParamsOne =
                binding.linearPhotoTowEditPost.layoutParams as LinearLayout.LayoutParams
            linearParamsOne.weight = 1f
            binding.linearPhotoTowEditPost.layoutParams = linearParamsOne
            val linearParamsTwo =
                binding.linearPhotoOneEditPost.layoutParams as LinearLayout.LayoutParams
            linearParamsTwo.weight = 1f
            binding.linearPhotoOneEditPost.layoutParams = linearParamsTwo
            binding.imageViewEditPost.visibility = View.VISIBLE
            binding.imageViewEditPost2.visibility = View.VISIBLE
            binding.imageViewEditPost3.visibility = View.VISIBLE
            binding.imageViewEditPost4.visibility = View.VISIBLE
            val heightPhotos = resources.getDimension(R.dimen.height_post_photos)
            val heightPhoto = resources.getDimension(R.dimen.height_post_photo)
            // For example, with three URLs the first image gets the height_post_photos height, the
            // second and third get height_post_photo, and the fourth is hidden. A size above four
            // matches no branch, so heights stay as they were.
            when (photosUrl.size) {
                1 -> {
                    binding.imageViewEditPost2.visibility = View.GONE
                    binding.imageViewEditPost3.visibility = View.GONE
                    binding.imageViewEditPost4.visibility = View.GONE
                    val linearParams =
                        binding.linearPhotoTowEditPost.layoutParams as LinearLayout.LayoutParams
                    // A weight of 0 on linearPhotoTowEditPost and 2 on linearPhotoOneEditPost
                    // gives that one column the full row.
                    linearParams.weight = 0f
                    binding.linearPhotoTowEditPost.layoutParams = linearParams
                    val linearParamsTwo =
                        binding.linearPhotoOneEditPost.layoutParams as LinearLayout.LayoutParams
                    linearParamsTwo.weight = 2f
                    binding.linearPhotoOneEditPost.layoutParams = linearParamsTwo
                    var layoutParams = binding.imageViewEditPost.layoutParams
                    layoutParams.height = heightPhotos.toInt()
                    binding.imageViewEditPost.layoutParams = layoutParams
                }

                2 -> {
                    binding.imageViewEditPost3.visibility = View.GONE
                    binding.imageViewEditPost4.visibility = View.GONE
                    var layoutParams = binding.imageViewEditPost.layoutParams
                    layoutParams.height = heightPhotos.toInt()
                    binding.imageViewEditPost.layoutParams = layoutParams
                    val layoutParamsTwo = binding.imageViewEditPost2.layoutParams
                    layoutParamsTwo.height = heightPhotos.toInt()
                    binding.imageViewEditPost2.layoutParams = layoutParamsTwo
                }

                3 -> {
                    binding.imageViewEditPost4.visibility = View.GONE
                    var layoutParams = binding.imageViewEditPost.layoutParams
                    layoutParams.height = heightPhotos.toInt()
                    binding.imageViewEditPost.layoutParams = layoutParams
                    val layoutParamsTwo = binding.imageViewEditPost2.layoutParams
                    layoutParamsTwo.height = heightPhoto.toInt()
                    binding.imageViewEditPost2.layoutParams = layoutParamsTwo
                    val layoutParamsThree = binding.imageViewEditPost3.layoutParams
                    layoutParamsThree.height = heightPhoto.toInt()
                    binding.imageViewEditPost3.layoutParams = layoutParamsThree
                }

                4 -> {
                    var layoutParams = binding.imageViewEditPost.layoutParams
                    layoutParams.height = heightPhoto.toInt()
                    binding.imageViewEditPost.layoutParams = layoutParams
                    val layoutParamsTwo = binding.imageViewEditPost2.layoutParams
                    layoutParamsTwo.height = heightPhoto.toInt()
                    binding.imageViewEditPost2.layoutParams = layoutParamsTwo
                    val layoutParamsThree = binding.imageViewEditPost3.layoutParams
                    layoutParamsThree.height = heightPhoto.toInt()
                    binding.imageViewEditPost3.layoutParams = layoutParamsThree
                    val layoutParamsFour = binding.imageViewEditPost4.layoutParams
                    layoutParamsFour.height = heightPhoto.toInt()
                    binding.imageViewEditPost4.layoutParams = layoutParamsFour
                }
            }
            // Only indices 0 to 3 have a target view, so URLs after the fourth are never loaded.
            for (index in photosUrl.indices) {
                when (index) {
                    0 -> {
                        // Each photo is center-cropped with rounded corners, and background_black
                        // shows until the image arrives.
                        GlideApp.with(requireActivity())
                            .load(photosUrl[index])
                            .transform(CenterCrop(), RoundedCorners(10))
                            .placeholder(R.drawable.background_black)
                            .into(binding.imageViewEditPost)
                    }

                    1 -> {
                        GlideApp.with(requireActivity())
                            .load(photosUrl[index])
                            .transform(CenterCrop(), RoundedCorners(10))
                            .placeholder(R.drawable.background_black)
                            .into(binding.imageViewEditPost2)
                    }

                    2 -> {
                        GlideApp.with(requireActivity())
                            .load(photosUrl[index])
                            .transform(CenterCrop(), RoundedCorners(10))
                            .placeholder(R.drawable.background_black)
                            .into(binding.imageViewEditPost3)
                    }

                    3 -> {
                        GlideApp.with(requireActivity())
                            .load(photosUrl[index])
                            .transform(CenterCrop(), RoundedCorners(10))
                            .placeholder(R.drawable.background_black)
                            .into(binding.imageViewEditPost4)
                    }

                }
            }
        }
    }

    /**
     * Builds a new loading dialog with a transparent background and the custom animation each time
     * it is called, and replaces the earlier reference.
     */
    private fun showLoading() {
        val builderDialog = AlertDialog.Builder(requireActivity())
        val dialogView =
            LayoutLoadingSaveBinding.inflate(LayoutInflater.from(activity))
        builderDialog.setView(dialogView.root)
        dialogLoading = builderDialog.create()
        dialogLoading!!.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
        dialogLoading!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable, so it stays up until one of the Firestore success or failure listeners
        // dismisses it.
        dialogLoading!!.setCancelable(false)
        dialogLoading!!.show()
    }

    /**
     * item is the post as it was loaded. Only fields whose form value differs from it are written.
     */
    private fun updatePost(item: Post) {
        val map = HashMap<String, Any>()
        // The comments flag is written in its own update with onlyCommentsUpdate false, so that
        // call shows no toast and does not finish the activity. This update and the main one below
        // are sent independently.
        if (item.comment_enabled != binding.checkboxCommentEnabled.isChecked) {
            updateCommentsEnabled(binding.checkboxCommentEnabled.isChecked, false)
        }
        if (postIsReviewing) {
            if (item.post_content != binding.edMessageContent.text.toString()) {
                map["post_content"] = binding.edMessageContent.text.toString()
            }
            if (item.spoiler != binding.checkboxSpoilerPost.isChecked) {
                map["spoiler"] = binding.checkboxSpoilerPost.isChecked
            }
            // new_update is cleared and last_update is set to a server-side timestamp even when no
            // content or spoiler change was found, so the map is never empty.
            map["new_update"] = false
            map["last_update"] = FieldValue.serverTimestamp()
            // update writes only the keys in the map and fails if the document does not exist.
            db.collection(Common.POSTS_COLLECTION)
                .document(postId!!)
                .update(map)
                .addOnSuccessListener {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "تم حفظ التعديل.",
                        Toast.LENGTH_LONG
                    ).show()
                    // Any exception from dismiss is swallowed, so finish() still runs after a
                    // successful save.
                    try {
                        dialogLoading?.dismiss()
                    } catch (_: Exception) {
                    }
                    requireActivity().finish()
                }
                .addOnFailureListener {
                    dialogLoading?.dismiss()
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "حدث خطأ! يرجى المحاولة مرة أخرى.",
                        Toast.LENGTH_LONG
                    ).show()
                }
        } else {
            // Changed values use update_-prefixed keys and go into a nested map, leaving
            // post_content and spoiler on the post as they were.
            if (item.post_content != binding.edMessageContent.text.toString()) {
                map["update_post_content"] = binding.edMessageContent.text.toString()
            }
            if (item.spoiler != binding.checkboxSpoilerPost.isChecked) {
                map["update_spoiler"] = binding.checkboxSpoilerPost.isChecked
            }
            // The vararg form takes field and value pairs. update_new_data is replaced as a whole,
            // even by an empty map when nothing changed, and new_update is set to true.
            db.collection(Common.POSTS_COLLECTION)
                .document(postId!!)
                .update(
                    "update_new_data", map,
                    "new_update", true,
                    "last_update", FieldValue.serverTimestamp()
                )
                .addOnSuccessListener {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "تم حفظ التعديل, في إنتظار النشر.",
                        Toast.LENGTH_LONG
                    ).show()
                    try {
                        dialogLoading?.dismiss()
                    } catch (_: Exception) {
                    }
                    requireActivity().finish()
                }
                .addOnFailureListener {
                    dialogLoading?.dismiss()
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "حدث خطأ! يرجى المحاولة مرة أخرى.",
                        Toast.LENGTH_LONG
                    ).show()
                }
        }
    }

    /**
     * Writes only comment_enabled. onlyCommentsUpdate decides whether this call shows the outcome
     * toast and finishes the activity, or leaves that to the caller.
     */
    private fun updateCommentsEnabled(commentEnabled: Boolean, onlyCommentsUpdate: Boolean) {
        db.collection(Common.POSTS_COLLECTION)
            .document(postId!!)
            .update("comment_enabled", commentEnabled)
            .addOnSuccessListener {
                // The loading dialog is dismissed on both paths, whichever caller started the
                // write.
                try {
                    dialogLoading?.dismiss()
                } catch (_: Exception) {
                }
                if (onlyCommentsUpdate) {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "تم نشر التعديل.",
                        Toast.LENGTH_LONG
                    ).show()
                    requireActivity().finish()
                }
            }
            .addOnFailureListener {
                dialogLoading?.dismiss()
                if (onlyCommentsUpdate) {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "حدث خطأ! يرجى المحاولة مرة أخرى.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
    }

    /**
     * Hands the same item to setData again.
     */
    private fun reloadData(item: Post) {
        setData(item)
    }
}
