/*
 * Shows another user's profile by reading that user's document from the Firestore "users"
 * collection and filling the header, role badges, biography, counters and join date from it.
 * getUserInfo first resets the screen to a loading state, then does all the work inside the
 * asynchronous success or failure listener. Missing fields arrive as the text "null" because every
 * value is turned into a string through a template, so most checks compare against that literal.
 * Block checks, the pie chart calls and a background coroutine follow in a fixed order once the
 * fields are read, and a failed or empty read brings back the reload layout.
 */
package org.syrovik.ui.account

import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.syrovik.R
import org.syrovik.glide.GlideApp

class ProfileFragment : Fragment() {
    /**
     * One shared Firestore instance; every profile read in this class goes through it.
     */
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Nullable, so the title update after loading is skipped when no action bar has been assigned.
     */
    private var supportActionBar: ActionBar? = null
    private lateinit var layoutReloadProfile: LinearLayout
    private lateinit var btnUserPosts: Button
    private lateinit var profileImage: CircleImageView
    private lateinit var profileUserBackground: ImageView
    private lateinit var tvName: TextView
    /**
     * Display name cached from the last successful read; it is also written to the action bar
     * title.
     */
    private var name: String = ""
    private lateinit var tvUsername: TextView
    private var username: String = ""
    private lateinit var tvAdmin: TextView
    private lateinit var crownImage: ImageView
    private lateinit var tvCountEpisodes: TextView
    private lateinit var progressBar: FrameLayout
    private var textBiography: String = ""
    private lateinit var biography: ExpandableTextView
    private lateinit var countFollowers: TextView
    private lateinit var countFollowing: TextView
    private lateinit var countPosts: TextView
    private lateinit var countComments: TextView
    private lateinit var countRepliesComments: TextView
    private lateinit var countRating: TextView
    private lateinit var btnFollow: MaterialButton
    private lateinit var btnRemoveBlock: Button
    private lateinit var userToken: String // THE TOKEN FOR THIS USER WHICH WE WILL SEE HIS DATA
    private lateinit var thisUserToken: String
    private var profilePicture: String = ""
    private lateinit var profilePicturePath: String
    /**
     * The next five counters take their values from the user document and are filled before
     * setupPieChart and loadingPieChart run; a missing or negative stored value is kept as 0.
     */
    private var WLWI: Int = 0
    private var favorite: Int = 0
    private var watchingNow: Int = 0
    private var watchedDone: Int = 0
    private var completeItLater: Int = 0
    /**
     * Left null here; nothing in this class assigns it.
     */
    private var list: ArrayList<QuerySnapshot>? = null
    /**
     * Document id of the profile being viewed; it must be set before getUserInfo runs, since the
     * request is keyed on it.
     */
    private var uid: String = ""
    private lateinit var creationAccountTimestamp: TextView
    /**
     * True only after a document that exists has been read; an absent document or a failed request
     * resets it to false.
     */
    private var isLoadedUserInfo: Boolean = false
    val TAG = ""
    private var disabledAccount: Boolean = false
    /**
     * Keeps its previous value when the document has no "show_list" field, because it is only
     * assigned when that field is present.
     */
    private var showList: Boolean = false

    // FOLLOWERS COUNT PLUS ONE, FORMATTED
    private lateinit var followersMessageFollow: String

    /**
     * Looks up the platform dimension named status_bar_height at runtime and falls back to 64
     * pixels when the lookup returns 0.
     */
    private fun getStatusBarHeight(): Int {
        val identifier = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (identifier > 0) resources.getDimensionPixelSize(identifier) else 64
    }

    private fun getUserInfo() {
        // TO GET INFORMATION USER ( followers following posts watchedEpisodes )
        layoutReloadProfile.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        btnRemoveBlock.visibility = View.GONE
        btnFollow.visibility = View.VISIBLE
        db.collection("users").document(uid).get().addOnSuccessListener { queryDocument ->
            progressBar.visibility = View.GONE
            if (queryDocument.exists()) {

                // Only the exact text "true" (ignoring case) counts as disabled, so a missing
                // field reads as false.
                disabledAccount = "${queryDocument.get("disabled_account")}".toBoolean()

                if (disabledAccount) {
                    accountIsDisabled()
                }

                // Set when the first list matches, so the second list is skipped and at most one
                // block handler runs.
                var isHeBlockThisAccount = false

                // The block lists are only compared when someone is signed in, because the
                // comparison needs the signed-in uid.
                if (auth.currentUser != null) {
                    val listAccountBannedThisUser = queryDocument.get("banned_them")
                    val listAccountWhichBannedMe = queryDocument.get("banned_me")

                    if (listAccountBannedThisUser != null) {
                        // If this user's "banned_them" array holds the signed-in uid,
                        // thisUserIsBannedMe is called with the stored name.
                        if ((listAccountBannedThisUser as ArrayList<String>).contains(auth.currentUser!!.uid)) {
                            thisUserIsBannedMe("${queryDocument.get("name")}")
                            isHeBlockThisAccount = true
                        }
                    }


                    if (listAccountWhichBannedMe != null && !isHeBlockThisAccount) {
                        // Otherwise, if this user's "banned_me" array holds the signed-in uid,
                        // iBannedThisUser is called.
                        if ((listAccountWhichBannedMe as ArrayList<String>).contains(auth.currentUser!!.uid)) {
                            iBannedThisUser()
                        }
                    }
                }

                // Runs even after a block handler has been called, so the posts button ends up
                // enabled whenever the document exists.
                btnUserPosts.isEnabled = true
                isLoadedUserInfo = true

                name = "${queryDocument.get("name")}"
                tvName.text = name
                supportActionBar?.title = name

                username = "${queryDocument.get("username")}"
                // An absent username turns into the text "null", so the label is hidden instead of
                // showing "@null".
                if (username != "null") {
                    tvUsername.text = "@$username"
                } else {
                    tvUsername.visibility = View.GONE
                }


                // Reads the same "token" field as userToken further down, so both fields hold the
                // same value after a load.
                thisUserToken = "${queryDocument.get("token")}"

                profilePicture = "${queryDocument.get("profile_picture")}"
                profilePicturePath = "${queryDocument.get("image_path")}"

                // FOR GET PROFILE COVER
                val profileCover = "${queryDocument.get("profile_cover")}"


                // TO GET INFORMATION USER ( ADMIN , SUPERVISOR )
                val isAdmin = "${queryDocument.get("admin")}".toBoolean()
                val supervisor = "${queryDocument.get("supervisor")}".toBoolean()
                if (isAdmin) {
                    tvAdmin.visibility = View.VISIBLE
                    crownImage.visibility = View.VISIBLE
                    // The getColor overload that takes a theme exists from API 23 onward; older
                    // devices use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        profileImage.borderColor =
                            requireActivity().resources.getColor(R.color.color_crown, null)
                    } else {
                        @Suppress("DEPRECATION")
                        profileImage.borderColor =
                            requireActivity().resources.getColor(R.color.color_crown)
                    }
                } else if (supervisor) {
                    // A supervisor gets the text badge without the crown; the admin check comes
                    // first, so a user flagged as both is shown as admin.
                    crownImage.visibility = View.GONE
                    tvAdmin.text = "مشرف"
                    tvAdmin.visibility = View.VISIBLE
                } else {
                    tvAdmin.visibility = View.GONE
                    crownImage.visibility = View.GONE
                }


                textBiography = "${queryDocument.get("biography")}"

                userToken = "${queryDocument.get("token")}" // THE TOKEN FOR THIS USER WHICH WE WILL SEE HIS DATA

                // FOR GET CREATED ACCOUNT TIMESTAMP
                val timestamp = "${queryDocument.get("creationTimestamp")}"
                // The stored value is read as epoch milliseconds and shown as a short month name
                // plus a four-digit year in the device locale; it must hold a whole number.
                if (timestamp != "null") {
                    val simpleDateFormat = SimpleDateFormat("MMM yyyy", Locale.getDefault())
                    val dateString: String = simpleDateFormat.format(timestamp.toLong())
                    creationAccountTimestamp.text = "انضمّ في $dateString"
                    creationAccountTimestamp.visibility = View.VISIBLE
                } else {
                    creationAccountTimestamp.visibility = View.GONE
                }

                // FOR GET USER LIST
                val mShowList = "${queryDocument.get("show_list")}"
                if (mShowList != "null") {
                    showList = mShowList.toBoolean()
                }



                // Only a real URL is loaded; Picasso shows the default user drawable while loading
                // and if the load fails.
                if (profilePicture != "null" && profilePicture != "") {
                    Picasso.get().load(profilePicture).error(R.drawable.user)
                        .placeholder(R.drawable.user).into(profileImage)
                }

                // CHANGE PROFILE USER BACKGROUND
                if (profileCover != "null" && profileCover != "") {
                    // requireActivity throws once the fragment is detached, which can happen
                    // before this callback fires, so the error is swallowed and the background
                    // stays as it is.
                    try {
                        GlideApp.with(requireActivity()).load(profileCover).centerCrop()
                            .into(profileUserBackground)
                    } catch (e: Exception) {
                    }
                } else {
                    // With no cover set, the profile picture is cropped into the background
                    // instead; with neither set, the background is left untouched.
                    if (profilePicture != "null" && profilePicture != "") {
                        try {
                            GlideApp.with(requireActivity()).load(profilePicture).centerCrop()
                                .into(profileUserBackground)
                        } catch (e: Exception) {
                        }
                    }
                }

                // A missing, empty or whitespace-only biography shows the quoted placeholder text
                // instead.
                if (textBiography != "null" && textBiography != "" && !textBiography.isEmpty() && !textBiography.isBlank()) {
                    biography.setContent(textBiography)
                } else {
                    biography.setContent("\"لا توجد نبذة تعريفية\"")
                }



                // Any parse failure here skips the remaining counters in this block, so they keep
                // their earlier text.
                try {

                    val followers = queryDocument.get("followers")
                    val following = queryDocument.get("following")
                    val posts = queryDocument.get("posts")

                    if (followers != null) {
                        // Example: a stored value of 1234 is shown as "1,234", and
                        // followersMessageFollow becomes "1,235" for use when following.
                        countFollowers.text =
                            NumberFormat.getNumberInstance(Locale.US).format(followers.toString()
                                .toLong())
                        // AND THIS NUMBER USING IF USER WANT TO FOLLOW ACCOUNT
                        followersMessageFollow =
                            NumberFormat.getNumberInstance(Locale.US).format(followers.toString()
                                .toLong() + 1)
                    }
                    if (following != null) {
                        countFollowing.text =
                            NumberFormat.getNumberInstance(Locale.US).format(following.toString()
                                .toLong())
                    }
                    if (posts != null) {
                        countPosts.text = NumberFormat.getNumberInstance(Locale.US).format(posts.toString().toLong())
                    }

                } catch (_: Exception) {}
                // FOR GET COMMENTS
                var comments = "${queryDocument.get("comments")}"
                var replies = "${queryDocument.get("replies")}"
                var ratings = "${queryDocument.get("count_rating")}"
                // A missing or empty count becomes "0" so that toLong gets a number; any other
                // non-numeric text would throw, since this block has no try.
                if (comments == "null" || comments == "") {
                    comments = "0"
                }
                if (replies == "null" || replies == "") {
                    replies = "0"
                }
                if (ratings == "null" || ratings == "") {
                    ratings = "0"
                }
                countComments.text =
                    NumberFormat.getNumberInstance(Locale.US).format(comments.toLong())
                countRepliesComments.text =
                    NumberFormat.getNumberInstance(Locale.US).format(replies.toLong())
                countRating.text =
                    NumberFormat.getNumberInstance(Locale.US).format(ratings.toLong())

                // FOR GET COUNT EPISODES WHICH WATCHED
                var countWatchedEpisodes = "${queryDocument.get("watched_episodes")}"
                if (countWatchedEpisodes == "null" || countWatchedEpisodes == "") {
                    countWatchedEpisodes = "0"
                }
                // The label appears only for a positive count; for example 1500 is shown as 1,500
                // inside the message.
                if (countWatchedEpisodes.toLong() > 0) {
                    tvCountEpisodes.text =
                        "عدد الحلقات التي تم مشاهدتها: ${NumberFormat.getNumberInstance(Locale.US).format(
                            countWatchedEpisodes.toLong())}"
                    tvCountEpisodes.visibility = View.VISIBLE
                } else {
                    tvCountEpisodes.visibility = View.GONE
                }


                // FOR PIE CHART
                val countFavorite = "${queryDocument.get("favorite")}"
                val countWLWI = "${queryDocument.get("WLWI")}"
                val countWatchingNow = "${queryDocument.get("watchingNow")}"
                val countWatchedDone = "${queryDocument.get("watchedDone")}"
                val countCompleteItLater = "${queryDocument.get("complete_it_later")}"


                // The value must be an integer string; for example "-3" fails the check and is
                // stored as 0, and "null" short-circuits before toInt is called.
                if (countFavorite != "null" && countFavorite.toInt() >= 0) {
                    favorite = countFavorite.toInt()
                } else {
                    favorite = 0
                }
                if (countWLWI != "null" && countWLWI.toInt() >= 0) {
                    WLWI = countWLWI.toInt()
                } else {
                    WLWI = 0
                }
                if (countWatchingNow != "null" && countWatchingNow.toInt() >= 0) {
                    watchingNow = countWatchingNow.toInt()
                } else {
                    watchingNow = 0
                }
                if (countWatchedDone != "null" && countWatchedDone.toInt() >= 0) {
                    watchedDone = countWatchedDone.toInt()
                } else {
                    watchedDone = 0
                }
                if (countCompleteItLater != "null" && countCompleteItLater.toInt() >= 0) {
                    completeItLater = countCompleteItLater.toInt()
                } else {
                    completeItLater = 0
                }


                // Both chart calls come after all five counters are assigned, so they read this
                // document's values.
                setupPieChart()
                loadingPieChart()


                // LOADING IN BACKGROUND THREAD
                lifecycleScope.launch (Dispatchers.IO) {
                    loadUserInfoInBackground(this@ProfileFragment)
                }


            } else {
                // A document that does not exist is treated like a failure: the reload layout
                // appears so the user can try again.
                isLoadedUserInfo = false
                layoutReloadProfile.visibility = View.VISIBLE
            }

        }.addOnFailureListener {
            isLoadedUserInfo = false
            Log.d(TAG, "${it.message}")
            progressBar.visibility = View.GONE
            layoutReloadProfile.visibility = View.VISIBLE
            // The toast needs an attached activity; if the fragment has already been detached, the
            // exception is ignored.
            try {
                Toast.makeText(requireActivity(),
                    "فشل في تحميل معلومات المستخدم يرجى المحاولة لاحقا\u064e",
                    Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
            }
        }
    }


}
