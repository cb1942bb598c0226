/*
 * Shows a user's profile screen. onCreateView inflates the layout, reads the uid and username
 * arguments, lets the window draw behind a transparent status bar, and stores every view in a
 * field. It then sets the toolbar as the action bar and builds a two-tab switch between the
 * statistics chart and the user's list. After that it starts the profile lookup by username or by
 * uid. The list tab relies on the shared flags showList and isLoadedList, and click handlers and
 * checkFollow are attached only after every lateinit view has been assigned.
 */
package org.syrovik.ui.account

import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.QuerySnapshot
import de.hdodenhof.circleimageview.CircleImageView
import org.syrovik.R

class ProfileFragment : Fragment() {

    /**
     * Both start empty and are overwritten in onCreateView by the argument values, where a missing
     * argument becomes the literal text "null" rather than null.
     */
    private var uid: String = ""
    private var username: String = ""

    private lateinit var progressBar: FrameLayout
    private lateinit var tvName: TextView
    private lateinit var tvAdmin: TextView
    private lateinit var tvUsername: TextView
    private lateinit var textNoteProfile: TextView
    private lateinit var creationAccountTimestamp: TextView
    private lateinit var biography: ExpandableTextView
    private lateinit var countComments: TextView
    private lateinit var countRepliesComments: TextView
    private lateinit var countRating: TextView
    private lateinit var countFollowers: TextView
    private lateinit var countFollowing: TextView
    private lateinit var countPosts: TextView
    private lateinit var profileImage: CircleImageView
    private var profileUserBackground: ImageView? = null
    private lateinit var recyclerView: RecyclerView
    private var progressBarList: ProgressBar? = null
    private lateinit var pieChart: PieChart
    /**
     * showList decides whether the list tab may show anything at all. isLoadedList decides whether
     * selecting that tab just reveals the RecyclerView or also calls loadList.
     */
    private var showList: Boolean = false
    private var isLoadedList: Boolean = false
    /**
     * Created as an empty ArrayList in onCreateView, so it is null only before the view exists.
     */
    private var list: ArrayList<QuerySnapshot>? = null
    private lateinit var face: Typeface
    private lateinit var crownImage: ImageView

    private lateinit var toolbarAccountFragment: Toolbar
    private lateinit var nestedScrollViewProfileUser: NestedScrollView
    private lateinit var layoutReloadProfile: LinearLayout
    private lateinit var titleReloadProfileUser: TextView
    private lateinit var messageReloadProfileUser: TextView
    private var supportActionBar: ActionBar? = null
    private lateinit var btnFollow: MaterialButton

    private lateinit var tvCountEpisodes: TextView
    private lateinit var tvAccountIsDisabled: TextView
    private lateinit var btnUserPosts: Button
    private lateinit var progressFollowButton: ProgressBar
    private lateinit var btnRemoveBlock: Button
    /**
     * This is the only view field that is not private, so code outside the class can reach it.
     * Reading it before onCreateView assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var tvUserIsFollowingYou: TextView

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
        setAuth(FirebaseAuth.getInstance())

        val linearLayout = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(linearLayout)
        // Nested scrolling is off so the list scrolls together with the surrounding
        // NestedScrollView instead of on its own.
        recyclerView.isNestedScrollingEnabled = false
        list = ArrayList()

        // عند الضغط على الروابط في السيرة الداتية
        biography.setLinkClickListener { type, originalText, linkText ->
            onBiographyLinkClick(type, originalText, linkText)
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

        btnReloadProfileUser.setOnClickListener { v: View -> onReloadClick(v) }
        btnFollow.setOnClickListener { v: View -> onFollowClick(v) }
        btnRemoveBlock.setOnClickListener { v: View -> onRemoveBlockClick(v) }
        btnUserPosts.setOnClickListener { v: View -> onUserPostsClick(v) }
        linearFollowing.setOnClickListener { v: View -> onFollowingClick(v) }
        linearFollowers.setOnClickListener { v: View -> onFollowersClick(v) }
        linearPosts.setOnClickListener { v: View -> onPostsClick(v) }
        profileImage.setOnClickListener { v: View -> onProfileImageClick(v) }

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

    }
