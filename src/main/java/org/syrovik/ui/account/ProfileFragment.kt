/*
 * Backs a user profile screen by holding everything it shows and tracks as fields: load-progress
 * flags, follow and notification state, biography text, list counters, ban and disabled status,
 * and references to its views and menu items. A single FirebaseFirestore handle is kept for the
 * fragment's whole life. A permission launcher is registered while the fragment is being
 * constructed. onCreate turns on this fragment's options menu before the base setup runs.
 */
package org.syrovik.ui.account

import android.graphics.Typeface
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList

class ProfileFragment : Fragment() {
    val TAG = "profileFragment"
    lateinit var auth: FirebaseAuth
    private var supportActionBar: ActionBar? = null

    private var loadCounter = 0
    private var isLoadedUserInfo = false
    private var isLoadedUsersTokens = false
    private var isLoadedList = false
    private var uid = ""
    private var username = ""
    private var tokens: ArrayList<String>? = null
    /**
     * Starts as the literal text "null" rather than a Kotlin null, so a check for "no token yet"
     * has to compare against that string; thisUserToken is nullable but also starts as "null", so
     * it can hold either form.
     */
    private var userToken = "null"
    /**
     * Stays null until a list of query snapshots is assigned, so readers need a null check.
     */
    private var list: ArrayList<QuerySnapshot>? = null
    private var showList = false
    private var isFollowed = false
    private var isCheckedFollow = false
    private var textBiography = ""
    /**
     * getInstance is called once, when the fragment is constructed, and this one handle is kept
     * for as long as the fragment lives.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * These four counters all start at zero and are plain Ints, so a count is only as current as
     * the last assignment.
     */
    private var favorite = 0
    private var watchingNow = 0
    private var watchedDone = 0
    private var completeItLater = 0
    private var isBanned = false
    private var disabledAccount = false
    private var name = ""
    private var profilePicture = ""
    private var profilePicturePath = ""
    /**
     * Reading any lateinit view or menu field before it has been assigned throws
     * UninitializedPropertyAccessException, while the nullable ones such as progressFollowButton
     * and pieChart need a null check instead.
     */
    private lateinit var btnFollow: MaterialButton
    private lateinit var btnUserPosts: Button
    private lateinit var btnBlock: MenuItem
    private lateinit var notifications: MenuItem
    private lateinit var notificationsActive: MenuItem
    private lateinit var tvName: TextView
    private lateinit var tvUsername: TextView
    private var progressFollowButton: ProgressBar? = null
    private lateinit var tvAdmin: TextView
    lateinit var tvUserIsFollowingYou: TextView
    private lateinit var countFollowing: TextView
    private lateinit var countFollowers: TextView
    private lateinit var countPosts: TextView
    private lateinit var countRepliesComments: TextView
    private lateinit var countComments: TextView
    private lateinit var countRating: TextView
    private var pieChart: PieChart? = null
    private var tvAccountIsDisabled: TextView? = null
    private var biography: ExpandableTextView? = null
    private lateinit var toolbarAccountFragment: Toolbar
    private lateinit var nestedScrollViewProfileUser: NestedScrollView
    private var recyclerView: RecyclerView? = null
    private lateinit var textNoteProfile: TextView
    private lateinit var profileUserBackground: ImageView
    private lateinit var crownImage: ImageView
    private lateinit var progressBar: FrameLayout
    private var progressBarList: ProgressBar? = null
    private var isNotExistsDocNotificationsTokens = false
    private lateinit var profileImage: CircleImageView
    private var followersMessageFollow = ""
    private var thisUserToken: String? = "null"
    private var changingNotification = false
    private lateinit var btnRemoveBlock: Button
    private var face: Typeface? = null
    private lateinit var layoutReloadProfile: LinearLayout
    private lateinit var tvCountEpisodes: TextView
    private lateinit var titleReloadProfileUser: TextView
    private lateinit var messageReloadProfileUser: TextView
    private lateinit var creationAccountTimestamp: TextView
    /**
     * Registering in a property initializer runs during construction, which meets the AndroidX
     * rule that registerForActivityResult be called before the fragment is created; registering
     * later throws IllegalStateException.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Marks this fragment as contributing options-menu items, so the host calls its menu
        // callbacks.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }
}
