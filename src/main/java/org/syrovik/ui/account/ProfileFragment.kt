/*
 * Backs a user profile screen by holding everything it shows and tracks as fields: load-progress
 * flags, follow and notification state, biography text, list counters, ban and disabled status,
 * and references to its views and menu items. A single FirebaseFirestore handle is kept for the
 * fragment's whole life. A permission launcher is registered while the fragment is being
 * constructed. onCreate turns on this fragment's options menu before the base setup runs.
 *
 * Shows a user's profile screen. onCreateView inflates the layout, reads the uid and username
 * arguments, lets the window draw behind a transparent status bar, and stores every view in a
 * field. It then sets the toolbar as the action bar and builds a two-tab switch between the
 * statistics chart and the user's list. After that it starts the profile lookup by username or by
 * uid. The list tab relies on the shared flags showList and isLoadedList, and click handlers and
 * checkFollow are attached only after every lateinit view has been assigned.
 *
 * Handles the profile screen's taps and scrolling and keeps the follow button in step with
 * Firestore. A follow tap first asks checkFollow to read this user's document under
 * following/{currentUid}/myFollowing/{uid}, which sets isCheckedFollow and isFollowed. Later taps
 * either write that document in addFollow or delete it in removeFollow after a confirmation
 * dialog. Each write swaps the button for a spinner through showAndHideProgress, and
 * changeButtonFollow redraws the button once the result is known.
 *
 * Shows another user's profile by reading that user's document from the Firestore "users"
 * collection and filling the header, role badges, biography, counters and join date from it.
 * getUserInfo first resets the screen to a loading state, then does all the work inside the
 * asynchronous success or failure listener. Missing fields arrive as the text "null" because every
 * value is turned into a string through a template, so most checks compare against that literal.
 * Block checks, the pie chart calls and a background coroutine follow in a fixed order once the
 * fields are read, and a failed or empty read brings back the reload layout.
 *
 * Loads another user's public profile from the Firestore "users" collection by username and fills
 * this screen's header, role badges, images, biography and activity counters from the single
 * matching document. The username field is the query input, and the document's own values then
 * overwrite it and several other fields. Once the document is read, block state is settled against
 * the signed-in user. The five list counters are then stored, the pie-chart methods are called,
 * and a further detail load is started on the IO dispatcher. If no document matches, the progress
 * bar is hidden and the reload layout is shown; failures go to onUserInfoLoadFailed.
 *
 * Builds a user profile screen from Firestore data. It marks the screen as loaded or failed,
 * checks whether the viewed user follows the signed-in user, and fetches seven list queries for
 * that user in parallel. Separate methods switch the screen into a blocked or disabled state by
 * toggling button and view visibility. Five counter fields feed a pie chart, which must be
 * configured by setupPieChart before loadingPieChart draws it. The lateinit views, face, list and
 * uid must all be assigned before any method that reads them runs.
 *
 * Shows a user profile screen's list data, builds a share link for the profile, and subscribes or
 * unsubscribes the current device to that profile's notifications, all through Firebase. The list
 * arrives through callback and is handed to GroupListUserAdapter. checkNotificationIsEnabled reads
 * the profile's subscribeNotifications document and shows one of two menu items, notifications or
 * notificationsActive. activeNotifications then adds or removes Common.token in that document's
 * tokens array and swaps the same items. uid selects the profile document in every query, and the
 * boolean flags stop loads and writes from repeating or overlapping.
 *
 * Handles the menu actions on another user's profile screen: blocking and unblocking that user,
 * reporting the account, sharing a profile link and turning notifications on or off, with
 * Firestore holding the results. The menu callbacks keep references to the block and notification
 * items, and the block and unblock flows later show or hide them. uid, name, thisUserToken and
 * isLoadedUserInfo describe the profile being viewed and are read here but not assigned, so they
 * must be filled in before the actions run. Every Firestore write is asynchronous, and the screen
 * only changes inside the success callbacks.
 *
 * Drives the notification-permission flow for a profile screen and opens the login screen from a
 * dialog. askNotificationPermission checks POST_NOTIFICATIONS and, if it is not granted, launches
 * a request through a launcher registered when the fragment is constructed. The answer arrives
 * later in onPermissionResult. On denial on API 33 and above, that method shows a dialog whose
 * positive button launches the same request again.
 */

package org.syrovik.ui.account

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.utils.ColorTemplate
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.syrovik.AdaptersUser.GroupListUserAdapter
import org.syrovik.LoginActivity
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.GetUserByUsername
import org.syrovik.Utils.ReceiveDynamicLinks
import org.syrovik.databinding.LayoutDynamicLinkBinding
import org.syrovik.glide.GlideApp
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * Holds the profile's loaded values as mutable fields, so every refresh writes over the values
 * from the previous load instead of starting from a clean state.
 * Every action uses the profile's uid as the target and auth.currentUser as the person acting.
 */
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
    private var list: ArrayList<QuerySnapshot> = ArrayList()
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
    /**
     * Is nullable and changed only through the safe call, so ban handling does nothing if this
     * menu item has not been set yet.
     */
    private var btnBlock: MenuItem? = null
    /**
     * notifications is shown when this device is not subscribed and notificationsActive when it
     * is; they are always toggled as an opposite pair, and the safe calls make toggles do nothing
     * before the menu exists.
     */
    private var notifications: MenuItem? = null
    private var notificationsActive: MenuItem? = null
    private lateinit var tvName: TextView
    private lateinit var tvUsername: TextView
    private lateinit var progressFollowButton: ProgressBar
    private lateinit var tvAdmin: TextView
    lateinit var tvUserIsFollowingYou: TextView
    private lateinit var countFollowing: TextView
    private lateinit var countFollowers: TextView
    private lateinit var countPosts: TextView
    private lateinit var countRepliesComments: TextView
    private lateinit var countComments: TextView
    private lateinit var countRating: TextView
    private lateinit var pieChart: PieChart
    private lateinit var tvAccountIsDisabled: TextView
    private lateinit var biography: ExpandableTextView
    private lateinit var toolbarAccountFragment: Toolbar
    private lateinit var nestedScrollViewProfileUser: NestedScrollView
    private lateinit var recyclerView: RecyclerView
    private lateinit var textNoteProfile: TextView
    private lateinit var profileUserBackground: ImageView
    private lateinit var crownImage: ImageView
    private lateinit var progressBar: FrameLayout
    private lateinit var progressBarList:ProgressBar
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
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment reaches the started state.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        onPermissionResult(isGranted)
    }
    /**
     * The next five counters take their values from the user document and are filled before
     * setupPieChart and loadingPieChart run; a missing or negative stored value is kept as 0.
     */
    private var WLWI: Int = 0
    /**
     * Receives the results of a combined task as List<Any?> and casts each one to QuerySnapshot;
     * the cast runs outside the try, so a non-snapshot element throws ClassCastException. Results
     * are appended without clearing list first.
     */
    private val callback = OnSuccessListener<List<Any?>> { snapshot ->
        Log.d(TAG, "loadList success")
        for (value in snapshot)
            list.add(value as QuerySnapshot)

        try {
            // Needs at least seven snapshots: fewer makes list[i] throw IndexOutOfBoundsException,
            // which is caught and logged and leaves the progress bar showing. If all seven are
            // empty, the empty-list note is shown; if even one has documents, the whole list goes
            // to the adapter.
            if (list[0].isEmpty && list[1].isEmpty && list[2].isEmpty && list[3].isEmpty && list[4].isEmpty && list[5].isEmpty && list[6].isEmpty) {
                progressBarList.visibility = View.GONE
                textNoteProfile.text = "القائمة فارغة"
                textNoteProfile.visibility = View.VISIBLE
            } else {
                textNoteProfile.visibility = View.GONE
                val animation =
                    AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_alpha)
                val groupListUserAdapter =
                    GroupListUserAdapter(requireActivity(), list, uid)
                recyclerView.adapter = groupListUserAdapter
                // The layout animation is set after the adapter and then scheduled, so items
                // animate in on their first layout.
                recyclerView.layoutAnimation = animation
                recyclerView.scheduleLayoutAnimation()
                groupListUserAdapter.notifyDataSetChanged()
                isLoadedList = true
                progressBarList.visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.d(TAG, "error: " + e.message)
        }

    }
    /**
     * Only logs the error, so the progress bar stays visible and isLoadedList stays false.
     */
    private val loadListFailureRef = OnFailureListener { e ->
        Log.d(
            TAG, "addOnFailureListener: " + e.message
        )

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Marks this fragment as contributing options-menu items, so the host calls its menu
        // callbacks.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters here: arguments and window setup come first, then all findViewById calls, then
     * toolbar and tab wiring, and only then the profile lookup and click listeners, which use the
     * lateinit fields.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        try {
            // Calling toString on a nullable String turns a missing value into "null". For
            // example, arguments holding only username "abc" give uid = "null" and username =
            // "abc", which later sends the lookup to getUserInfoByUsername.
            uid = arguments?.getString("uid").toString()
            username = arguments?.getString("username").toString()
            // API 30 and newer use setDecorFitsSystemWindows(false), and older versions use the
            // layout flags. Both let the content extend under the status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // الاندرويد 11 حتى الان
                requireActivity().window.setDecorFitsSystemWindows(false)
            } else {
                // لنسخ الاندرويد حتى الاندرويد 10
                @Suppress("DEPRECATION")
                requireActivity().window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            // With the status bar transparent and the content drawn beneath it, the toolbar needs
            // the top padding added further down.
            @Suppress("DEPRECATION")
            requireActivity().window.statusBarColor = Color.TRANSPARENT
            // تحميل خط arabic kufi
            face = Typeface.createFromAsset(activity?.assets, "fonts/arabic_kufi.ttf")
        } catch (_: Exception){}
        progressBar = view.findViewById(R.id.framLayout_progress_bar_profile)
        biography = view.findViewById(R.id.tv_biography_user_profile)
        tvName = view.findViewById(R.id.tv_name_user_profile)
        tvUsername = view.findViewById(R.id.tv_username_user_profile)
        countComments = view.findViewById(R.id.tv_count_comments_user)
        countRepliesComments = view.findViewById(R.id.tv_count_replies_comments_user)
        countRating = view.findViewById(R.id.tv_count_rating_user)
        countFollowers = view.findViewById(R.id.tvCountFollowers)
        countFollowing = view.findViewById(R.id.tvCountFollowing)
        countPosts = view.findViewById(R.id.tvCountPosts)
        profileImage = view.findViewById(R.id.profile_image_user)
        profileUserBackground = view.findViewById(R.id.profile_user_background)
        recyclerView = view.findViewById(R.id.recyclerViewListUserProfile)
        progressBarList = view.findViewById(R.id.progressBarListUserProfile)
        pieChart = view.findViewById(R.id.pieChartProfile)
        crownImage = view.findViewById(R.id.crownImage)
        textNoteProfile = view.findViewById(R.id.textNoteProfile)
        creationAccountTimestamp = view.findViewById(R.id.tvCreationAccountTimestampUserProfile)
        tvAdmin = view.findViewById(R.id.tvAdminProfile)
        val tabLayout: TabLayout = view.findViewById(R.id.tabLayout)
        toolbarAccountFragment = view.findViewById(R.id.toolbarProfileUserFragment)
        nestedScrollViewProfileUser = view.findViewById(R.id.nestedScrollViewProfileUser)
        val btnReloadProfileUser: Button = view.findViewById(R.id.btnReloadProfileUser)
        layoutReloadProfile = view.findViewById(R.id.layoutReloadProfileUser)
        titleReloadProfileUser = view.findViewById(R.id.titleReloadProfileUser)
        messageReloadProfileUser = view.findViewById(R.id.messageReloadProfileUser)
        btnFollow = view.findViewById(R.id.btnFollow)
        btnUserPosts = view.findViewById(R.id.btnUserPosts)
        progressFollowButton = view.findViewById(R.id.progressFollowButton)
        tvCountEpisodes = view.findViewById(R.id.tvCountEpisodes)
        tvAccountIsDisabled = view.findViewById(R.id.tvAccountIsDisabled)
        tvUserIsFollowingYou = view.findViewById(R.id.tvUserIsFollowingYou)
        btnRemoveBlock = view.findViewById(R.id.btnRemoveBlock)
        val linearFollowers: LinearLayout = view.findViewById(R.id.linearFollowers)
        val linearFollowing: LinearLayout = view.findViewById(R.id.linearFollowing)
        val linearPosts: LinearLayout = view.findViewById(R.id.linearPosts)
        val linearLayoutExpandableView: LinearLayout = view.findViewById(R.id.linearLayoutExpandableView)
        val tvShowExpandableView: TextView = view.findViewById(R.id.tvShowExpandableView)
        val expandableView: LinearLayout = view.findViewById(R.id.expandableView)
        // The expandable section can only be opened, never closed, because the handler hides the
        // very text that triggers it.
        tvShowExpandableView.setOnClickListener {
            ShowExpandableLayout(linearLayoutExpandableView, tvShowExpandableView, expandableView, it)
        }
        (activity as AppCompatActivity).also { it.setSupportActionBar(toolbarAccountFragment) }

        // Read only after setSupportActionBar, so this is the toolbar-backed action bar, or null
        // if the activity has none.
        supportActionBar = with((activity as AppCompatActivity)){
            supportActionBar
        }
        // Inside apply, this is the possibly null action bar. The title is cleared on both the
        // toolbar and the action bar so no text shows, and home-as-up turns on the back arrow.
        supportActionBar.apply {
            if (this != null) {
                toolbarAccountFragment.title = ""
                supportActionBar?.title = ""
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        }

        // Top padding equal to the status bar height keeps the toolbar's content below the status
        // bar that the window now overlaps.
        toolbarAccountFragment.setPadding(
            0,
            getStatusBarHeight(),
            0,
            0
        )

        // FirebaseAuth
        auth = FirebaseAuth.getInstance()

        val linearLayout = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(linearLayout)
        // Nested scrolling is off so the list scrolls together with the surrounding
        // NestedScrollView instead of on its own.
        recyclerView.isNestedScrollingEnabled = false
        list = ArrayList()

        // عند الضغط على الروابط في السيرة الداتية
        biography.setLinkClickListener { type, originalText, linkText ->
            onLinkClick(type, originalText, linkText)
        }

        // The listener compares tab.text with the second tab's label, so changing that label here
        // also means changing the string checked in onTabSelected.
        tabLayout.addTab(tabLayout.newTab().setText("الإحصائيات"))
        tabLayout.addTab(tabLayout.newTab().setText("قائمتي"))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.text == "قائمتي") {
                    if (showList) {
                        textNoteProfile.visibility = View.GONE
                        // Once the list has been loaded, switching back only toggles visibility.
                        // Otherwise the RecyclerView is shown first and loadList is called to fill
                        // it.
                        if (isLoadedList) {
                            recyclerView.visibility = View.VISIBLE
                            pieChart.visibility = View.GONE
                            tvCountEpisodes.visibility = View.GONE
                        } else {
                            pieChart.visibility = View.GONE
                            tvCountEpisodes.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                            loadList()
                        }
                    } else {
                        // When showList is false, the chart, episode count and list are all
                        // hidden, and a note in textNoteProfile replaces them.
                        pieChart.visibility = View.GONE
                        tvCountEpisodes.visibility = View.GONE
                        recyclerView.visibility = View.GONE

                        textNoteProfile.visibility = View.VISIBLE
                        textNoteProfile.text = "لا يسمح هذا العضو بعرض القائمة"
                    }
                } else {
                    // Any tab other than the list tab brings back the statistics chart and episode
                    // count and hides the list and the note.
                    textNoteProfile.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    pieChart.visibility = View.VISIBLE
                    tvCountEpisodes.visibility = View.VISIBLE
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            // Reselecting a tab does nothing, so tapping the active list tab again neither reloads
            // nor toggles anything.
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // The username lookup runs only when no uid was passed and a username was. Every other
        // case, including both missing, calls getUserInfo with whatever uid holds.
        if (uid == "null" && username != "null") {
            getUserInfoByUsername()
        } else {
            getUserInfo()
        }

        btnReloadProfileUser.setOnClickListener { v: View -> onRetryClick(v) }
        btnFollow.setOnClickListener { v: View -> onFollowClick(v) }
        btnRemoveBlock.setOnClickListener { v: View -> onRemoveBanClick(v) }
        btnUserPosts.setOnClickListener { v: View -> onUserListClick(v) }
        linearFollowing.setOnClickListener { v: View -> onFollowingClick(v) }
        linearFollowers.setOnClickListener { v: View -> onFollowersClick(v) }
        linearPosts.setOnClickListener { v: View -> onUserListMoreClick(v) }
        profileImage.setOnClickListener { v: View -> onProfilePictureClick(v) }

        // checkFollow runs last, after btnFollow, progressFollowButton and the other
        // follow-related views are assigned.
        checkFollow()
        return view
    }

    /**
     * Reveals the hidden section once, with an animation. It hides tvShowExpandableView, and
     * nothing here shows it again. The view parameter goes unused.
     */
    private fun ShowExpandableLayout(
        linearLayoutExpandableView: LinearLayout,
        tvShowExpandableView: TextView,
        expandableView: LinearLayout,
        view: View,
    ) {
        // A failure here is ignored, which can leave the trigger text visible and the section
        // still hidden.
        try {
            // AutoTransition --> تُعطي تأثيرات انيميشن عند حدوث الطي والفرد
            TransitionManager.beginDelayedTransition(linearLayoutExpandableView, AutoTransition())
            tvShowExpandableView.visibility = View.GONE // إخفاء زر العرض
            expandableView.visibility = View.VISIBLE // إظهار القسم القابل للتوسيع

        } catch (_: Exception) {
        }

    }

    // Opens links from the bio: app dynamic links are handled in-app, others in the browser;
    // @mentions open the mentioned user's profile.
    private fun onLinkClick(type: LinkType, content: String, selfContent: String?) {
        if (type == LinkType.LINK_TYPE) {
            try {
                // The match is a plain substring test on the whole URL, not a host comparison.
                if (content.contains("app-links.example")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
                    ReceiveDynamicLinks().receiveDynamicLinks(requireActivity(), intent, content)
                } else {
                    // Any failure here, such as no app able to open the URL, is swallowed by the
                    // catch below and the tap does nothing.
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content)))
                }
            } catch (e: Exception) {
            }
        }
        if (type == LinkType.MENTION_TYPE) {
            try {
                // Removes every "@", not only the leading one, before the whole remaining string
                // is tested.
                val mentionedUsername = content.replace("@", "")
                val pattern = Pattern.compile("[a-zA-Z0-9_]+")
                val matcher = pattern.matcher(mentionedUsername)
                // matches() needs the entire name to fit: "@anime_fan" gives "anime_fan" and opens
                // that profile, while "@user.name" fails on the dot and the tap is ignored.
                if (matcher.matches()) {
                    GetUserByUsername.getUsername(mentionedUsername, requireActivity())
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun onRetryClick(view: View) {
        // With no uid but a known username the profile is loaded by name; every other case,
        // including both being "null", reloads by uid.
        if (uid == "null" && username != "null") {
            getUserInfoByUsername()
        } else {
            getUserInfo()
        }
    }

    private fun onFollowClick(view: View) {
        if (!Common.isInternetAvailable(requireActivity())) {
            Toast.makeText(requireActivity(), resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        // A signed-out user, or a profile without a uid, falls through to the login dialog at the
        // end.
        if (auth.currentUser != null && uid != "null") {
            if (auth.currentUser!!.uid == uid) {
                Toast.makeText(requireActivity(), "لا يمكنك متابعة حسابك.", Toast.LENGTH_SHORT).show()
                return
            }
            // The follow state must be known before following or unfollowing.
            if (!isCheckedFollow) {
                // The tap only starts the read and returns, so the user must tap again once the
                // button has been redrawn.
                checkFollow()
                return
            }
            if (isFollowed) {
                confirmAlertRemoveFollow()
            } else {
                // Unfollowing is still allowed for a disabled account; only a new follow is
                // refused.
                if (disabledAccount) {
                    Toast.makeText(requireActivity(), "لا يمكنك متابعة هذا الحساب.", Toast.LENGTH_SHORT).show()
                    return
                }
                addFollow()
            }
            return
        }
        showDialogLogin()
    }

    private fun onRemoveBanClick(view: View) {
        if (auth.currentUser != null && uid != "null") {
            removeBannedFromThisAccount(uid)
            return
        }
        showDialogLogin()
    }

    private fun onUserListClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        // The same extras are sent by onUserListMoreClick, so both taps open the same screen.
        intent.putExtra("fragment", 34)
        intent.putExtra("uid", uid)
        intent.putExtra("name", name)
        startActivity(intent)
    }

    private fun onFollowingClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        // Shares the fragment value with onFollowersClick; the two differ only in the "type"
        // extra.
        intent.putExtra("fragment", 35)
        intent.putExtra("uid", uid)
        intent.putExtra("type", "following")
        startActivity(intent)
    }

    private fun onFollowersClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        intent.putExtra("fragment", 35)
        intent.putExtra("uid", uid)
        intent.putExtra("type", "followers")
        startActivity(intent)
    }

    private fun onUserListMoreClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        intent.putExtra("fragment", 34)
        intent.putExtra("uid", uid)
        intent.putExtra("name", name)
        startActivity(intent)
    }

    private fun onProfilePictureClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        intent.putExtra("fragment", 36)
        intent.putExtra("profilePicture", profilePicture)
        startActivity(intent)
    }

    override fun onStart() {
        super.onStart()

        // The toolbar fades from transparent to black over the first 256 pixels of scrolling.
        nestedScrollViewProfileUser.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            val scroll = if (scrollY < 256) scrollY.shl(24) or 0x000000 else -0x1000000
            toolbarAccountFragment.setBackgroundColor(scroll)
        })
    }

    private fun addFollow() {
        // Returns without a message or a spinner, so the button simply does nothing for a banned
        // state.
        if (this.isBanned) return

        showAndHideProgress(true)
        // A copy of the current user's cached profile from Common is stored inside the follow
        // document next to the followed user's details.
        val myInfo = mapOf(
            "name" to Common.name,
            "username" to Common.username,
            "profile_picture" to Common.pictureUrl,
            "image_path" to Common.image_path
        )
        // set() replaces the whole document, so following twice overwrites it rather than adding a
        // duplicate.
        db.collection("following").document(auth.currentUser!!.uid).collection("myFollowing")
            .document(uid)
            .set(mapOf("uid" to uid,"followed_at" to FieldValue.serverTimestamp(),
                "name" to name,"username" to username,
                "profile_picture" to profilePicture, "image_path" to profilePicturePath,"my_info" to myInfo))
            .addOnCompleteListener {
                // The spinner is hidden on both success and failure, before the result is checked.
                showAndHideProgress(false)
                if (it.isSuccessful) {
                    this.isFollowed = true
                    changeButtonFollow()
                    Toast.makeText(
                        requireActivity().applicationContext, "تم متابعة " + this.name,
                        Toast.LENGTH_SHORT
                    ).show()
                    // Common.lastFollow remembers the last followed uid, so unfollowing and
                    // following the same user again does not send a second notification.
                    if (Common.lastFollow != uid) {
                         pushNotification("تم متابعتك بواسطة " + Common.name
                        )
                        Common.lastFollow = uid
                    }
                } else {
                    Toast.makeText(
                        requireActivity().applicationContext, "حدث خطأ! يرجى المحاولة مرة أخرى",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    /**
     * There is no isBanned check here; only the confirmation dialog stands before the delete.
     */
    private fun removeFollow() {
        showAndHideProgress(true)
        db.collection("following").document(auth.currentUser!!.uid).collection("myFollowing")
            .document(uid)
            .delete()
            .addOnCompleteListener {
                showAndHideProgress(false)
                if (it.isSuccessful) {
                    this.isFollowed = false
                    changeButtonFollow()
                    Toast.makeText(
                        requireActivity().applicationContext, "تم إلغاء متابعة " + this.name,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    // The current device token is removed from the profile owner's notification
                    // list only after the delete succeeds. Nothing waits for or checks this
                    // update, and the toast and button already show the unfollow.
                    db.collection(Common.USERS_COLLECTION).document(uid)
                        .collection("subscribeNotifications")
                        .document("subscribeNotifications")
                        .update("tokens", FieldValue.arrayRemove(Common.token))

                } else {
                    Toast.makeText(
                        requireActivity().applicationContext, "حدث خطأ! يرجى المحاولة مرة أخرى",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

    }

    /**
     * Only the positive button reaches removeFollow; the negative one just closes the dialog.
     */
    private fun confirmAlertRemoveFollow() {
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
            .setTitle("تأكيد إلغاء المتابعة")
            .setMessage("هل انت متأكد من إلغاء متابعة " + this.name + " ؟")
            .setPositiveButton("إلغاء المتابعة") { _, _ ->
                removeFollow()
            }.
            setNegativeButton(
                "إلغاء"
            ) { dialog, _ ->
                dialog.dismiss()
            }.create()
        alertDialog.show()
    }

    private fun checkFollow() {
        // Repeats the network check from onFollowClick because this read can also be reached on
        // its own.
        if(!Common.isInternetAvailable(requireActivity()) ){
            Toast.makeText(requireActivity(), resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        if(auth.currentUser == null || uid == "null"){
            // The button is drawn as "follow" even though nothing is read and isCheckedFollow
            // stays false.
            btnFollow.backgroundTintList = ColorStateList.valueOf(Color.WHITE);
            btnFollow.strokeWidth = 0
            btnFollow.setTextColor(ColorStateList.valueOf(Color.BLACK));
            btnFollow.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_person_add)
            btnFollow.text = "متابعة"
        }else{
            db.collection("following").document(auth.currentUser!!.uid).collection("myFollowing")
                .document(uid)
                .get().addOnSuccessListener {
                    this.isCheckedFollow = true
                    if (it.exists()) {
                        this.isFollowed = true
                        changeButtonFollow()
                    } else {
                        this.isFollowed = false
                        // An unfollowed disabled account keeps its button as it is, so it is never
                        // drawn as followable.
                        if (!this.disabledAccount) {
                            changeButtonFollow()
                        }
                    }
                }
        }
    }

    private fun changeButtonFollow() {
        // Exceptions are swallowed, so a callback that arrives after the fragment has left its
        // activity, where requireActivity() throws, skips the redraw.
        try {
            if (isFollowed == true) {
                btnFollow.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT);
                btnFollow.setStrokeColor(ColorStateList.valueOf(Color.WHITE));
                // A 4-pixel white outline on a transparent fill marks the followed state; the
                // follow state removes the stroke and uses a white fill instead.
                btnFollow.setStrokeWidth(4)
                btnFollow.setTextColor(ColorStateList.valueOf(Color.WHITE));
                btnFollow.icon = null
                btnFollow.text = "إلغاء المتابعة"
            } else {
                btnFollow.backgroundTintList = ColorStateList.valueOf(Color.WHITE);
                btnFollow.strokeWidth = 0
                btnFollow.setTextColor(ColorStateList.valueOf(Color.BLACK));
                btnFollow.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_person_add)
                btnFollow.text = "متابعة"
            }
        } catch (e: Exception) {
        }
    }

    private fun showAndHideProgress(isVisibleProgress: Boolean) {
        if (isVisibleProgress) {
            // INVISIBLE keeps the button's space in the layout, so swapping it with the spinner
            // does not move nearby views.
            btnFollow.visibility = View.INVISIBLE
            progressFollowButton.visibility = View.VISIBLE
        } else {
            progressFollowButton.visibility = View.INVISIBLE
            btnFollow.visibility = View.VISIBLE
        }
    }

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
                    checkFollowingMeForUserInfo()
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
                        if (auth.currentUser != null) {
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
                                if ((bannedThem as ArrayList<String>).contains(auth.currentUser!!.uid)) {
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
                                    if ((bannedMe as ArrayList<String>).contains(auth.currentUser!!.uid)) {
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
                            checkFollowingMeForUsername()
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
                onUserInfoLoadFailed(exception)
            }
    }

    /**
     * Resets the loaded flag and swaps the spinner for the reload layout so the user can try
     * again. It also logs the message and shows a short toast.
     */
    private fun onUserInfoLoadFailed(e: Exception) {
        isLoadedUserInfo = false
        Log.d(TAG,e.message.toString())
        progressBar.visibility = View.GONE
        layoutReloadProfile.visibility = View.VISIBLE
        Toast.makeText(
            activity,
            "فشل في تحميل معلومات المستخدم يرجى المحاولة لاحقا\u064e",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Keeps the profile visible but replaces the follow button with the unblock button. The ?.
     * call skips btnBlock while it is still null.
     */
    private fun iBannedThisUser() {
        btnBlock?.isVisible = false
        isBanned = true
        btnFollow.visibility = View.GONE
        btnRemoveBlock.visibility = View.VISIBLE
    }

    /**
     * Hides the whole profile with INVISIBLE, which keeps its layout space, and shows a message in
     * its place. A name equal to the text "null" gets the generic message instead of one that
     * includes the name.
     */
    private fun thisUserIsBannedMe(name: String) {
        btnBlock?.isVisible = false
        isBanned = true
        nestedScrollViewProfileUser.visibility = View.INVISIBLE
        if (name == "null"){
            tvAccountIsDisabled.text = "\"هذا المستخدم قام بحظرك\""
        }else{
            tvAccountIsDisabled.text = "\"$name قام بحظرك\""
        }

        tvAccountIsDisabled.visibility = View.VISIBLE
    }

    /**
     * Unlike the two block states, this leaves isBanned untouched.
     */
    private fun accountIsDisabled() {
        btnBlock?.isVisible = false
        nestedScrollViewProfileUser.visibility = View.INVISIBLE
        tvAccountIsDisabled.text = "\"الحساب موقوف\""
        tvAccountIsDisabled.visibility = View.VISIBLE
    }

    /**
     * Must be called from a coroutine. It returns without doing anything when no one is signed in,
     * and errors are only logged, so a failure changes nothing on screen.
     */
    internal suspend fun isFollowingMe() {
        if (auth.currentUser == null) return
        try {
            val doc = db
                .collection(Common.FOLLOWING_COLLECTION)
                .document(uid)
                .collection(Common.MY_FOLLOWING_COLLECTION)
                .document(auth.currentUser!!.uid)
                .get().await()

            // The relation is true only if a document keyed by the signed-in user's id exists
            // under this profile's following collection.
            val isFollowingMe = doc.exists()

            // The result is delivered on the main dispatcher because the caller may be running on
            // a background one.
            withContext(Dispatchers.Main) {
                applyFollowingVisibility(isFollowingMe)
            }
        } catch (e: Exception) {
            Log.d(TAG,"Error in isFollowingMe(): ${e.message}")
        }
    }

    private fun setupPieChart() {
        pieChart.apply {
            // Enable the hole in the middle
            isDrawHoleEnabled = true
            // With percent values on, each slice shows its share of the total. For example,
            // favorite 3 and watchingNow 1 with the rest 0 draws 75% and 25%.
            setUsePercentValues(true)
            setEntryLabelTextSize(12f)
            setCenterTextSize(24f)
            setHoleColor(ContextCompat.getColor(context,R.color.backgroundCardView_2))
            description.isEnabled = false
            // Set up the legend
            legend.apply {
                verticalAlignment = Legend.LegendVerticalAlignment.CENTER
                horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
                orientation = Legend.LegendOrientation.VERTICAL
            }
            setCenterTextColor(Color.WHITE)
            legend.setDrawInside(false)
            // Slice labels are hidden, so the counts appear only in the legend text.
            setDrawEntryLabels(false)
            legend.isEnabled = true
            legend.textColor = Color.WHITE
            // Reads face, so face must be assigned before this runs.
            legend.typeface = face
        }
    }

    private fun loadingPieChart() {
        val dataEntries = ArrayList<PieEntry>()
        // Locale.US formats counts with Western digits and comma grouping, for example 1234 as
        // "1,234".
        dataEntries.add(PieEntry(favorite.toFloat(), "أنمياتي المفضلة ${NumberFormat.getNumberInstance(Locale.US).format(favorite)}"))
        dataEntries.add(PieEntry(watchingNow.toFloat(), "أشاهدها حالياً ${NumberFormat.getNumberInstance(Locale.US).format(watchingNow)}"))
        dataEntries.add(PieEntry(WLWI.toFloat(), "أرغب بمشاهدتها ${NumberFormat.getNumberInstance(Locale.US).format(WLWI)}"))
        dataEntries.add(PieEntry(watchedDone.toFloat(), "تم مشاهدتها ${NumberFormat.getNumberInstance(Locale.US).format(watchedDone)}"))
        dataEntries.add(PieEntry(completeItLater.toFloat(), "اكملها لاحقاً ${NumberFormat.getNumberInstance(Locale.US).format(completeItLater)}"))

        val colors = ArrayList<Int>()
        // The entries take colors in order from the combined list, so the five slices use the
        // first five colors.
        for (color in ColorTemplate.MATERIAL_COLORS) {
            colors.add(color)
        }
        for (color in ColorTemplate.VORDIPLOM_COLORS) {
            colors.add(color)
        }

        val dataSet = PieDataSet(dataEntries, "")
        dataSet.colors = colors

        val pieData = PieData(dataSet).apply {
            setDrawValues(true)
            setValueFormatter(PercentFormatter(pieChart))
            setValueTextSize(12f)
            setValueTextColor(Color.WHITE)
            setValueTypeface(face)
        }

        pieChart.data = pieData
        pieChart.invalidate()
        // Animates the slices growing over 2000 ms.
        pieChart.animateY(2000, Easing.EaseInOutQuad)
    }

    private fun loadList() {
        progressBarList.visibility = View.VISIBLE
        list.clear()

        // Each query returns the ten newest documents by time.
        val favoriteTV = db
            .collection("MyList")
            .document(uid)
            .collection("favoriteTV")
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val favoriteMovies = db
            .collection("MyList")
            .document(uid)
            .collection("favoriteMovies")
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        // These local names hide the Int counter fields of the same name, so inside this method
        // they refer to tasks.
        val watchingNow = db
            .collection("MyList")
            .document(uid)
            .collection("myList")
            .whereEqualTo("watching_now",true)
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val wouldLikeWatchIt = db
            .collection("MyList")
            .document(uid)
            .collection("myList")
            .whereEqualTo("would_like_watch_it",true)
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val watchedDone = db
            .collection("MyList")
            .document(uid)
            .collection("myList")
            .whereEqualTo("watched_done",true)
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val completeItLater = db
            .collection("MyList")
            .document(uid)
            .collection("myList")
            .whereEqualTo("complete_it_later",true)
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        val favoriteCharacters = db
            .collection("MyList")
            .document(uid)
            .collection("favoriteCharacters")
            .orderBy("time",Query.Direction.DESCENDING)
            .limit(10)
            .get()

        // whenAllSuccess returns results in the order the tasks are listed here. If any one query
        // fails, the failure listener runs instead and no partial results are delivered.
        Tasks.whenAllSuccess<QuerySnapshot>(favoriteTV,
            favoriteMovies,
            watchingNow,
            wouldLikeWatchIt,
            watchedDone,
            completeItLater,
            favoriteCharacters).addOnSuccessListener {
                callback.onSuccess(it)
        }.addOnFailureListener {
                loadListFailureRef.onFailure(it)
        }
    }

    /**
     * Builds a notification whose body shows followersMessageFollow, addressed to userToken. It
     * stops only when userToken is the literal string "null".
     */
    private fun pushNotification(title: String) {
        if (userToken == "null")
            return

        val notification = PushNotification(
            NotificationData(
                title,
                "عدد متابعينك: $followersMessageFollow",
                false, true
            ),
            userToken
        )
         sendNotification(notification)
    }

    /**
     * Launches in a new IO scope that is not tied to the fragment lifecycle, so the request keeps
     * running after the fragment is gone; returns the Job.
     */
    private fun sendNotification(notification: PushNotification) =
        CoroutineScope(Dispatchers.IO).launch {
           sendPushNotification(notification)
        }

    /**
     * Shows the dialog first so its progress view is visible during the network call. The dialog
     * is then filled in by the shortening result: on success it shows the link and a copy button,
     * on failure an error text plus a toast.
     */
    private fun createDynamicLinkUserProfile() {
        val builder = AlertDialog.Builder(requireActivity())
        val binding = LayoutDynamicLinkBinding.inflate(LayoutInflater.from(activity))
        builder.setView(binding.root)
        val dialog = builder.create()
        dialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

        // The long link carries uid, the app package name and profilePicture as query values,
        // concatenated as-is.
        val link =
            "https://share-links.example/?link=" + Common.WEB_SITE + "?id=" + uid + "+4&apn=" + requireActivity().packageName + "&afl=" + Common.WEB_SITE + "&st=&sd=Animefire&si=" + profilePicture
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(Uri.parse(link))
            .buildShortDynamicLink().addOnSuccessListener {

                val shortLink = it.shortLink
                // previewLink is only logged.
                val flowChartLink = it.previewLink
                Log.d("createDynamicLink", shortLink.toString())
                Log.d("createDynamicLink2", flowChartLink.toString())
                binding.let {
                    it.tvCratingDynamicLink.text = "تم إنشاء رابط مختصر"
                    it.tvDynamicLink.visibility = View.VISIBLE
                    it.tvDynamicLink.text = shortLink.toString()
                    it.btnCopyLink.visibility = View.VISIBLE
                    it.progressCratingDynamicLink.visibility = View.GONE
                    // Copies the short link, confirms with a toast and closes the dialog.
                    // Exceptions are logged, for example the IllegalStateException from
                    // requireActivity when the fragment is detached.
                    it.btnCopyLink.setOnClickListener {
                        try {
                            val clipboardManager =
                                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clipData = ClipData.newPlainText("text", shortLink.toString())
                            clipboardManager.setPrimaryClip(clipData)
                            Toast.makeText(requireActivity(), "تم نسخ الرابط", Toast.LENGTH_SHORT)
                                .show()
                            dialog.dismiss()
                        } catch (e: Exception) {
                            Log.d("createDynamicLink", e.message.toString())
                        }
                    }
                }

            }.addOnFailureListener {
                // On failure the dialog stays open and shows the error text, and the progress view
                // is hidden.
                binding.let {
                    it.tvCratingDynamicLink.text = "حدث خطأ يرجى إعادة المحاولة"
                    it.progressCratingDynamicLink.visibility = View.INVISIBLE
                    it.tvDynamicLink.visibility = View.GONE
                    it.btnCopyLink.visibility = View.GONE
                    Log.d("createDynamicLink", "error")
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "حدث خطأ في إنشاء الرابط حاول مرة اخرى",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    /**
     * Skips the user's own profile and signed-out users. After the first successful read, later
     * calls return at once; activeNotifications then keeps the menu in step by itself.
     */
    private fun checkNotificationIsEnabled() {
        if (auth.currentUser != null && auth.currentUser!!.uid == uid)
            return
        if (auth.currentUser == null)
            return
        if (isLoadedUsersTokens) return
        db.collection(Common.USERS_COLLECTION).document(uid).collection("subscribeNotifications")
            .document("subscribeNotifications").get()
            .addOnSuccessListener { tokensDoc ->
                if (!tokensDoc.exists())
                    isNotExistsDocNotificationsTokens = true

                // Set on any successful read, even when the document is missing, so the query is
                // not repeated.
                isLoadedUsersTokens = true
                val listTokens = tokensDoc.get("tokens")
                // No tokens field, or no document at all, means this device is not subscribed, so
                // the plain notifications item is shown.
                if (listTokens == null) {
                    notificationsActive?.isVisible = false
                    notifications?.isVisible = true
                    return@addOnSuccessListener
                }
                // Unchecked cast of the Firestore array value.
                tokens = listTokens as ArrayList<String>
                // When Common.token is the string "null", the menu is left as it was.
                if (Common.token == "null")
                    return@addOnSuccessListener
                // Example: tokens ["a","b"] and Common.token "b" shows notificationsActive; with
                // Common.token "c" it shows notifications.
                if (tokens!!.contains(Common.token)) {
                    notifications?.isVisible = false
                    notificationsActive?.isVisible = true
                } else {
                    notificationsActive?.isVisible = false
                    notifications?.isVisible = true
                }
            }
    }

    /**
     * Checks run in this order: a write already in flight, no internet, the permission request on
     * Android 13 and above, and the follow requirement. Only after all of them pass is the token
     * written.
     */
    private fun activeNotifications(active: Boolean) {
        if (changingNotification) return
        if (!Common.isInternetAvailable(requireActivity())) {
            Toast.makeText(
                requireActivity(),
                requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
            return
        }



        // Runs before the follow check, so it is called even when the dialog below then stops the
        // change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            askNotificationPermission()


        if (!isFollowed) {
            val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
                .setTitle("تفعيل الإشعارات")
                .setMessage("لتلقّي إشعارات عند نشر مشاركة بواسطة \"$name\"  يجب عليك متابعة الحساب اولًا , ثم قم بتفعيل الإشعارات")
                .setPositiveButton("فهمت") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
            dialog.show()
            return
        }
        // Set just before the write and cleared first in each completion listener, so a failed
        // write does not block later taps.
        changingNotification = true
        if (active) {
            // arrayUnion adds the token only if it is absent, so activating twice does not store a
            // duplicate; update fails when the document does not exist.
            db.collection(Common.USERS_COLLECTION).document(uid).collection("subscribeNotifications")
                .document("subscribeNotifications").update("tokens",
                    FieldValue.arrayUnion(Common.token)).addOnCompleteListener { updateTask ->
                    changingNotification = false
                    if (updateTask.isSuccessful) {
                        Toast.makeText(
                            requireActivity().applicationContext,
                            "تم تفعيل الإشعارات لـ $name",
                            Toast.LENGTH_SHORT
                        ).show()
                        notifications?.isVisible = false
                        notificationsActive?.isVisible = true

                    } else {
                        Log.d(TAG, updateTask.exception?.message.toString())
                        // Fallback for a missing document: create it with a one-token list through
                        // set. The menu flips without waiting for the set result. If
                        // checkNotificationIsEnabled never saw the missing document, the flag is
                        // false and the error toast is shown instead.
                        if (isNotExistsDocNotificationsTokens) {
                            val tokensList = arrayListOf<String?>()
                            tokensList.add(Common.token)
                            db.collection(Common.USERS_COLLECTION).document(uid)
                                .collection("subscribeNotifications")
                                .document("subscribeNotifications").set(
                                    mapOf(
                                        "tokens" to tokensList
                                    )
                                )
                            notifications?.isVisible = false
                            notificationsActive?.isVisible = true
                        } else {
                            Toast.makeText(
                                requireActivity().applicationContext,
                                "حدث خطأ يرجى إعادة المحاولة",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    }
                }
        } else {
            // arrayRemove removes every copy of the token and does nothing if it is absent; on
            // failure only a toast is shown and the menu is left unchanged.
            db.collection(Common.USERS_COLLECTION).document(uid).collection("subscribeNotifications")
                .document("subscribeNotifications").update("tokens",
                    FieldValue.arrayRemove(Common.token)).addOnCompleteListener { updateTask ->
                    changingNotification = false
                    if (updateTask.isSuccessful) {
                        Toast.makeText(
                            requireActivity().applicationContext,
                            "تم تعطيل الإشعارات لـ $name",
                            Toast.LENGTH_SHORT
                        ).show()
                        notificationsActive?.isVisible = false
                        notifications?.isVisible = true
                    } else {
                        Toast.makeText(
                            requireActivity().applicationContext,
                            "حدث خطأ يرجى إعادة المحاولة",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        Log.d(TAG, "onPrepareOptionsMenu")
        // Kept so the block and unblock callbacks can hide or show this item after their writes
        // complete.
        btnBlock = menu.findItem(R.id.banned_account)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile_menu, menu)
        // Hides blocking for signed-out users when btnBlock already points to an item.
        if (auth.currentUser == null){
            btnBlock?.isVisible = false
        }
        notifications = menu.findItem(R.id.user_notifications)
        notificationsActive = menu.findItem(R.id.user_notifications_active)
        // Called after both notification items are found, so the check can choose which one to
        // show.
        checkNotificationIsEnabled()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Every branch ends by calling super, except the early returns of true, which consume the tap
     * without doing anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){

            R.id.banned_account -> {
                if (auth.currentUser != null){
                    // A user cannot block their own profile.
                    if (auth.currentUser!!.uid != uid){
                        bannedThisAccount(uid)
                    }

                }
            }

            R.id.create_dynamic_link_user_profile -> {
                if (!isLoadedUserInfo){
                    return true
                }
                createDynamicLinkUserProfile()
            }

            R.id.report_account -> {
                if (!isLoadedUserInfo){
                    return true
                }
                // A signed-out user gets the login prompt instead of the confirmation dialog.
                if ( FirebaseAuth.getInstance().currentUser == null){
                    showDialogLogin()
                }else{
                    val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
                        .setTitle("تأكيد الإبلاغ")
                        .setMessage("تأكيد الإبلاغ عن هذا الحساب ؟")
                        .setPositiveButton("إبلاغ") { _, _ ->
                            reportAccount()
                        }
                        .setNegativeButton("لا") {dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                    dialog.show()
                }
            }
            // The plain item turns notifications on and the active item turns them off.
            R.id.user_notifications -> {
                activeNotifications(true)
            }
            R.id.user_notifications_active -> {
                activeNotifications(false)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // The block is stored on both users, then the mutual follows are removed.
    private fun bannedThisAccount(uid: String){
        // Checks connectivity first so no write starts while offline.
        if(!Common.isInternetAvailable(requireActivity())){
            Toast.makeText(
                requireActivity(),
                resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // arrayUnion adds uid only if it is missing, so blocking the same user twice leaves one
        // entry. The other user's banned_me is written only after this update succeeds, which
        // means a failure here changes nothing on either side.
        db.collection(Common.USERS_COLLECTION).document(auth.currentUser!!.uid).update("banned_them", FieldValue.arrayUnion(uid)).addOnCompleteListener { task: Task<Void> ->
            if (task.isSuccessful){
                db.collection(Common.USERS_COLLECTION).document(uid).update("banned_me", FieldValue.arrayUnion(auth.currentUser!!.uid)).addOnSuccessListener {
                    try {
                        // The safe call means the in-memory blocked list is updated only when
                        // Common.bannedThem has been set up.
                        Common.bannedThem?.add(uid)
                        btnFollow.visibility = View.GONE
                        btnRemoveBlock.visibility = View.VISIBLE
                        btnBlock?.isVisible = false
                        // Deletes the follow documents in both directions, because a block ends
                        // the follow whichever way it ran.
                        db.collection("following").document(uid).collection("myFollowing").document(auth.currentUser!!.uid).delete()
                        db.collection("following").document(auth.currentUser!!.uid).collection("myFollowing").document(uid).delete()
                        // Removes this profile's token from the current user's notification
                        // subscriptions, so the blocked user stops receiving those notifications.
                        db.collection(Common.USERS_COLLECTION).document(auth.currentUser!!.uid).collection("subscribeNotifications").document("subscribeNotifications").update("tokens", FieldValue.arrayRemove(thisUserToken))
                        Toast.makeText(requireActivity().applicationContext, "تم حظر $name", Toast.LENGTH_SHORT).show()
                    }catch (e: Exception){}
                }.addOnFailureListener { e: Exception ->
                    Log.d(TAG, "Error in bannedThisAccount 2 : ${e.message}")
                    Toast.makeText(requireActivity().applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                }
            }else{
                Log.d(TAG, "Error in bannedThisAccount 1 : ${task.exception?.message}")
                Toast.makeText(requireActivity().applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks for confirmation first, and only a positive answer starts the Firestore writes.
     */
    private fun removeBannedFromThisAccount(uid: String){
        val dialog = AlertDialog.Builder(requireActivity(),R.style.MyDialogTheme)
            .setTitle("إلغاء الحظر")
            .setMessage("هل انت متأكد من إلغاء حظر \"$name\" ؟")
            .setPositiveButton("إلغاء الحظر"){_,_ ->
                confirmRemoveBanned(uid)

            }
            .setNegativeButton("إلغاء"){ dialog, _ ->
                dialog.dismiss()
            }
            .create()
        dialog.show()
    }

    private fun confirmRemoveBanned(uid: String) {
        if(!Common.isInternetAvailable(requireActivity())){
            Toast.makeText(
                requireActivity(),
                resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Reverses the block in the same order: first the current user's banned_them, then the
        // other user's banned_me. arrayRemove does nothing when the uid is not in the array.
        db.collection(Common.USERS_COLLECTION).document(auth.currentUser!!.uid).update("banned_them", FieldValue.arrayRemove(uid)).addOnCompleteListener { task: Task<Void> ->
            if (task.isSuccessful){
                db.collection(Common.USERS_COLLECTION).document(uid).update("banned_me", FieldValue.arrayRemove(auth.currentUser!!.uid)).addOnSuccessListener {
                    Common.bannedThem?.remove(uid)
                    btnRemoveBlock.visibility = View.GONE
                    btnFollow.visibility = View.VISIBLE
                    btnBlock?.isVisible = true
                    // Updated only after both documents have changed.
                    isBanned = false
                    Toast.makeText(requireActivity().applicationContext, "تم إلغاء حظر $name", Toast.LENGTH_SHORT).show()
                }.addOnFailureListener { e: Exception ->
                    Log.d(TAG, "Error in bannedThisAccount 2 : ${e.message}")
                    Toast.makeText(requireActivity().applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                }
            }else{
                Log.d(TAG, "Error in bannedThisAccount 1 : ${task.exception?.message}")
                Toast.makeText(requireActivity().applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun reportAccount(){
        if (!Common.isInternetAvailable(requireActivity())){
            Toast.makeText(requireActivity(), requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }
        // This local uid is the reporter. It shadows the field, so this.uid is used below for the
        // reported profile.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // Each reported profile has one document under data/account_reports/account_reports, with
        // the profile's uid as its document id.
        db.collection("data").document("account_reports")
            .collection("account_reports").document(this.uid).get()
            .addOnSuccessListener { result: DocumentSnapshot ->
                if(result.exists()){
                    val reports = result.get("reports_by") as ArrayList<Any?>?
                    if (reports != null && reports.contains(uid)){
                        Toast.makeText(requireActivity(), "لقد قمت بإبلاغ عن هذا الحساب من قبل!", Toast.LENGTH_LONG).show()
                    }else{
                        // Example: a document with reports 3 goes to 4. increment and arrayUnion
                        // are applied on the server, so reports from different users at the same
                        // moment are not lost.
                        val map = mapOf("reports" to FieldValue.increment(1), "last_reported_at" to FieldValue.serverTimestamp(), "reports_by" to FieldValue.arrayUnion(uid) )
                        db.collection("data").document("account_reports")
                            .collection("account_reports").document(this.uid).update(map).addOnCompleteListener {
                                task1: Task<Void> ->
                                if (task1.isSuccessful){
                                    Toast.makeText(requireActivity(), "تم الإبلاغ عن هذا الحساب بنجاح", Toast.LENGTH_SHORT).show()
                                }else{
                                    Toast.makeText(activity, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                                }
                            }
                    }
                }else{
                    // First report: set creates the document with a count of 1 and reported_at.
                    // Later reports change last_reported_at instead.
                    val map = mapOf("uid" to this.uid, "reports" to 1, "reported_at" to FieldValue.serverTimestamp(),"reports_by" to FieldValue.arrayUnion(uid) )
                    db.collection("data").document("account_reports")
                        .collection("account_reports").document(this.uid).set(map).addOnCompleteListener {
                            task1: Task<Void> ->
                            if (task1.isSuccessful){
                                Toast.makeText(requireActivity(), "تم الإبلاغ عن هذا الحساب بنجاح", Toast.LENGTH_SHORT).show()
                            }else{
                                Toast.makeText(activity, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                            }
                        }
                }

            }.addOnFailureListener {
                Toast.makeText(activity, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
            }
    }

    private fun showDialogLogin(){
        val builder = AlertDialog.Builder(requireActivity())
        val dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.login_alert_dialog, null)
        val btnLogin: Button =dialogView.findViewById(R.id.btn_login_dialog)
        dialogView.findViewById<TextView>(R.id.text_login_dialog).text = "يجب عليك تسجيل الدخول"
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        // The listener is attached after show(). It passes the dialog, the fragment and the tapped
        // view so the login handler can close the dialog and continue.
        btnLogin.setOnClickListener { onLoginButtonClicked(alertDialog, it) }
    }

    private fun onPermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            // Permission denied, show an alert to guide the user on how to enable it manually.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                showAlertNotificationPermission()
            }
        }
    }

    private fun onLoginButtonClicked(alertDialog: AlertDialog, view: View?) {
        // Dismiss the login dialog.
        alertDialog.dismiss()

        // Start the LoginActivity to navigate the user to the login screen.
        startActivity(Intent(requireActivity(), LoginActivity::class.java))
    }

    /**
     * Returns true only when the permission is already granted. When a request is launched it
     * returns false, and the user's answer arrives through onPermissionResult.
     */
    private fun askNotificationPermission(): Boolean {
        var requestedPermission: Boolean = false
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Notifications are already allowed.
            requestedPermission = true
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // This branch launches the same request as the direct branch, with no rationale shown
            // first.
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Directly ask for the permission
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        return requestedPermission
    }

    private fun showAlertNotificationPermission() {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme).apply {
            setTitle("منح الإذن")
            setMessage("يرجى منح الإذن للتطبيق بإرسال إشعارات, أو انتقل الى إعدادات جهازك> التطبيقات> ثم اختر تطبيق Animefire وقم بتفعيل الإشعارات.")
            setPositiveButton("منح الإذن") { _, _ ->
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            setNegativeButton(R.string.close) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
        }.create()
        dialog.show()
    }
}
