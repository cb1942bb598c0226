/*
 * Loads another user's public profile from the Firestore "users" collection by username and fills
 * this screen's header, role badges, images, biography and activity counters from the single
 * matching document. The username field is the query input, and the document's own values then
 * overwrite it and several other fields. Once the document is read, block state is settled against
 * the signed-in user. The five list counters are then stored, the pie-chart methods are called,
 * and a further detail load is started on the IO dispatcher. If no document matches, the progress
 * bar is hidden and the reload layout is shown; failures go to onUserInfoLookupFailed.
 */
package org.syrovik.ui.account

import android.os.Build
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.DocumentSnapshot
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

/**
 * Holds the profile's loaded values as mutable fields, so every refresh writes over the values
 * from the previous load instead of starting from a clean state.
 */
class ProfileFragment : Fragment() {

    private var uid: String? = null
    /**
     * Serves as the lookup key for getUserInfoByUsername and is then replaced by the stored
     * username. A missing field turns it into the literal text "null".
     */
    private var username: String? = null
    /**
     * Becomes true only when the document's disabled_account field reads as "true" in any letter
     * case. A missing field gives "null", which parses as false.
     */
    private var disabledAccount: Boolean = false
    private var supportActionBar: ActionBar? = null
    private var userToken: String? = null
    private var profilePicture: String? = null
    private var textBiography: String? = null
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private lateinit var profileUserBackground: ImageView
    private lateinit var profileImage: CircleImageView
    private lateinit var btnFollow: MaterialButton
    private lateinit var tvName: TextView
    private lateinit var creationAccountTimestamp: TextView
    private lateinit var biography: ExpandableTextView
    private var watchingNow: Int = 0
    private var name: String? = null
    /**
     * Is nullable and changed only through the safe call, so ban handling does nothing if this
     * menu item has not been set yet.
     */
    private var btnBlock: MenuItem? = null
    private var watchedDone: Int = 0
    private var thisUserToken: String? = null
    /**
     * Is set true once a document is found and false when the lookup comes back empty or without a
     * document. A failed request does not change it here.
     */
    private var isLoadedUserInfo: Boolean = false
    /**
     * Holds one of the five list counters (favorite, WLWI, watchingNow, watchedDone,
     * complete_it_later). Each is clamped to zero or more when the profile loads.
     */
    private var completeItLater: Int = 0
    private var favorite: Int = 0
    private lateinit var btnUserPosts: Button
    private var WLWI: Int = 0
    private lateinit var btnRemoveBlock: Button
    private lateinit var tvUsername: TextView
    private lateinit var countFollowers: TextView
    private lateinit var countFollowing: TextView
    private lateinit var countPosts: TextView
    private lateinit var tvAdmin: TextView
    private lateinit var crownImage: ImageView
    private var list: ArrayList<QuerySnapshot>? = null
    /**
     * Keeps its earlier value when the document has no show_list field, because it is only
     * assigned when the field is present.
     */
    private var showList: Boolean = false
    private lateinit var progressBar: FrameLayout
    private lateinit var countComments: TextView
    private lateinit var countRepliesComments: TextView
    private lateinit var countRating: TextView
    private lateinit var tvCountEpisodes: TextView
    private lateinit var layoutReloadProfile: LinearLayout

    /**
     * Runs a single Firestore query on the current username and applies the result to the views on
     * the success callback. Every view it touches must already be initialised, since most are
     * lateinit.
     */
    private fun getUserInfoByUsername() {
        // Puts the screen into a loading state and resets the block controls, so a reload does not
        // show leftover reload or unblock UI from an earlier attempt.
        layoutReloadProfile.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        btnRemoveBlock.visibility = View.GONE
        btnFollow.visibility = View.VISIBLE

        // Matches on the username field with limit(1), so if several documents share a username
        // only the first returned one is used.
        db.collection("users")
            .whereEqualTo("username", username)
            .limit(1)
            .get()
            .addOnSuccessListener { queryDocumentSnapshots ->
                if (!queryDocumentSnapshots.isEmpty) {

                    // Takes the first document. Emptiness was checked just above, so index 0
                    // exists here.
                    val documentSnapshot: DocumentSnapshot =
                        queryDocumentSnapshots.documents[0]
                    if (documentSnapshot.exists()) {
                        progressBar.visibility = View.GONE
                        // document exists
                        // get user info
                        disabledAccount =
                            documentSnapshot.get("disabled_account").toString()
                                .toBoolean()
                        // accountIsDisabled is called, but the rest of the profile is still filled
                        // in afterwards because the method does not return here.
                        if (disabledAccount) {
                            accountIsDisabled()
                        }

                        // Ban state is only checked for a signed-in viewer, since both checks
                        // compare the lists against the current user's uid.
                        if (getAuth().currentUser != null) {
                            btnBlock?.isVisible = true

                            // Makes the two ban outcomes exclusive. If this user banned the
                            // viewer, the check for whether the viewer banned this user is
                            // skipped.
                            var validate = false

                            // users this user has banned
                            val bannedThem =
                                documentSnapshot.get("banned_them")
                            // users who have banned this user
                            val bannedMe =
                                documentSnapshot.get("banned_me")

                            // check whether this user banned me, otherwise whether I banned this user
                            if (bannedThem != null) {
                                // banned_them holds the uids this user has banned. Finding the
                                // viewer's uid there means the viewer is blocked by this profile.
                                if ((bannedThem as ArrayList<String>).contains(getAuth().currentUser!!.uid)) {
                                    // this user banned me.
                                    validate = true
                                    // Receives the name read straight from the document, because
                                    // the name field is only assigned further down.
                                    thisUserIsBannedMe(documentSnapshot.get("name").toString())
                                }
                            }

                            if (bannedMe != null) {
                                if (!validate) {
                                    // banned_me holds the uids that have banned this user. Finding
                                    // the viewer's uid there means the viewer blocked this
                                    // profile, so the unblock flow applies.
                                    if ((bannedMe as ArrayList<String>).contains(getAuth().currentUser!!.uid)) {
                                        // I banned this user.
                                        iBannedThisUser()
                                        validate = true
                                    }
                                }
                            }
                        }
                        // Enables the posts button only after a document has been found. The ban
                        // outcome does not affect this.
                        btnUserPosts.isEnabled = true
                        isLoadedUserInfo = true
                        name = documentSnapshot.get("name").toString()
                        uid = documentSnapshot.get("uid").toString()
                        tvName.text = name
                        supportActionBar?.title = name
                        username = documentSnapshot.get("username").toString()
                        // Compares against the literal "null" because toString on a missing field
                        // yields that text. A real username "bob" shows as "@bob".
                        if (username != "null") {
                            tvUsername.text = "@$username"
                        } else {
                            tvUsername.visibility = View.GONE
                        }

                        // thisUserToken and userToken (below) are both filled from the same token
                        // field.
                        thisUserToken = documentSnapshot.get("token").toString()

                        // user image
                        profilePicture =
                            documentSnapshot.get("profile_picture").toString()
                        val profileCover =
                            documentSnapshot.get("profile_cover").toString()
                        val admin =
                            documentSnapshot.get("admin").toString()
                                .toBoolean()
                        val supervisor =
                            documentSnapshot.get("supervisor").toString()
                                .toBoolean()
                        // Admin is checked first and wins over supervisor. An admin gets the
                        // crown, the badge and a crown-coloured avatar border; a supervisor gets
                        // only a relabelled badge.
                        if (admin) {
                            tvAdmin.visibility = View.VISIBLE
                            crownImage.visibility = View.VISIBLE
                            // From API 23 the two-argument getColor with a null theme is used;
                            // older devices fall back to the single-argument call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                profileImage.borderColor =
                                    requireActivity().resources.getColor(R.color.color_crown, null)
                            } else {
                                profileImage.borderColor =
                                    requireActivity().resources.getColor(R.color.color_crown)
                            }
                        } else if (supervisor) {
                            crownImage.visibility = View.GONE
                            tvAdmin.text = "مشرف"
                            tvAdmin.visibility = View.VISIBLE
                        } else {
                            tvAdmin.visibility = View.GONE
                            crownImage.visibility = View.GONE
                        }

                        // user biography
                        textBiography =
                            documentSnapshot.get("biography").toString()

                        userToken =
                            documentSnapshot.get("token").toString()
                        val creationTimestamp =
                            documentSnapshot.get("creationTimestamp").toString()

                        // Reads creationTimestamp as epoch milliseconds and formats it as month
                        // and year in the device locale. For example, 1600000000000 shows the
                        // month and year of September 2020.
                        if (creationTimestamp != "null")
                            creationAccountTimestamp.text = "انضمّ في " + SimpleDateFormat(
                                "MMM yyyy",
                                Locale.getDefault()
                            ).format(
                                creationTimestamp.toLong()
                            )
                                .apply { creationAccountTimestamp.visibility = View.VISIBLE }
                        else
                            creationAccountTimestamp.visibility = View.GONE

                        val stringShowList =
                            documentSnapshot.get("show_list").toString()

                        // Only a present field updates showList. Any text other than "true" in any
                        // case gives false.
                        if (stringShowList != "null") {
                            showList = stringShowList.toBoolean()
                        }

                        // Picasso shows the user drawable while loading and on error. With no
                        // picture, the avatar is left as it was.
                        if (profilePicture != "null"
                            && profilePicture != ""
                        ) {
                            Picasso.get()
                                .load(profilePicture)
                                .error(R.drawable.user)
                                .placeholder(R.drawable.user)
                                .into(profileImage)
                        }

                        // cover image, falling back to the profile picture
                        if (profileCover != "null"
                            && profileCover != ""
                        ) {
                            // The cover is loaded with Glide and centre-cropped. Any exception,
                            // including requireActivity throwing when the fragment is detached, is
                            // caught and leaves the background unchanged.
                            try {

                                GlideApp.with(requireActivity())
                                    .load(profileCover)
                                    .centerCrop()
                                    .into(profileUserBackground)

                            } catch (e: Exception) {
                            }
                        } else {
                            // With no cover, the profile picture is reused as a cropped
                            // background. If neither exists, the background is not touched.
                            if (profilePicture != "null"
                                && profilePicture != ""
                            ) {
                                try {

                                    GlideApp.with(requireActivity())
                                        .load(profilePicture)
                                        .centerCrop()
                                        .into(profileUserBackground)

                                } catch (e: Exception) {
                                }
                            }
                        }

                        // biography or placeholder text

                        if (textBiography != "null" && textBiography != "") {
                            // After ruling out "null" and "", this also rejects whitespace-only
                            // text such as "   ", so only a biography with visible characters is
                            // shown.
                            if (textBiography?.isEmpty()!!
                                    .not() && !textBiography?.isBlank()!!
                            ) {

                                biography.setContent(textBiography!!)
                            } else {

                                biography.setContent("\"لا توجد نبذة تعريفية\"")
                            }
                        } else {
                            // The same fixed placeholder is used for a missing, empty or blank
                            // biography.
                            biography.setContent("\"لا توجد نبذة تعريفية\"")
                        }


                        // Fetch followers, following, and posts counts from the document
                        try {
                            // Reads the follower, following and post totals. One try wraps all
                            // three, so a value that fails to parse as a Long skips the rest and
                            // leaves those views as they were.
                            val followers = documentSnapshot.get("followers")
                            val following = documentSnapshot.get("following")
                            val posts = documentSnapshot.get("posts")

                            if (followers != null) {
                                // Formats with US grouping whatever the device locale, so 12345
                                // shows as "12,345".
                                countFollowers.text =
                                    NumberFormat.getNumberInstance(Locale.US)
                                        .format(followers.toString().toLong())
                            }
                            if (following != null) {
                                countFollowing.text =
                                    NumberFormat.getNumberInstance(Locale.US)
                                        .format(following.toString().toLong())
                            }
                            if (posts != null) {
                                countPosts.text =
                                    NumberFormat.getNumberInstance(Locale.US)
                                        .format(posts.toString().toLong())
                            }
                        } catch (e: Exception) {
                        }


// Fetch comments, replies and rating counts from the document
                        var cntComments =
                            documentSnapshot.get("comments").toString()
                        // Each count is read as text, so a missing field becomes "null" and is
                        // replaced with "0" below before parsing.
                        var cntReplies =
                            documentSnapshot.get("replies").toString()
                        var cntRating =
                            documentSnapshot.get("count_rating").toString()

// Replace null or empty strings with "0"
                        if (cntComments == "null" || cntComments == "") {
                            cntComments = "0"
                        }
                        if (cntReplies == "null" || cntReplies == "") {
                            cntReplies = "0"
                        }
                        if (cntRating == "null" || cntRating == "") {
                            cntRating = "0"
                        }

// Set the comments, replies and rating counts to their respective views
                        countComments.text =
                            NumberFormat.getNumberInstance(Locale.US)
                                .format(cntComments.toString().toLong())
                        // These three parses sit outside any try. A stored value that is not a
                        // whole number, such as "3.5", throws from this callback.
                        countRepliesComments.text =
                            NumberFormat.getNumberInstance(Locale.US)
                                .format(cntReplies.toString().toLong())
                        countRating.text =
                            NumberFormat.getNumberInstance(Locale.US)
                                .format(cntRating.toString().toLong())

                        // A missing or empty watched_episodes field becomes "0". The line is shown
                        // only for a positive total: "0" hides it, and "1500" shows "1,500".
                        val hisEpisodes =
                            documentSnapshot.get("watched_episodes")
                                .toString()
                        hisEpisodes.let {
                            if (it != "null" && it != "") {
                                it
                            } else {
                                "0"
                            }
                        }.let {
                            if (it.toLong() > 0) {
                                tvCountEpisodes.text = "عدد الحلقات التي تم مشاهدتها: " + NumberFormat.getNumberInstance(Locale.US).format(it.toLong())
                                tvCountEpisodes.visibility = View.VISIBLE
                            } else {
                                tvCountEpisodes.visibility = View.GONE
                            }
                        }


                        val strFavorite =
                            documentSnapshot.get("favorite").toString()

                        val strWLWI = documentSnapshot.get("WLWI").toString()

                        val strWatchingNow =
                            documentSnapshot.get("watchingNow").toString()

                        val strWatchedDone =
                            documentSnapshot.get("watchedDone").toString()

                        val strCompleteLater =
                            documentSnapshot.get("complete_it_later").toString()

                        // Stored values are parsed as Int, and negatives are clamped. For example
                        // "-3" gives 0, "7" gives 7, and a missing field ("null") gives 0.
                        if (strFavorite != "null") {
                            if (strFavorite.toInt() >= 0) {
                                favorite = strFavorite.toInt()
                            } else {
                                favorite = 0
                            }
                        } else {
                            favorite = 0
                        }

                        // WLWI follows the same rule: a missing or negative value becomes zero.
                        if (strWLWI != "null") {
                            if (strWLWI.toInt() >= 0) {
                                WLWI = strWLWI.toInt()
                            } else {
                                WLWI = 0
                            }
                        } else {
                            WLWI = 0
                        }

                        if (strWatchingNow != "null") {
                            if (strWatchingNow.toInt() >= 0) {
                                watchingNow = strWatchingNow.toInt()
                            } else {
                                watchingNow = 0
                            }
                        } else {
                            watchingNow = 0
                        }

                        if (strWatchedDone != "null") {
                            if (strWatchedDone.toInt() >= 0) {
                                watchedDone = strWatchedDone.toInt()
                            } else {
                                watchedDone = 0
                            }
                        } else {
                            watchedDone = 0
                        }

                        if (strCompleteLater != "null") {
                            if (strCompleteLater.toInt() >= 0) {
                                completeItLater = strCompleteLater.toInt()
                            } else {
                                completeItLater = 0
                            }
                        } else {
                            completeItLater = 0
                        }

                        // Called only after all five counters have been assigned from this
                        // document, so both chart calls see the values from this load.
                        setupPieChart()
                        loadingPieChart()

                        // Starts the detail load on the IO dispatcher in the fragment's
                        // lifecycleScope, so it is cancelled when the fragment is destroyed.
                        lifecycleScope.launch(Dispatchers.IO) {
                            loadUserInfoDetails(this@ProfileFragment)
                        }

                    } else {
                        // A query hit whose document does not exist is treated like an unknown
                        // username: loading stops and the reload layout is offered.
                        isLoadedUserInfo = false
                        // document not found
                        progressBar.visibility = View.GONE
                        layoutReloadProfile.visibility = View.VISIBLE
                    }
                } else {
                    // No document matched the username, so the profile is marked as not loaded and
                    // the reload option is shown.
                    isLoadedUserInfo = false
                    // query document snapshots is empty, invalid username !
                    progressBar.visibility = View.GONE
                    layoutReloadProfile.visibility = View.VISIBLE
                }
            }
            .addOnFailureListener { exception ->
                // failed to get user info
                onUserInfoLookupFailed(exception)
            }
    }

}
