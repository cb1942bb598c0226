/*
 * Loads one post from Firestore by the id passed in the fragment arguments and shows it only if
 * the current user may see it. getPost switches the view among three states: a progress bar, the
 * post card, or a reload panel whose button runs getPost again. Published posts are shown unless
 * checkBannedList rejects the publisher. Posts under review are shown only to their own publisher,
 * with a status label. The touch listener on the message field lets that field scroll inside the
 * outer NestedScrollView.
 *
 * Renders one forum post from a Post object into the view binding and wires every interaction on
 * it: like and dislike toggles, poll options, the photo list, spoiler reveal, profile and comment
 * navigation, and an inline editor shown only to the post's publisher. setData is the single entry
 * point. It fills the media area through loadPhotos or calculatePercent and attaches listeners
 * that later call addLike, removeLike, addDisLike and removeDisLike. Those four keep the counter
 * label, the Post fields and two database locations in step, and add or delete a notification.
 * binding and auth must be assigned before setData runs.
 *
 * Handles the interactive parts of one post: revealing content hidden behind a spoiler, opening
 * the publisher's page, the overflow menu and voting on the first poll option. Each handler reads
 * the shared FirebaseAuth instance to decide whether the current user may act. When nobody is
 * signed in, it falls back to the login dialog. Storage and sharing are left to deletePost,
 * showDialogReport, createDynamicLink, addVote, removeVote and reloadData, and the vote handler
 * changes the in-memory Post before calling them.
 *
 * Handles taps on a post's poll options so that each signed-in user holds at most one vote. Each
 * handler runs its checks in a fixed order: connectivity, then sign-in, then that the voter is not
 * the post's publisher. Only after all three pass does it edit the Post in memory. The tapped
 * option is toggled, and every other option whose voter list holds the user's id loses it. Each
 * list change is mirrored in poll_votes, in the total votes and by a removeVote or addVote call,
 * and reloadData then redraws from the edited Post.
 *
 * Handles taps on the fourth and fifth options of a single-choice poll attached to a Post. Each
 * handler first checks the connection and the sign-in state through the fragment's auth field, and
 * refuses a vote from the post's own publisher. It then disables the tapped option view and
 * removes the current user's uid from every other option's voter list, lowering that option's
 * count in poll_votes and the post total. The tapped option is toggled on or off. Per-option
 * changes go through removeVote and addVote, and reloadData runs last with the updated Post.
 *
 * Handles the actions a user can take on one Post in the edit screen: opening links and @mentions
 * in the post text, opening comments, opening the photo viewer and submitting an edit. The photo
 * handlers pass their data through the shared fields Common.currentPostPhotos and
 * Common.currentPostPhotoPosition. Those fields must be set before startActivity opens
 * ActivityFragment. The comment handler passes its data as intent extras instead. Each handler
 * receives the fragment as f and reads auth and binding through it, so auth must be initialized
 * before onEditClicked runs.
 *
 * Edits an existing post stored in the Firestore posts collection, after showing its photos in a
 * grid of up to four image views. updatePost compares the post as loaded with the form's content
 * and spoiler fields and writes only the changed values. A post under review gets them as
 * top-level fields; any other post gets them nested under update_new_data, with new_update set to
 * true. A change to the comments checkbox is written separately by updateCommentsEnabled.
 * showLoading opens the blocking dialog that those Firestore listeners dismiss, and postId must be
 * set before any write.
 *
 * Deletes a post owned by the signed-in user, along with its stored photos, and records or
 * withdraws that user's poll votes on a post, using Firestore and Firebase Storage. deletePost
 * checks connectivity and ownership, then deletes the Firestore document named by postId. Only
 * after that succeeds does it pass the post's photo paths to deletePhotos and close the host
 * activity. addVote and removeVote both require a signed-in user, and each maps an option from 1
 * to 5 onto one update of three fields in the post's own document. Every method reads auth, which
 * must be assigned before any of them runs.
 *
 * Shows and updates the reactions and poll results of one post, using Firestore for the post's
 * document and the signed-in user's profile. The four like and dislike handlers share one flow:
 * parse the on-screen counter, change it at once, send one update that adjusts the count and adds
 * or removes the user's uid, then on completion either copy that change into the local Post lists
 * or undo the counter and icon and show a toast. calculatePercent turns per-option vote counts
 * into whole percentages for up to five bars. All handlers read auth.currentUser with !!, so auth
 * must be assigned and a user signed in before any of them runs.
 *
 * Handles a post's side actions from a fragment: like notifications, reporting, sharing and asking
 * the user to log in. A like sends a push notification on a background coroutine and stores a
 * matching record under the publisher's Firestore notifications. A report opens a dialog, checks
 * connectivity and input, and looks up whether this user already reported the post; only then does
 * sendProblem write the report and raise the post's report counter. Sharing opens a dialog that
 * shows a short dynamic link once Firebase returns one. All Firestore work goes through the shared
 * db instance and needs auth to hold a signed-in user.
 */

package org.syrovik.ui.posts

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.like.LikeButton
import com.like.OnLikeListener
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.syrovik.LoginActivity
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.GetUserByUsername
import org.syrovik.Utils.ReceiveDynamicLinks
import org.syrovik.Utils.TimeAgo
import org.syrovik.databinding.FragmentEditPostBinding
import org.syrovik.databinding.LayoutDynamicLinkBinding
import org.syrovik.databinding.LayoutLoadingSaveBinding
import org.syrovik.glide.GlideApp
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * Holds no list of posts of its own; everything on screen comes from the Post handed to setData,
 * plus the shared Common profile fields used when building notifications.
 */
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
    /**
     * The handlers live in the companion, which has no fragment instance, so they take the
     * fragment as a parameter and reach its private members through it.
     */
    companion object {

        // Poll option 2: toggles the user's vote on it and drops any vote on another option.
        private fun onPollOption2Clicked(fragment: EditPostFragment, item: Post, view: View) {
            // Connectivity is checked first, so an offline tap leaves the Post and the counts
            // untouched.
            if (!Common.isInternetAvailable(fragment.requireActivity())) {
                Toast.makeText(fragment.requireActivity(), fragment.requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
                return
            }
            // A signed-out user gets the login dialog, and nothing is changed.
            if (fragment.auth.currentUser == null) {
                fragment.showDialogLogin()
                return
            }
            // A publisher may not vote on their own post; the tap ends with a short toast.
            if (item.publisher_id == fragment.auth.currentUser!!.uid) {
                Toast.makeText(fragment.requireActivity(), "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
                return
            } else {
                // The row is disabled before any counts change, so a disabled row ignores further
                // taps during this update.
                fragment.binding.linearLayoutOptionPoll2.isEnabled = false
                // Options are checked in order 1 to 5. poll_votes uses zero-based string keys "0"
                // to "4", while removeVote and addVote take the one-based option number.
                if (item.users_votes1.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes1.remove(fragment.auth.currentUser!!.uid)
                    // The stored count is read through its text form, so an integer of any boxed
                    // type or a digit string both become an Int before the decrement.
                    item.poll_votes!!["0"] = item.poll_votes!!["0"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(1, item)
                }
                // This is the tapped option, so it toggles. Suppose the user had voted option 1
                // and taps option 2: option 1 loses the id and votes drops by one, then option 2
                // gains it and votes rises by one. The net total is unchanged. A second tap on
                // option 2 removes that vote and leaves the user with none.
                if (item.users_votes2.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes2.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["1"] = item.poll_votes!!["1"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(2, item)
                } else {
                    item.users_votes2.add(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["1"] = item.poll_votes!!["1"].toString().toInt() + 1
                    item.votes = item.votes + 1
                    fragment.addVote(2, item)
                }
                if (item.users_votes3.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes3.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["2"] = item.poll_votes!!["2"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(3, item)
                }
                if (item.users_votes4.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes4.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["3"] = item.poll_votes!!["3"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(4, item)
                }
                if (item.users_votes5.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes5.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["4"] = item.poll_votes!!["4"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(5, item)
                }
                // This runs after every list and count edit, so the redraw shows the final local
                // state.
                fragment.reloadData(item)
                return
            }
        }

        // Poll option 3: toggles the user's vote on it and drops any vote on another option.
        private fun onPollOption3Clicked(fragment: EditPostFragment, item: Post, view: View) {
            if (!Common.isInternetAvailable(fragment.requireActivity())) {
                Toast.makeText(fragment.requireActivity(), fragment.requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
                return
            }
            if (fragment.auth.currentUser == null) {
                fragment.showDialogLogin()
                return
            }
            if (item.publisher_id == fragment.auth.currentUser!!.uid) {
                Toast.makeText(fragment.requireActivity(), "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
                return
            } else {
                // Same flow as the option 2 handler, but the toggle sits on option 3, key "2".
                fragment.binding.linearLayoutOptionPoll3.isEnabled = false
                if (item.users_votes1.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes1.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["0"] = item.poll_votes!!["0"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(1, item)
                }
                if (item.users_votes2.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes2.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["1"] = item.poll_votes!!["1"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(2, item)
                }
                // Tapped option: a vote already present is withdrawn, and otherwise it is added
                // with poll_votes["2"] and votes each raised by one.
                if (item.users_votes3.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes3.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["2"] = item.poll_votes!!["2"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(3, item)
                } else {
                    item.users_votes3.add(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["2"] = item.poll_votes!!["2"].toString().toInt() + 1
                    item.votes = item.votes + 1
                    fragment.addVote(3, item)
                }
                if (item.users_votes4.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes4.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["3"] = item.poll_votes!!["3"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(4, item)
                }
                if (item.users_votes5.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes5.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["4"] = item.poll_votes!!["4"].toString().toInt() - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(5, item)
                }
                // The redraw comes last, after any vote on options 1, 2, 4 or 5 has been cleared.
                fragment.reloadData(item)
                return
            }
        }
    }
    @SuppressLint("InflateParams")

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
        // reload panel visible and the progress bar hidden. A result that comes after the user has
        // left the screen is dropped.
        db.collection(Common.POSTS_COLLECTION).document(postId)
            .get()
            .addOnSuccessListener { document ->
                if (!isAdded) return@addOnSuccessListener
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
     * Fills bars and labels only when sizeOptions is above 1, reading poll_votes under the string
     * keys "0" to "4" and dividing each by the post's votes total; options past the fifth are
     * never shown.
     */
    private fun calculatePercent(sizeOptions : Int, result : Post){
        if (sizeOptions>1){
            // Worked example: 3 of 8 votes gives 37.5, which toInt truncates to 37, so the shown
            // percentages can add up to less than 100; a zero count over a zero total is NaN,
            // which toInt turns into 0.
            var avg1 = (result.poll_votes!!["0"].toString().toDouble()/result.votes)*100
            var avg2 = (result.poll_votes!!["1"].toString().toDouble()/result.votes)*100

            // The animated setProgress(int, boolean) overload exists only from API 24 (N), so
            // older devices get the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                binding.seekBar1.setProgress((avg1).toInt(),true)
            } else {
                binding.seekBar1.setProgress((avg1).toInt())
            }
            // The percent sign is placed before the number, giving text such as "%37".
            binding.tvPercent1.text = "%${avg1.toInt()}"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                binding.seekBar2.setProgress((avg2).toInt(),true)
            } else {
                binding.seekBar2.setProgress((avg2).toInt())
            }
            binding.tvPercent2.text = "%${avg2.toInt()}"


            // These checks sit inside the sizeOptions>1 branch and each needs one more option, so
            // four options fill bars one to four and leave the fifth untouched.
            if (sizeOptions>2){
                var avg3 = (result.poll_votes!!["2"].toString().toDouble()/result.votes)*100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    binding.seekBar3.setProgress((avg3).toInt(),true)
                } else {
                    binding.seekBar3.setProgress((avg3).toInt())
                }

                binding.tvPercent3.text = "%${avg3.toInt()}"
            }
            if (sizeOptions>3){
                var avg4 = (result.poll_votes!!["3"].toString().toDouble()/result.votes)*100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    binding.seekBar4.setProgress((avg4).toInt(),true)
                } else {
                    binding.seekBar4.setProgress((avg4).toInt())
                }
                binding.tvPercent4.text = "%${avg4.toInt()}"
            }
            if (sizeOptions>4){
                var avg5 = (result.poll_votes!!["4"].toString().toDouble()/result.votes)*100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    binding.seekBar5.setProgress((avg5).toInt(),true)
                } else {
                    binding.seekBar5.setProgress((avg5).toInt())
                }
                binding.tvPercent5.text = "%${avg5.toInt()}"
            }
        }
    }

    /** Load the current user's profile info into Common */
    private fun getUserInfo() {
        val reference = db.collection("users")
        // Only a success listener is attached, so a failed read leaves Common unchanged; a field
        // missing from the snapshot comes back null and toString stores the literal text "null".
        reference.document(auth.currentUser!!.uid).get()
            .addOnSuccessListener { snapshot ->
                Common.name = snapshot.get("name").toString()
                Common.username = snapshot.get("username").toString()
                Common.pictureUrl = snapshot.get("profile_picture").toString()
            }
    }

    /** Counter is updated right away and reverted if the Firestore update fails */
    private fun addLike(resultItems: Post) {
        // A post with no document reference is ignored, with no UI change.
        val documentReference = resultItems.document_reference ?: return
        try {
            val sequence = binding.tvCountLikesForum.text.toString()
            // Stripping every non-digit undoes the grouping commas and any minus sign, so "1,234"
            // parses to 1234 and becomes 1235, shown as "1,235"; empty text makes toInt throw, the
            // outer catch swallows it, and no Firestore write is sent.
            val count = Regex("[^0-9]").replace(sequence, "").toInt() + 1
            if (count > 0) {
                binding.tvCountLikesForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(count).toString()
            } else {
                binding.tvCountLikesForum.text = "0"
            }
            // Both fields change in one update, and increment and arrayUnion are applied by the
            // server, so likes sent at the same moment by other users are not overwritten.
            documentReference.update(
                "likes", FieldValue.increment(1L),
                "users_likes", FieldValue.arrayUnion(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                // This runs after the write finishes and re-reads whatever the counter shows at
                // that moment instead of reusing count.
                if (it.isSuccessful) {
                    try {
                        // The local list is changed only after the server confirms, and any error
                        // while changing it is swallowed.
                        resultItems.users_likes?.add(auth.currentUser!!.uid)
                    } catch (e: Exception) {
                    }
                    // Common.lastReplyComment keeps the id of the last post that triggered
                    // sendAndSaveNotification, so liking the same post several times in a row
                    // sends it just once.
                    if (Common.lastReplyComment != resultItems.document_reference!!.id) {
                        Common.lastReplyComment = resultItems.document_reference!!.id
                        sendAndSaveNotification(resultItems, FieldValue.serverTimestamp())
                    }
                } else {
                    val text = binding.tvCountLikesForum.text.toString()
                    // Rollback example: "1,235" strips to 1235 and drops to 1234, shown as
                    // "1,234".
                    val reverted = Regex("[^0-9]").replace(text, "").toInt() - 1
                    if (reverted >= 0) {
                        binding.tvCountLikesForum.text =
                            NumberFormat.getNumberInstance(Locale.US).format(reverted).toString()
                    } else {
                        binding.tvCountLikesForum.text = "0"
                    }
                    // The icon is unchecked so it matches the rolled-back count.
                    binding.icLikeForum.setLiked(false)
                    // Shows a fixed short message telling the user that the like failed.
                    Toast.makeText(
                        context,
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u064a\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Mirror of addLike: counts down, removes the uid with arrayRemove and sends no notification;
     * on failure it adds one back and checks the icon again.
     */
    private fun removeLike(resultItems: Post) {
        val documentReference = resultItems.document_reference ?: return
        try {
            val sequence = binding.tvCountLikesForum.text.toString()
            val count = Regex("[^0-9]").replace(sequence, "").toInt() - 1
            // The count is clamped at zero, so "0" minus one gives -1 and the text stays "0".
            if (count >= 0) {
                binding.tvCountLikesForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(count).toString()
            } else {
                binding.tvCountLikesForum.text = "0"
            }
            documentReference.update(
                "likes", FieldValue.increment(-1L),
                "users_likes", FieldValue.arrayRemove(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                if (it.isSuccessful) {
                    try {
                        resultItems.users_likes?.remove(auth.currentUser!!.uid)
                    } catch (e: Exception) {
                    }
                } else {
                    val text = binding.tvCountLikesForum.text.toString()
                    val reverted = Regex("[^0-9]").replace(text, "").toInt() + 1
                    // The parsed value is never negative, so adding one always lands in this
                    // branch.
                    if (reverted > 0) {
                        binding.tvCountLikesForum.text =
                            NumberFormat.getNumberInstance(Locale.US).format(reverted).toString()
                    } else {
                        binding.tvCountLikesForum.text = "0"
                    }
                    Toast.makeText(
                        context,
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u064a\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The icon is checked again because the removal did not reach the server.
                    binding.icLikeForum.setLiked(true)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Same flow as addLike for the dislike count and users_dislikes, with no notification call on
     * success.
     */
    private fun addDisLike(resultItems: Post) {
        val documentReference = resultItems.document_reference ?: return
        try {
            val sequence = binding.tvCountDislikesForum.text.toString()
            val count = Regex("[^0-9]").replace(sequence, "").toInt() + 1
            if (count > 0) {
                binding.tvCountDislikesForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(count).toString()
            } else {
                binding.tvCountDislikesForum.text = "0"
            }
            documentReference.update(
                "dislikes", FieldValue.increment(1L),
                "users_dislikes", FieldValue.arrayUnion(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                if (it.isSuccessful) {
                    try {
                        resultItems.users_dislikes?.add(auth.currentUser!!.uid)
                    } catch (e: Exception) {
                    }
                } else {
                    val text = binding.tvCountDislikesForum.text.toString()
                    val reverted = Regex("[^0-9]").replace(text, "").toInt() - 1
                    if (reverted >= 0) {
                        binding.tvCountDislikesForum.text =
                            NumberFormat.getNumberInstance(Locale.US).format(reverted).toString()
                    } else {
                        binding.tvCountDislikesForum.text = "0"
                    }
                    Toast.makeText(
                        context,
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u064a\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The dislike icon is cleared to match the rolled-back count.
                    binding.icDislikeForum.setLiked(false)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Mirror of removeLike for dislikes: counts down with a floor of zero, removes the uid, and on
     * failure restores the count and the icon.
     */
    private fun removeDisLike(resultItems: Post) {
        val documentReference = resultItems.document_reference ?: return
        try {
            val sequence = binding.tvCountDislikesForum.text.toString()
            val count = Regex("[^0-9]").replace(sequence, "").toInt() - 1
            if (count >= 0) {
                binding.tvCountDislikesForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(count).toString()
            } else {
                binding.tvCountDislikesForum.text = "0"
            }
            documentReference.update(
                "dislikes", FieldValue.increment(-1L),
                "users_dislikes", FieldValue.arrayRemove(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                if (it.isSuccessful) {
                    try {
                        resultItems.users_dislikes?.remove(auth.currentUser!!.uid)
                    } catch (e: Exception) {
                    }
                } else {
                    val text = binding.tvCountDislikesForum.text.toString()
                    val reverted = Regex("[^0-9]").replace(text, "").toInt() + 1
                    if (reverted > 0) {
                        binding.tvCountDislikesForum.text =
                            NumberFormat.getNumberInstance(Locale.US).format(reverted).toString()
                    } else {
                        binding.tvCountDislikesForum.text = "0"
                    }
                    Toast.makeText(
                        context,
                        "\u062d\u062f\u062b \u062e\u0637\u0623 \u064a\u0631\u062c\u0649 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The dislike icon is checked again because the removal failed.
                    binding.icDislikeForum.setLiked(true)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows a custom dialog whose single button closes it and opens LoginActivity.
     */
    private fun showDialogLogin() {
        // Get a reference to the activity that the fragment is being hosted in
        val mactivity = requireActivity()

        val dialog: AlertDialog.Builder = AlertDialog.Builder(mactivity)
        val inflater = LayoutInflater.from(mactivity)
        val viewMors: View = inflater.inflate(R.layout.login_alert_dialog, null)
        val btnLogin = viewMors.findViewById<Button>(R.id.btn_login_dialog)
        val textLogin = viewMors.findViewById<TextView>(R.id.text_login_dialog)
        textLogin.text = "يرجى تسجيل الدخول"
        dialog.setView(viewMors)
        val createAndShow = dialog.create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        createAndShow.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        createAndShow.show()

        btnLogin.setOnClickListener {
           createAndShow.dismiss()
            startActivity(Intent(requireActivity(), LoginActivity::class.java))
        }
    }

    /**
     * Binds one post and attaches all its listeners, in this order: header and date, role badge,
     * counts, like and dislike state, spoiler and comment state, avatar, click handlers, media
     * (photos or poll), then the like, dislike, comment and edit handlers. Later steps override
     * earlier ones; for example, the publisher's reset like state is replaced when the uid is in
     * users_likes. Requires item.post_content and item.user_picture_path to be non-null.
     */
    private fun setData(item: Post) {
        binding.tvUserNameForum.text = item.name
        binding.tvContentForum.setContent(item.post_content!!)

        binding.tvUserNameForum.text = item.name
        // With no creation time, the date label is cleared. Otherwise the timestamp becomes epoch
        // milliseconds, TimeAgo turns it into text, and item.updated is appended after a space.
        if (item.crated_at != null) {
            val from: Calendar = Calendar.getInstance()
            from.setTimeInMillis(
                item.crated_at!!.toDate().time
            )

            val t = TimeAgo()
            val text2 = t.covertTimeToText(from.time.time)
            binding.tvForumDate.text = text2 + " " + item.updated
        } else binding.tvForumDate.text = ""
        // Role badge. Publishers in Common.admin get the label, the crown and a crown-coloured
        // avatar border. Those in Common.supervisors get a fixed label text and no crown. Everyone
        // else gets neither. admin is tested first, so an id in both lists shows as admin.
        if (Common.admin != null && Common.admin!!.contains(item.publisher_id)) {
            binding.tvAdminForum.visibility = View.VISIBLE
            binding.crownImageForum.visibility = View.VISIBLE
            // The getColor(id, theme) overload exists from API 23 (M); older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.color_crown, null)
            } else
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.color_crown)
        } else if (Common.supervisors != null && Common.supervisors!!.contains(item.publisher_id)) {
            // Sets the supervisor label text here; it is the only branch that sets the label's
            // text.
            binding.tvAdminForum.text = "مشرف"
            binding.tvAdminForum.visibility = View.VISIBLE
            binding.crownImageForum.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.backgroundCardView_2, null)
            } else
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.backgroundCardView_2)
        } else {
            binding.tvAdminForum.visibility = View.GONE
            binding.crownImageForum.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.backgroundCardView_2, null)
            } else
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.backgroundCardView_2)
        }

        // A negative count shows as "0". Any other count uses US grouping, e.g. 1234 becomes
        // "1,234".
        if (item.likes < 0)
            binding.tvCountLikesForum.text = "0"
        else
            binding.tvCountLikesForum.text =
                NumberFormat.getNumberInstance(Locale.US).format(item.likes)
                    .toString() + ""

        if (item.dislikes < 0)
            binding.tvCountDislikesForum.text = "0"
        else
            binding.tvCountDislikesForum.text =
                NumberFormat.getNumberInstance(Locale.US).format(item.dislikes)
                    .toString() + ""

        if (item.comments < 0)
            binding.tvCountCommentsForum.text = "0"
        else
            binding.tvCountCommentsForum.text =
                NumberFormat.getNumberInstance(Locale.US).format(item.comments)
                    .toString() + ""
        // The publisher's own post starts with both buttons off. The block below can still light
        // them if the uid is in users_likes or users_dislikes.
        if (auth.currentUser != null && item.publisher_id == auth.currentUser!!.uid) {
            binding.icLikeForum.isLiked = false
            binding.icDislikeForum.isLiked = false
        }

        try {
            // Lights the like button when the uid is in users_likes. If likes is below 1 while the
            // user is listed, the label shows "1" so a lit button never sits next to 0. A null or
            // empty map leaves the button as it was.
            if (item.users_likes != null && item.users_likes!!.size >= 1 && auth.currentUser != null) {
                if (item.users_likes!!.contains(auth.currentUser!!.uid)) {
                    binding.icLikeForum.isLiked = true
                    if (item.likes < 1) {
                        binding.tvCountLikesForum.text = "1"
                    }
                } else {
                    binding.icLikeForum.isLiked = false
                }
            }
            // Same rule for dislikes and users_dislikes.
            if (item.users_dislikes != null && item.users_dislikes!!.size >= 1 && auth.currentUser != null) {
                if (item.users_dislikes!!.contains(auth.currentUser!!.uid)) {
                    binding.icDislikeForum.isLiked = true
                    if (item.dislikes < 1) {
                        binding.tvCountDislikesForum.text = "1"
                    }
                } else {
                    binding.icDislikeForum.isLiked = false
                }
            }
        } catch (e: Exception) {
            // Any exception while reading the maps is only logged, and the buttons keep the state
            // set before this block.
            Log.d("asd", "error-> $item.bindingAdapterPosition: ${e.message}")
        }
        // A spoiler post starts with its content hidden behind the spoiler panel;
        // btnShowSpoilerPost below swaps the two.
        if (item.spoiler) {
            binding.linearPostContent.visibility = View.GONE
            binding.linearPostContentSpoiler.visibility = View.VISIBLE
        } else {
            binding.linearPostContentSpoiler.visibility = View.GONE
            binding.linearPostContent.visibility = View.VISIBLE
        }
        // Giving the like and unlike drawables the same icon means toggling the comment button
        // never changes its look. When comments are off, the count is also hidden.
        if (!item.comment_enabled) {
            binding.icCommentsForum.setLikeDrawable(
                AppCompatResources.getDrawable(
                    requireActivity(),
                    R.drawable.ic_comment_off
                )
            )
            binding.icCommentsForum.setUnlikeDrawable(
                AppCompatResources.getDrawable(
                    requireActivity(),
                    R.drawable.ic_comment_off
                )
            )
            binding.tvCountCommentsForum.visibility = View.GONE
        } else {
            binding.tvCountCommentsForum.visibility = View.VISIBLE
            binding.icCommentsForum.setLikeDrawable(
                AppCompatResources.getDrawable(
                    requireActivity(),
                    R.drawable.ic_comment_16
                )
            )
            binding.icCommentsForum.setUnlikeDrawable(
                AppCompatResources.getDrawable(
                    requireActivity(),
                    R.drawable.ic_comment_16
                )
            )
        }
        // Loads the publisher's avatar from storage at 150x150, centre-cropped, showing the
        // default user image while loading and on error.
        val pathReference = storageReference.child(item.user_picture_path!!)
        GlideApp.with(requireActivity())
            .load(pathReference)
            .override(150, 150)
            .centerCrop()
            .error(R.drawable.user)
            .placeholder(R.drawable.user)
            .into(binding.userImageForum)
        // A one-way reveal: nothing hides the content again until setData runs again.
        binding.btnShowSpoilerPost.setOnClickListener { showPostContent(it) }
        // Both the avatar and the name row open the publisher's profile, identified by uid.
        binding.userImageForum.setOnClickListener { openPublisherFromPost(item, it) }
        binding.linearTvNameAndTime.setOnClickListener { openPublisherFromName(item, it) }

        // Opens the post's menu: copy, delete (the publisher only), report and share.
        binding.frameLayoutMenu.setOnClickListener { showPostMenu(item, it) }

        // Photo posts hide the poll. When number_of_photos is above 0, photos_url is used;
        // otherwise the single photo_url is shown as a one-item list.
        if (item.type == "photo") {
            binding.mainPollItem.visibility = View.GONE
            if (item.number_of_photos > 0)
                loadPhotos(item.photos_url)
            else {
                val photosUrl = ArrayList<String>()
                photosUrl.add(item.photo_url)
                loadPhotos(photosUrl)
            }
        } else if (item.type == "poll" && item.poll_options != null) {
            binding.linearListPhotosEditPost.visibility = View.GONE
            binding.mainPollItem.visibility = View.VISIBLE
            binding.seekBar1.progress = 0
            binding.seekBar2.progress = 0
            binding.seekBar3.progress = 0
            binding.seekBar4.progress = 0
            binding.seekBar5.progress = 0
            // Returning true consumes every touch, so the bars only display results and cannot be
            // dragged.
            binding.seekBar1.setOnTouchListener { _, _ -> true }
            binding.seekBar2.setOnTouchListener { _, _ -> true }
            binding.seekBar3.setOnTouchListener { _, _ -> true }
            binding.seekBar4.setOnTouchListener { _, _ -> true }
            binding.seekBar5.setOnTouchListener { _, _ -> true }
            // Choosing an option votes for it (or takes the vote back) and redraws the poll.
            binding.linearLayoutOptionPoll1.setOnClickListener { onPollOption1Clicked(item, it) }
            binding.linearLayoutOptionPoll2.setOnClickListener { onPollOption2Clicked(this, item, it) }
            binding.linearLayoutOptionPoll3.setOnClickListener { onPollOption3Clicked(this, item, it) }
            binding.linearLayoutOptionPoll4.setOnClickListener { onPollOption4Clicked(this, item, it) }
            binding.linearLayoutOptionPoll5.setOnClickListener { onPollOption5Clicked(this, item, it) }
            // Resets every row before the when below: rows enabled, percentages cleared, all bars
            // plain. The when then highlights the option voted for, so this order matters; running
            // the reset afterwards would wipe the highlight.
            binding.linearLayoutOptionPoll1.isEnabled = true
            binding.linearLayoutOptionPoll2.isEnabled = true
            binding.linearLayoutOptionPoll3.isEnabled = true
            binding.linearLayoutOptionPoll4.isEnabled = true
            binding.linearLayoutOptionPoll5.isEnabled = true
            binding.tvPercent1.text = ""
            binding.tvPercent2.text = ""
            binding.tvPercent3.text = ""
            binding.tvPercent4.text = ""
            binding.tvPercent5.text = ""
            // The vote total is a fixed Arabic prefix followed by item.votes.
            binding.tvCountVotes.text = "عدد الأصوات: " + item.votes
            binding.seekBar1.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            binding.seekBar2.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            binding.seekBar3.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            binding.seekBar4.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            binding.seekBar5.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            // The number of options decides how many rows are visible and filled. Only the first
            // voter list that contains the uid counts: that option is highlighted, selecter is set
            // and percentages are computed. A user who has not voted or is signed out gets
            // selecter 0 and blank percentages, so results appear only to voters. Each voter list
            // that gets tested must be non-null. Sizes outside 2 to 5 leave visibility unchanged.
            when (item.poll_options!!.size) {
                5 -> {
                    binding.seekBar1.progress = 0
                    binding.seekBar2.progress = 0
                    binding.seekBar3.progress = 0
                    binding.seekBar4.progress = 0
                    binding.seekBar5.progress = 0
                    binding.seekBar3.visibility = View.VISIBLE
                    binding.seekBar4.visibility = View.VISIBLE
                    binding.seekBar5.visibility = View.VISIBLE
                    binding.tvOption3.visibility = View.VISIBLE
                    binding.tvOption4.visibility = View.VISIBLE
                    binding.tvOption5.visibility = View.VISIBLE
                    binding.tvPercent3.visibility = View.VISIBLE
                    binding.tvPercent4.visibility = View.VISIBLE
                    binding.tvPercent5.visibility = View.VISIBLE
                    binding.tvOption1.text = item.poll_options!![0]
                    binding.tvOption2.text = item.poll_options!![1]
                    binding.tvOption3.text = item.poll_options!![2]
                    binding.tvOption4.text = item.poll_options!![3]
                    binding.tvOption5.text = item.poll_options!![4]
                    // Worked case: a uid found only in users_votes3 skips the first two tests,
                    // then sets selecter to 3, highlights bar 3 and fills all five rows through
                    // calculatePercent(5, item).
                    if (auth.currentUser != null && item.users_votes1!!.contains(auth.currentUser!!.uid)) {
                        selecter = 1
                        binding.seekBar1.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else if (auth.currentUser != null && item.users_votes2!!.contains(auth.currentUser!!.uid)) {
                        selecter = 2
                        binding.seekBar2.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else if (auth.currentUser != null && item.users_votes3!!.contains(auth.currentUser!!.uid)) {
                        selecter = 3
                        binding.seekBar3.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else if (auth.currentUser != null && item.users_votes4!!.contains(auth.currentUser!!.uid)) {
                        selecter = 4
                        binding.seekBar4.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else if (auth.currentUser != null && item.users_votes5!!.contains(auth.currentUser!!.uid)) {
                        selecter = 5
                        binding.seekBar5.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else selecter = 0
                }
                // Four options: row five is hidden and only users_votes1 to 4 are checked.
                4 -> {
                    binding.seekBar1.progress = 0
                    binding.seekBar2.progress = 0
                    binding.seekBar3.progress = 0
                    binding.seekBar4.progress = 0
                    binding.seekBar3.visibility = View.VISIBLE
                    binding.seekBar4.visibility = View.VISIBLE
                    binding.seekBar5.visibility = View.GONE
                    binding.tvOption3.visibility = View.VISIBLE
                    binding.tvOption4.visibility = View.VISIBLE
                    binding.tvOption5.visibility = View.GONE
                    binding.tvPercent3.visibility = View.VISIBLE
                    binding.tvPercent4.visibility = View.VISIBLE
                    binding.tvPercent5.visibility = View.GONE
                    binding.tvOption1.text = item.poll_options!![0]
                    binding.tvOption2.text = item.poll_options!![1]
                    binding.tvOption3.text = item.poll_options!![2]
                    binding.tvOption4.text = item.poll_options!![3]
                    if (auth.currentUser != null && item.users_votes1!!.contains(auth.currentUser!!.uid)) {
                        selecter = 1
                        binding.seekBar1.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(4, item)
                    } else if (auth.currentUser != null && item.users_votes2!!.contains(auth.currentUser!!.uid)) {
                        selecter = 2
                        binding.seekBar2.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(4, item)
                    } else if (auth.currentUser != null && item.users_votes3!!.contains(auth.currentUser!!.uid)) {
                        selecter = 3
                        binding.seekBar3.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(4, item)
                    } else if (auth.currentUser != null && item.users_votes4!!.contains(auth.currentUser!!.uid)) {
                        selecter = 4
                        binding.seekBar4.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(4, item)
                    } else selecter = 0
                }
                // Three options: rows four and five are hidden.
                3 -> {
                    binding.seekBar1.progress = 0
                    binding.seekBar2.progress = 0
                    binding.seekBar3.progress = 0
                    binding.seekBar3.visibility = View.VISIBLE
                    binding.seekBar4.visibility = View.GONE
                    binding.seekBar5.visibility = View.GONE
                    binding.tvOption3.visibility = View.VISIBLE
                    binding.tvOption4.visibility = View.GONE
                    binding.tvOption5.visibility = View.GONE
                    binding.tvPercent3.visibility = View.VISIBLE
                    binding.tvPercent4.visibility = View.GONE
                    binding.tvPercent5.visibility = View.GONE
                    binding.tvOption1.text = item.poll_options!![0]
                    binding.tvOption2.text = item.poll_options!![1]
                    binding.tvOption3.text = item.poll_options!![2]
                    if (auth.currentUser != null && item.users_votes1!!.contains(auth.currentUser!!.uid)) {
                        selecter = 1
                        binding.seekBar1.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(3, item)
                    } else if (auth.currentUser != null && item.users_votes2!!.contains(auth.currentUser!!.uid)) {
                        selecter = 2
                        binding.seekBar2.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(3, item)
                    } else if (auth.currentUser != null && item.users_votes3!!.contains(auth.currentUser!!.uid)) {
                        selecter = 3
                        binding.seekBar3.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(3, item)
                    } else selecter = 0
                }
                // Two options: rows three to five are hidden.
                2 -> {
                    binding.seekBar1.progress = 0
                    binding.seekBar2.progress = 0
                    binding.seekBar3.visibility = View.GONE
                    binding.seekBar4.visibility = View.GONE
                    binding.seekBar5.visibility = View.GONE
                    binding.tvOption3.visibility = View.GONE
                    binding.tvOption4.visibility = View.GONE
                    binding.tvOption5.visibility = View.GONE
                    binding.tvPercent3.visibility = View.GONE
                    binding.tvPercent4.visibility = View.GONE
                    binding.tvPercent5.visibility = View.GONE
                    binding.tvOption1.text = item.poll_options!![0]
                    binding.tvOption2.text = item.poll_options!![1]
                    if (auth.currentUser != null && item.users_votes1!!.contains(auth.currentUser!!.uid)) {
                        selecter = 1
                        binding.seekBar1.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(2, item)
                    } else if (auth.currentUser != null && item.users_votes2!!.contains(auth.currentUser!!.uid)) {
                        selecter = 2
                        binding.seekBar2.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(2, item)
                    } else selecter = 0
                }
            }
        } else {
            // Neither a photo post nor a poll, so both media areas are hidden.
            binding.linearListPhotosEditPost.visibility = View.GONE
            binding.mainPollItem.visibility = View.GONE
        }

        // A link tap in the content opens the link, a shared link of the app in the app, and a
        // mention the mentioned user's profile.
        binding.tvContentForum.setLinkClickListener { type, content, selfContent ->
            onLinkClicked(this, type, content, selfContent)
        }
        // Like toggle, with checks in this order. With no connection it reverts the button and
        // stops. When signed out it reverts and shows the login dialog. On the user's own post it
        // reverts with a message. Otherwise an active dislike is first cleared through
        // removeDisLike, so a user holds at most one reaction, and then addLike runs.
        binding.icLikeForum.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(requireActivity())) {
                    likeButton.isLiked = false
                    Toast.makeText(
                        context,
                        requireActivity().resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (auth.currentUser == null) {
                    likeButton.isLiked = false
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else {
                    if (item.publisher_id == auth.currentUser!!.uid) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            "لا يمكنك الاعجاب بمشاركتك",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (binding.icDislikeForum.isLiked) {
                            binding.icDislikeForum.isLiked = false
                            removeDisLike(item)
                        }
                        // Fetches the profile when Common.name equals the text "null", since
                        // addLike reads Common to build the notification.
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        addLike(item)
                    }
                }
            }

            // Unlike reverts in the opposite direction, back to liked, when offline or signed out.
            // A signed-in user goes straight to removeLike with no publisher check.
            override fun unLiked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(requireActivity())) {
                    likeButton.isLiked = true
                    Toast.makeText(
                        requireActivity(),
                        requireActivity().resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (auth.currentUser == null) {
                    likeButton.isLiked = true
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else {
                    if (Common.name == "null") {
                        getUserInfo()
                    }
                    removeLike(item)
                }
            }
        })
        // Dislike toggle, the mirror of the like listener: it clears an active like through
        // removeLike before calling addDisLike.
        binding.icDislikeForum.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(requireActivity())) {
                    likeButton.isLiked = false
                    Toast.makeText(
                        requireActivity(),
                        requireActivity().resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (auth.currentUser == null) {
                    likeButton.isLiked = false
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else {
                    if (item.publisher_id == auth.currentUser!!.uid) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            "لا يمكنك عدم الاعجاب بمشاركتك",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (binding.icLikeForum.isLiked) {
                            binding.icLikeForum.isLiked = false
                            removeLike(item)
                        }
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        addDisLike(item)
                    }
                }
            }

            // Undislike reverts to disliked when offline or signed out; otherwise it calls
            // removeDisLike.
            override fun unLiked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(requireActivity())) {
                    likeButton.isLiked = true
                    Toast.makeText(
                        requireActivity(),
                        requireActivity().resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (auth.currentUser == null) {
                    likeButton.isLiked = true
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else {
                    if (Common.name == "null") {
                        getUserInfo()
                    }
                    removeDisLike(item)
                }
            }
        })
        // Opens the post's comments.
        binding.icCommentsForum.setOnClickListener { openComments(item, this, it) }

        // Each photo opens the photo viewer at its place in the post's photos.
        binding.imageViewEditPost.setOnClickListener { openPhoto0(item, this, it) }
        binding.imageViewEditPost2.setOnClickListener { openPhoto1(item, this, it) }
        binding.imageViewEditPost3.setOnClickListener { openPhoto2(item, this, it) }
        binding.imageViewEditPost4.setOnClickListener { openPhoto3(item, this, it) }

        // The editor is shown only when the signed-in uid equals publisher_id. It is prefilled
        // with the post's text and its spoiler and comment flags.
        if (auth.currentUser != null && auth.currentUser!!.uid == item.publisher_id) {
            binding.edMessageContent.setText(item.post_content)
            binding.checkboxSpoilerPost.isChecked = item.spoiler
            binding.checkboxCommentEnabled.isChecked = item.comment_enabled
            binding.linearEditPost.visibility = View.VISIBLE
            // Shows the under-review notice when new_update is set; this method never hides it
            // otherwise.
            if (item.new_update) binding.tvThisPostIsUnderReview.visibility = View.VISIBLE
            // Save does nothing for empty text. Text longer than 3000 characters (3001 fails, 3000
            // passes) only gets a length toast. Otherwise a progress dialog appears and updatePost
            // receives the text and both checkbox states.
            binding.btnSavePost.setOnClickListener {
                if (binding.edMessageContent.text.toString().isEmpty()) it.isEnabled = true
                else if (binding.edMessageContent.text.toString().length > 3000) {
                    it.isEnabled = true
                    Toast.makeText(
                        requireActivity(),
                        "لقد تجاوزت الحد المسموح للطول",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    onEditClicked(this, item, it)
                }
            }
        } else {
            // Everyone other than the publisher has the editor hidden.
            binding.linearEditPost.visibility = View.GONE
        }

    }

    /**
     * Swaps the spoiler cover for the real content by changing visibility on two views already
     * held by binding, so nothing is loaded here.
     */
    private fun showPostContent(view: View) {
        binding.linearPostContentSpoiler.visibility = View.GONE
        binding.linearPostContent.visibility = View.VISIBLE

    }

    /**
     * Starts ActivityFragment with fragment code 22 plus the publisher's uid and display name.
     * openPublisherFromName builds the same Intent, so tapping the post or the name leads to the
     * same screen.
     */
    private fun openPublisherFromPost(post: Post, view: View) {
        val i = Intent(requireActivity(), ActivityFragment::class.java)
        i.putExtra("fragment", 22)
        i.putExtra("uid", post.publisher_id)
        i.putExtra("name", post.name)
        startActivity(i)
    }

    private fun openPublisherFromName(post: Post, view: View) {
        val i = Intent(requireActivity(), ActivityFragment::class.java)
        i.putExtra("fragment", 22)
        i.putExtra("uid", post.publisher_id)
        i.putExtra("name", post.name)
        startActivity(i)
    }

    private fun showPostMenu(post: Post, view: View) {
        val popupMenu = PopupMenu(requireActivity(), view)
        popupMenu.inflate(R.menu.post_menu)
        popupMenu.show()
        // Delete is offered only when a user is signed in and owns the post, while edit is always
        // hidden and copy always shown, whoever opens the menu.
        popupMenu.menu.findItem(R.id.delete_post).isVisible =
            auth.currentUser != null && auth.currentUser!!.uid == post.publisher_id
        popupMenu.menu.findItem(R.id.edit_post).isVisible = false
        popupMenu.menu.findItem(R.id.copy_post).isVisible = true

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Copies post_content as plain text. Any exception while reaching the clipboard is
                // only logged under copy_post, and the click still counts as handled.
                R.id.copy_post -> {
                    try {
                        val clipboard =
                            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE)
                                    as ClipboardManager
                        val clip = ClipData.newPlainText("text", post.post_content)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(context, "تم نسخ النص", Toast.LENGTH_SHORT).show()
                    } catch (ex: Exception) {
                        Log.d("copy_post", ex.message.toString())
                    }
                    true
                }

                R.id.delete_post -> {
                    // Ownership is checked again when the item is clicked, not only when the menu
                    // is built, and the post is deleted only from the dialog's positive button.
                    if (auth.currentUser != null && auth.currentUser!!.uid == post.publisher_id) {
                        val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
                            .setTitle(R.string.title_confirm_delete)
                            .setMessage(R.string.message_confirm_delete_post)
                            .setPositiveButton(R.string.delete) { _, _ ->
                                deletePost(post)
                            }
                            .setNegativeButton(R.string.close) { dialog, _ ->
                                // Respond to negative button press
                                dialog.dismiss()
                            }.create()
                        dialog.show()
                    } else {
                        showDialogLogin()
                        Toast.makeText(
                            requireActivity(),
                            "يرجى تسجيل الدخول", Toast.LENGTH_SHORT
                        ).show()
                    }
                    true
                }

                R.id.report_post -> {
                    // Reporting needs any signed-in user rather than the owner, and guests get the
                    // login dialog plus a toast instead.
                    if (auth.currentUser != null) {
                        showDialogReport(post.post_id)
                    } else {
                        showDialogLogin()
                        Toast.makeText(
                            requireActivity(),
                            "يرجى تسجيل الدخول", Toast.LENGTH_SHORT
                        ).show()
                    }
                    true
                }

                R.id.share_post -> {
                    // Sharing has no login or ownership check, so guests can share too.
                    createDynamicLink(post)
                    true
                }

                else -> false
            }
        }
    }

    private fun onPollOption1Clicked(post: Post, view: View) {
        // The guards run in order: with no network, a toast is shown and the handler stops before
        // the login check, and a guest then gets the login dialog without a toast.
        if (!Common.isInternetAvailable(requireActivity())) {
            Toast.makeText(
                requireActivity(),
                requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        } else if (auth.currentUser == null) {
            showDialogLogin()
            return
        }

        // Publishers cannot vote on their own poll; the toast is shown and no counts change.
        if (post.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(requireActivity(), "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT)
                .show()
            return
        }

        binding.linearLayoutOptionPoll1.isEnabled = false

        // Tapping option 1 toggles it. A voter already in users_votes1 is removed, and both
        // poll_votes["0"] and votes drop by one. Otherwise the voter is added, both rise by one,
        // and addVote or removeVote mirrors the change.
        if (post.users_votes1.contains(auth.currentUser!!.uid)) {
            post.users_votes1.remove(auth.currentUser!!.uid)
            // Counts are read through toString() and then toInt(), so a stored Long or Int value
            // both parse to the same number.
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() - 1
            post.votes -= 1
            removeVote(1, post)
        } else {
            post.users_votes1.add(auth.currentUser!!.uid)
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() + 1
            post.votes += 1
            addVote(1, post)
        }

        // Options 2 to 5 are then cleared for this user, so a voter holds at most one option. For
        // example, moving from option 3 to option 1 adds one to poll_votes["0"], subtracts one
        // from poll_votes["2"] and leaves votes unchanged.
        if (post.users_votes2.contains(auth.currentUser!!.uid)) {
            post.users_votes2.remove(auth.currentUser!!.uid)
            post.poll_votes!!["1"] = post.poll_votes!!["1"].toString().toInt() - 1
            post.votes -= 1
            removeVote(2, post)
        }

        if (post.users_votes3.contains(auth.currentUser!!.uid)) {
            post.users_votes3.remove(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() - 1
            post.votes -= 1
            removeVote(3, post)
        }

        if (post.users_votes4.contains(auth.currentUser!!.uid)) {
            post.users_votes4.remove(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() - 1
            post.votes -= 1
            removeVote(4, post)
        }

        if (post.users_votes5.contains(auth.currentUser!!.uid)) {
            post.users_votes5.remove(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() - 1
            post.votes -= 1
            removeVote(5, post)
        }

        // Buscar todos os dados novamente
        reloadData(post)
    }

    /**
     * Handler for option 4. users_votesN and the vote calls number options from 1, while
     * poll_votes keys count from 0, so option 4 maps to key "3". Example: a user on option 2 taps
     * option 4; key "1" goes from 3 to 2 and votes from 10 to 9, then key "3" goes from 0 to 1 and
     * votes returns to 10, so switching keeps the total unchanged.
     */
    private fun onPollOption4Clicked(fragment: EditPostFragment, item: Post, view: View) {
        // Offline taps stop here with a long toast, before any state is touched.
        if (!Common.isInternetAvailable(fragment.requireActivity())) {
            Toast.makeText(
                fragment.requireActivity(),
                fragment.requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (fragment.auth.currentUser == null) {
            // With no signed-in user, only the login dialog is shown and the Post is left
            // unmodified.
            fragment.showDialogLogin()
        } else {
            // The publisher may not vote on their own post, so a short toast is shown and the
            // method returns before any count changes.
            if (item.publisher_id == fragment.auth.currentUser!!
                    .uid
            ) {
                Toast.makeText(
                    fragment.requireActivity(),
                    "لا يمكنك التصويت على مشاركتك",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Disabled before the counts change, so further taps on this option view are ignored.
            fragment.binding.linearLayoutOptionPoll4.isEnabled = false
            if (item.users_votes1.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes1.remove(fragment.auth.currentUser!!.uid)
                // Each count is parsed via toString().toInt(), so the stored value may be any
                // numeric type, but the key must already hold an integer.
                item.poll_votes!!["0"] = (item.poll_votes!!["0"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(1, item)
            }
            if (item.users_votes2.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes2.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["1"] = (item.poll_votes!!["1"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(2, item)
            }
            if (item.users_votes3.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes3.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["2"] = (item.poll_votes!!["2"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(3, item)
            }
            // This is the only branch that can add a vote. A second tap on option 4 removes the
            // existing vote and lowers votes by one, leaving the user with no vote at all.
            if (item.users_votes4.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes4.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["3"] = (item.poll_votes!!["3"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(4, item)
            } else {
                item.users_votes4.add(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["3"] = (item.poll_votes!!["3"].toString()
                    .toInt() + 1)
                item.votes++
                fragment.addVote(4, item)
            }
            // Option 5 is cleared after option 4 is set, so the user ends up with at most one
            // option, option 4.
            if (item.users_votes5.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes5.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["4"] = (item.poll_votes!!["4"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(5, item)
            }
            // Runs on every path past the ownership check, with the Post already mutated in place.
            fragment.reloadData(item)
        }
    }

    /**
     * Same flow as the option 4 handler, but option 5 is the toggle. Options 1 through 4 are only
     * cleared here, and key "4" is the one count that can rise.
     */
    private fun onPollOption5Clicked(fragment: EditPostFragment, item: Post, view: View) {
        if (!Common.isInternetAvailable(fragment.requireActivity())) {
            Toast.makeText(
                fragment.requireActivity(),
                fragment.requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (fragment.auth.currentUser == null) {
            fragment.showDialogLogin()
        } else {
            if (item.publisher_id == fragment.auth.currentUser!!
                    .uid
            ) {
                Toast.makeText(
                    fragment.requireActivity(),
                    "لا يمكنك التصويت على مشاركتك",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Here the option 5 view is disabled instead of the option 4 view.
            fragment.binding.linearLayoutOptionPoll5.isEnabled = false
            if (item.users_votes1.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes1.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["0"] = (item.poll_votes!!["0"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(1, item)
            }
            if (item.users_votes2.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes2.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["1"] = (item.poll_votes!!["1"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(2, item)
            }
            if (item.users_votes3.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes3.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["2"] = (item.poll_votes!!["2"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(3, item)
            }
            if (item.users_votes4.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes4.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["3"] = (item.poll_votes!!["3"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(4, item)
            }
            // Toggle for option 5: a user already voted here is removed, lowering key "4" and
            // votes by one. Otherwise the uid is added, and key "4" and votes each rise by one.
            if (item.users_votes5.contains(fragment.auth.currentUser!!.uid)) {
                item.users_votes5.remove(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["4"] = (item.poll_votes!!["4"].toString()
                    .toInt() - 1)
                item.votes--
                fragment.removeVote(5, item)
            } else {
                item.users_votes5.add(fragment.auth.currentUser!!.uid)
                item.poll_votes!!["4"] = (item.poll_votes!!["4"].toString()
                    .toInt() + 1)
                item.votes++
                fragment.addVote(5, item)
            }
            // Called with the Post after every clear and toggle has been applied.
            fragment.reloadData(item)
        }
    }

    private fun onLinkClicked(fragment: EditPostFragment, type: LinkType, content: String, selfContent: String) {
        if (type == LinkType.LINK_TYPE) {
            try {
                // This is a substring match, so the marker can appear anywhere in the URL.
                // Matching links are handed to ReceiveDynamicLinks instead of being opened
                // directly.
                if (content.contains("dynamiclinks.example")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
                    val links = ReceiveDynamicLinks()
                    links.receiveDynamicLinks(fragment.requireActivity(), intent, content)
                } else {
                    // Any other link goes to whichever app handles ACTION_VIEW. If no app can
                    // handle it, the exception is swallowed by the catch below.
                    fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content)))
                }
            } catch (e: Exception) {
                // links that cannot be opened are ignored
            }
        } else if (type == LinkType.MENTION_TYPE) {
            try {
                // This removes every "@" in the text, not only the leading one. For example,
                // "@user_1" becomes "user_1".
                val username = content.replace("@", "")
                val pattern = Pattern.compile("[a-zA-Z0-9_]+")
                val matcher = pattern.matcher(username)
                // matches() requires the whole string to fit the pattern. "user_1" passes, while
                // "ali.k" and an empty result from a lone "@" fail, and no lookup happens for
                // them.
                if (matcher.matches()) {
                    GetUserByUsername.getUsername(username, fragment.requireActivity())
                }
            } catch (e: Exception) {
                // mentions that cannot be resolved are ignored
            }
        }
    }

    private fun openComments(item: Post, fragment: EditPostFragment, view: View) {
        // The global switch is checked before the post's own comment_enabled flag. If either is
        // off, a toast is shown and nothing opens.
        if (!Common.COMMENTS_ENABLED) {
            Toast.makeText(fragment.context, "التعليقات مغلقة مؤقتاً", Toast.LENGTH_SHORT)
                .show()
            return
        }

        if (!item.comment_enabled) {
            Toast.makeText(fragment.context, "ميزة التعليقات غير مفعّلة", Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The comment thread id is built from the post id. For example, post_id "abc" gives
        // "post-abc".
        val idComments = "post-${item.post_id}"
        val intent = Intent(fragment.context, ActivityFragment::class.java).apply {
            putExtra("fragment", 17)
            putExtra("idComments", idComments)
            putExtra("idAnime", item.post_id)
            putExtra("type", "post")
            putExtra("info", "هذا التعليق على مشاركة")
            putExtra(Common.KEY_POST_PUBLISHER_ID, item.publisher_id)
            putExtra(Common.KEY_POST_PUBLISHER_TOKEN, item.user_token)
        }
        fragment.startActivity(intent)
    }

    private fun openPhoto0(item: Post, fragment: EditPostFragment, view: View) {
        // The openPhotoN methods differ only in this index. Each sets the starting photo before
        // the shared list is filled and the viewer is started.
        Common.currentPostPhotoPosition = 0

        // If photos_url is empty, the viewer gets a one-element list holding photo_url instead.
        if (item.photos_url.size > 0) {
            Common.currentPostPhotos = item.photos_url
        } else {
            Common.currentPostPhotos = arrayListOf(item.photo_url)
        }
        val intent = Intent(fragment.context, ActivityFragment::class.java)
        intent.putExtra(
            "fragment",
            37
        )
        fragment.startActivity(intent)
    }

    private fun openPhoto1(item: Post, fragment: EditPostFragment, view: View) {
        Common.currentPostPhotoPosition = 1

        if (item.photos_url.size > 0) {
            Common.currentPostPhotos = item.photos_url
        } else {
            Common.currentPostPhotos = arrayListOf(item.photo_url)
        }
        val intent = Intent(fragment.context, ActivityFragment::class.java)
        intent.putExtra(
            "fragment",
            37
        )
        fragment.startActivity(intent)
    }

    private fun openPhoto2(item: Post, fragment: EditPostFragment, view: View) {
        Common.currentPostPhotoPosition = 2

        if (item.photos_url.size > 0) {
            Common.currentPostPhotos = item.photos_url
        } else {
            Common.currentPostPhotos = arrayListOf(item.photo_url)
        }
        val intent = Intent(fragment.context, ActivityFragment::class.java)
        intent.putExtra(
            "fragment",
            37
        )
        fragment.startActivity(intent)
    }

    private fun openPhoto3(item: Post, fragment: EditPostFragment, view: View) {
        Common.currentPostPhotoPosition = 3

        if (item.photos_url.size > 0) {
            Common.currentPostPhotos = item.photos_url
        } else {
            Common.currentPostPhotos = arrayListOf(item.photo_url)
        }
        val intent = Intent(fragment.context, ActivityFragment::class.java)
        intent.putExtra(
            "fragment",
            37
        )
        fragment.startActivity(intent)
    }

    private fun onEditClicked(fragment: EditPostFragment, post: Post, view: View) {
        // The connectivity check runs first, so no comparison or dialog happens while offline.
        if (!Common.isInternetAvailable(fragment.requireActivity())) {
            Toast.makeText(
                fragment.requireActivity(),
                fragment.requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Only the publisher continues. For anyone else, or when no user is signed in, the method
        // ends without a message.
        if (fragment.auth.currentUser != null && fragment.auth.currentUser!!.uid == post.publisher_id) {
            // If the text and both checkboxes all equal the stored Post, a toast reports that
            // nothing changed and the method stops.
            if (post.post_content == fragment.binding.edMessageContent.text.toString() && post.spoiler == fragment.binding.checkboxSpoilerPost.isChecked && post.comment_enabled == fragment.binding.checkboxCommentEnabled.isChecked) {
                Toast.makeText(
                    fragment.context,
                    "لم تقم بتعديل المشاركة!",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Whitespace-only text such as "   " fails this test, so it is rejected with the
            // empty-content toast.
            if (fragment.binding.edMessageContent.text.toString().isNotEmpty() && !fragment.binding.edMessageContent.text.toString().isBlank()) {
                val dialogBuilder = AlertDialog.Builder(fragment.requireActivity(), R.style.MyDialogTheme)
                    .setTitle(R.string.title_confirm_edit_post)
                    .setMessage(R.string.message_confirm_edit_post)
                    .setPositiveButton(R.string.edit) { dialog, _ ->
                        if (post.post_content == fragment.binding.edMessageContent.text.toString() && post.spoiler == fragment.binding.checkboxSpoilerPost.isChecked && post.comment_enabled != fragment.binding.checkboxCommentEnabled.isChecked) {
                            fragment.showLoading()
                            fragment.updateCommentsEnabled(fragment.binding.checkboxCommentEnabled.isChecked, true)
                        } else {
                            fragment.showLoading()
                            fragment.updatePost(post)
                        }
                    }
                    .setNegativeButton(R.string.close) { dialog, _ ->
                        dialog.dismiss()
                    }
                val alertDialog = dialogBuilder.create()
                alertDialog.show()
            } else {
                Toast.makeText(
                    fragment.context,
                    "محتوى المشاركة فارغ!",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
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

    /**
     * Notifies the publisher of resultItems that their post was liked, both as a push message and
     * as a stored Firestore record; currentTimeStamp becomes the record's time field.
     */
    private fun sendAndSaveNotification(
        resultItems: Post,
        currentTimeStamp: FieldValue
    ) {
        // Common.name holding the literal text "null" counts as no name, so the title is built
        // without it.
        val nameNotification = if (Common.name == "null") {
            "أعجب بمشاركتك"
        } else {
            "أعجب ${Common.name} بمشاركتك"
        }
        // The push goes to the publisher's device token and carries the post text as its body.
        sendNotification(
            PushNotification(
                NotificationData(
                   nameNotification ,
                    resultItems.post_content,
                    true,
                    false
                ), resultItems.user_token
            )
        )

        // save notification in collection account
        val notificationReference = db.collection("users")
            .document(resultItems.publisher_id)// document user
            .collection("notifications") // collection notifications
            .document("liked-${resultItems.document_reference!!.id}") // document notifications

        // The record keeps both the post id and its reference, plus its own reference so a reader
        // can locate the document; an unknown name is stored as an empty string.
        val post = hashMapOf(
            "senderId" to auth.currentUser!!.uid,
            "typeNotification" to "post",
            "name" to if (Common.name == "null") "" else Common.name,
            "time" to currentTimeStamp,
            "idAnime" to "",
            "type" to "post",
            "id" to resultItems.document_reference!!.id,
            "documentReference" to resultItems.document_reference!!,
            "referenceNotification" to notificationReference
        )

        // set replaces the whole document, and the id is fixed per post, so a second like on post
        // abc overwrites users/<publisher>/notifications/liked-abc instead of adding a record.
        notificationReference.set(post)
    }

    /**
     * Runs the send in a new IO scope that is not tied to the fragment, so leaving the screen does
     * not cancel it; the returned Job is the only handle on it.
     */
    private fun sendNotification(notification: PushNotification): Job =
        CoroutineScope(Dispatchers.IO).launch {
            sendPushNotification(notification)
        }

    private fun showDialogReport(postId: String) {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val inflater = LayoutInflater.from(context)
        val viewLink: View = inflater.inflate(R.layout.layout_report, null)
        val textReport = viewLink.findViewById<TextView>(R.id.text_report)
        val btnSendReport = viewLink.findViewById<Button>(R.id.btn_send_report)
        val editTextReport = viewLink.findViewById<EditText>(R.id.ed_report)
        val progressReport = viewLink.findViewById<ProgressBar>(R.id.progress_report)
        dialog.setView(viewLink)
        textReport.text = "الإبلاغ عن هذه المشاركة"
        val createAndShow = dialog.create()
        createAndShow.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        createAndShow.show()

        btnSendReport.setOnClickListener {
            if (!Common.isInternetAvailable(requireActivity())) {
                Toast.makeText(requireActivity(), requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (editTextReport.text.toString().isEmpty() || editTextReport.text.toString().isBlank()) {
                Toast.makeText(requireActivity(), "الرجاء كتابة المشكلة", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button is swapped for the progress bar so the report cannot be sent twice while
            // the lookup runs.
            progressReport.visibility = View.VISIBLE
            btnSendReport.visibility = View.GONE

            // Looks for at most one earlier report by the current user; an empty result means this
            // is their first report on the post.
            db.collection(Common.POSTS_COLLECTION).document(postId).collection("reports")
                .whereEqualTo("uid", auth.currentUser!!.uid).limit(1).get()
                .addOnSuccessListener { document ->
                    if (document.isEmpty) {
                        val message = editTextReport.text.toString()
                        sendProblem(message, createAndShow, progressReport, btnSendReport, postId)
                    } else {
                        // A repeat report closes the dialog without writing anything.
                        createAndShow.dismiss()
                        Toast.makeText(requireActivity(),
                            "لقد قمت بإبلاغ عن هذه المشاركة من قبل!",
                            Toast.LENGTH_SHORT).show()
                    }

                }.addOnFailureListener {
                    // If the lookup itself fails, the report is still sent rather than blocking
                    // the user.
                    val message = editTextReport.text.toString()
                    sendProblem(message, createAndShow, progressReport, btnSendReport, postId)
                }
        }
    }

    /**
     * Writes one report document, then raises the post's reports counter; the dialog closes only
     * on success.
     */
    private fun sendProblem(
        message: String,
        dialog: AlertDialog,
        progressBar: ProgressBar,
        btnSend: Button,
        postId: String
    ) {
        try {
            progressBar.visibility =View.VISIBLE
            btnSend.visibility = View.GONE

            // reported_at uses the server clock, and uid lets showDialogReport detect a repeat
            // report later.
            val idReport = mapOf(
                "uid" to auth.currentUser!!.uid,
                "post_id" to postId,
                "reported_at" to FieldValue.serverTimestamp(),
                "message" to message
            )

            db.collection(Common.POSTS_COLLECTION).document(postId).collection("reports")
                .document() // يعني اي حد يبلغ ينشئ مستند باسم فريد
                .set(idReport)
                .addOnCompleteListener { task ->
                    btnSend.visibility = View.VISIBLE

                    // The button was already shown again above, so on either outcome the user can
                    // act once more.
                    if (task.isSuccessful) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(requireActivity(), "تم الارسال بنجاح",
                            Toast.LENGTH_SHORT).show()
                        // close Dialog
                        dialog.dismiss()
                        // The counter update is a separate write made only after the report is
                        // saved, e.g. a post at reports = 2 becomes 3.
                        db.collection(Common.POSTS_COLLECTION)
                            .document(postId) // اسم الوثيقة
                            .update("reports", FieldValue.increment(1L))
                    } else {
                        // On failure the dialog stays open with its message kept, so the user can
                        // retry.
                        progressBar.visibility = View.GONE
                        Log.d(TAG, "${task.exception?.message}")
                        Toast.makeText(requireActivity(), "خطأ في الارسال حاول مرة اخرى !",
                            Toast.LENGTH_SHORT).show()
                    }
                }
        } catch (e: Exception) {
            // failures are ignored
        }
    }

    /**
     * Opens a dialog that asks Firebase for a short link to the post and, once one is returned,
     * offers to copy it.
     */
    private fun createDynamicLink(item: Post) {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val bindingDynamicLink = LayoutDynamicLinkBinding.inflate(LayoutInflater.from(activity))
        dialog.setView(bindingDynamicLink.root)
        val createAndShow = dialog.create()
        val window = createAndShow.window
        val wl: WindowManager.LayoutParams? = window?.attributes
        // The custom animation style is applied through the window attributes before the dialog is
        // shown.
        wl?.windowAnimations = R.style.CustomDialogAnimation
        createAndShow.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        createAndShow.show()

        val mDomain = Common.WEB_SITE

        // The long link carries the web fallback address, the app package and a preview image
        // taken from the post author's picture.
        val shareLongLink =
            "https://links.example/?link=$mDomain?id=$postId" +
                    "+${5}" +
                    "&apn=${requireActivity().packageName}" +
                    "&afl=$mDomain&st=&sd=Animefire&si=${item.user_picture_url}"

        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(Uri.parse(shareLongLink))
            .buildShortDynamicLink()
            .addOnSuccessListener { result ->
                // Short link created
                val shortLink = result.shortLink
                val previewLink = result.previewLink
                Log.d("createDynamicLink", "$shortLink")
                Log.d("createDynamicLink2", "$previewLink")

                // On success the progress bar is hidden, and the link text and copy button are
                // made visible.
                bindingDynamicLink.tvCratingDynamicLink.text = "تم إنشاء رابط مختصر"
                bindingDynamicLink.tvDynamicLink.visibility = View.VISIBLE
                bindingDynamicLink.tvDynamicLink.text = "$shortLink"
                bindingDynamicLink.btnCopyLink.visibility = View.VISIBLE
                bindingDynamicLink.progressCratingDynamicLink.visibility = View.GONE

                // Copying places the short link on the clipboard as plain text and closes the
                // dialog; any exception is only logged.
                bindingDynamicLink.btnCopyLink.setOnClickListener {
                    try {
                        val clipboard =
                            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", "$shortLink")
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(requireActivity(), "تم نسخ الرابط",
                            Toast.LENGTH_SHORT).show()
                        createAndShow.dismiss()
                    } catch (e: Exception) {
                        Log.d("createDynamicLink", "${e.message}")
                    }
                }
            }.addOnFailureListener {
                // Error
                bindingDynamicLink.tvCratingDynamicLink.text = "حدث خطأ يرجى إعادة المحاولة"
                // On failure the dialog stays open with an error message, and the link and copy
                // button are hidden.
                bindingDynamicLink.progressCratingDynamicLink.visibility = View.INVISIBLE
                bindingDynamicLink.tvDynamicLink.visibility = View.GONE
                bindingDynamicLink.btnCopyLink.visibility = View.GONE
                Log.d("createDynamicLink", "error")
                Toast.makeText(requireActivity(), "حدث خطأ في إنشاء الرابط حاول مرة اخرى", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding reference so the destroyed view hierarchy is not kept alive by the
        // fragment.
        _binding = null
    }
}
