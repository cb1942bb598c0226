/*
 * Binds a mixed list of forum posts and null placeholders to a RecyclerView, drawing each post as
 * a full card and each null as a loading row. getItemViewType decides the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills a post card: author
 * badge, relative date, counters, the current user's like, dislike and poll state, spoiler cover,
 * comment icon, pinned label, and either photos or a poll. Clicks and like toggles are forwarded
 * to helper functions that receive the adapter, the post and the view. Because holders are
 * recycled, every bind resets each view property before applying the post's values, and
 * FirebaseAuth is read again on each bind and click so a sign-in change shows up on the next bind.
 */
package org.syrovik.ui.posts

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.like.LikeButton
import com.like.OnLikeListener
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.TimeAgo
import org.syrovik.glide.GlideApp

/**
 * Adapter over listItems, where a non-null entry must be a Post and a null entry marks a loading
 * row; fromMain set to true hides the pinned label for every post.
 */
class ForumAdapter(
    private val context: Context,
    private var listItems: List<Any?>,
    private val fromMain: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type for post rows. It must differ from LOADING, because onCreateViewHolder compares
     * viewType only against this value.
     */
    var ITEM = 0
        private set
    /**
     * Index from 1 to 5 of the poll option the current user voted for, or 0 when there is none. It
     * is one field for the whole adapter, so it holds the value from whichever poll row was bound
     * last.
     */
    private var selecter = 0
    private val TAG = "forumAdapter"
    /**
     * View type for null entries; any viewType other than ITEM is inflated as a loading row.
     */
    val LOADING = 1
    /**
     * Shared Firebase singletons. auth.currentUser is read at bind and click time rather than
     * stored, so it is always the current session's user.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Root storage reference; each post's user_picture_path is resolved against it to load the
     * avatar.
     */
    private val storageReference = FirebaseStorage.getInstance().reference

    /**
     * Holds only the inflated loading layout; onBindViewHolder binds nothing to it.
     */
    inner class LoadingViewHolder(view: View) :
        RecyclerView.ViewHolder(view)

    /**
     * Inflates forum_item for ITEM and loading_layout for every other type, without attaching
     * either to parent; attaching is left to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.forum_item, parent, false)
            holder = ItemViewHolderForum(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            holder = LoadingViewHolder(view)
        }
        return holder
    }

    /**
     * Null marks a loading row, so for a list like [post, post, null] the types come out as 0, 0,
     * 1 and only the last row shows the loading layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) ITEM else LOADING
    }

    /**
     * Fills a post card. Each branch sets visibility, text and colors explicitly, so a recycled
     * holder keeps nothing from the post it showed before.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading rows need no binding, so null entries are skipped entirely.
        if (listItems[position] != null) {
            val forum = holder as ItemViewHolderForum
            // Non-null entries are cast straight to Post; any other type in listItems would throw
            // ClassCastException here.
            val result = listItems[position] as Post
            forum.tvUserNameForum.text = result.name
            forum.tvContentForum.setContent(result.post_content)
            // Admin is checked before supervisor, so a publisher_id found in both lists gets the
            // admin label, the visible crown and the crown border color.
            if (Common.admin != null && Common.admin!!.contains(result.publisher_id)) {
                forum.tvAdminForum.text = "الإدارة"
                forum.tvAdminForum.visibility = View.VISIBLE
                forum.crownImageForum.visibility = View.VISIBLE
                // Resources.getColor(int, Theme) exists only from API 23 (M), so older devices use
                // the one-argument overload; passing a null theme resolves the plain color
                // resource.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    forum.userImageForum.borderColor =
                        context.resources.getColor(R.color.color_crown, null)
                } else {
                    forum.userImageForum.borderColor =
                        context.resources.getColor(R.color.color_crown)
                }
            } else if (Common.supervisors != null && Common.supervisors!!.contains(result.publisher_id)) {
                // Supervisors get the supervisor label but no crown, and the same default border
                // color as ordinary users.
                forum.tvAdminForum.text = "مشرف"
                forum.tvAdminForum.visibility = View.VISIBLE
                forum.crownImageForum.visibility = View.GONE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    forum.userImageForum.borderColor =
                        context.resources.getColor(R.color.backgroundCardView_2, null)
                } else {
                    forum.userImageForum.borderColor =
                        context.resources.getColor(R.color.backgroundCardView_2)
                }
            } else {
                // Ordinary users hide both badge views and restore the default border, so a
                // recycled holder that last showed an admin does not keep the crown color.
                forum.tvAdminForum.visibility = View.GONE
                forum.crownImageForum.visibility = View.GONE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    forum.userImageForum.borderColor =
                        context.resources.getColor(R.color.backgroundCardView_2, null)
                } else {
                    forum.userImageForum.borderColor =
                        context.resources.getColor(R.color.backgroundCardView_2)
                }
            }
            // Both reaction buttons start unliked and are switched on below only if the current
            // user appears in the post's like or dislike lists.
            forum.btnLike.isLiked = false
            forum.btnDislike.isLiked = false
            // The Firestore timestamp is turned into epoch milliseconds; the Calendar round trip
            // returns the same millis, which TimeAgo turns into relative text and which is then
            // joined to result.updated with a space.
            if (result.crated_at != null) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = result.crated_at!!.toDate().time
                val currentTime = TimeAgo().covertTimeToText(
                    calendar.time.time
                )
                forum.tvForumDate.text = currentTime + " " + result.updated
            } else {
                // Without a timestamp the date is cleared, so a recycled holder does not keep the
                // previous post's date.
                forum.tvForumDate.text = ""
            }
            // Negative counts show as "0"; any other count is formatted with US grouping, so 12345
            // shows as "12,345" whatever the device locale.
            if (result.likes < 0) {
                forum.tvCountLikes.text = "0"
            } else {
                forum.tvCountLikes.text =
                    NumberFormat.getNumberInstance(Locale.US).format(result.likes).toString()
            }
            if (result.dislikes < 0) {
                forum.tvCountDislikes.text = "0"
            } else {
                forum.tvCountDislikes.text =
                    NumberFormat.getNumberInstance(Locale.US).format(result.dislikes).toString()
            }
            if (result.comments < 0) {
                forum.tvCountCommentsForum.text = "0"
            } else {
                forum.tvCountCommentsForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(result.comments).toString()
            }
            if (auth.currentUser != null && result.publisher_id == auth.currentUser!!.uid) {
                forum.btnLike.isLiked = false
                forum.btnDislike.isLiked = false
            }
            // Marks the current user's reaction from the post's user lists; an exception here is
            // only logged, and the buttons keep the unliked state set above.
            try {
                // A null or empty users_likes list, or no signed-in user, leaves the like button
                // unliked. If the user is listed while likes is below 1, the count shows "1" so it
                // never reads lower than the user's own like.
                if (result.users_likes != null && result.users_likes!!.size >= 1 && auth.currentUser != null) {
                    if (result.users_likes!!.contains(auth.currentUser!!.uid)) {
                        (holder as ItemViewHolderForum?)!!.btnLike.isLiked = true
                        if (result.likes < 1) {
                            (holder as ItemViewHolderForum?)!!.tvCountLikes.text = "1"
                        }
                    } else {
                        (holder as ItemViewHolderForum?)!!.btnLike.isLiked = false
                    }
                }
                // Same rule for dislikes: a listed user turns the dislike button on, and a stored
                // dislikes value of 0 or less is shown as "1".
                if (result.users_dislikes != null && result.users_dislikes!!.size >= 1 && auth.currentUser != null) {
                    if (result.users_dislikes!!.contains(auth.currentUser!!.uid)) {
                        (holder as ItemViewHolderForum?)!!.btnDislike.isLiked = true
                        if (result.dislikes < 1) {
                            (holder as ItemViewHolderForum?)!!.tvCountDislikes.text = "1"
                        }
                    } else {
                        (holder as ItemViewHolderForum?)!!.btnDislike.isLiked = false
                    }
                }
            } catch (e: Exception) {
                Log.d("asd", "error-> $holder.bindingAdapterPosition: ${e.message}")
            }
            // Spoiler posts hide the content block and show the spoiler cover instead; both
            // visibilities are set in each branch so recycled rows flip correctly.
            if (result.spoiler) {
                forum.linearPostContent.visibility = View.GONE
                forum.linearPostContentSpoiler.visibility = View.VISIBLE
            } else {
                forum.linearPostContentSpoiler.visibility = View.GONE
                forum.linearPostContent.visibility = View.VISIBLE
            }
            // With comments disabled, the like and unlike drawables are set to the same off icon,
            // so the comment button looks the same in either state, and the count is hidden.
            if (!result.comment_enabled) {
                forum.btnCommentsForum.setLikeDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_comment_off
                    )
                )
                forum.btnCommentsForum.setUnlikeDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_comment_off
                    )
                )
                forum.tvCountCommentsForum.visibility = View.GONE
            } else {
                // With comments enabled, the count is shown again and both drawables go back to
                // the normal comment icon, undoing any earlier disabled state on a recycled
                // holder.
                forum.tvCountCommentsForum.visibility = View.VISIBLE
                forum.btnCommentsForum.setLikeDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_comment_16
                    )
                )
                forum.btnCommentsForum.setUnlikeDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.ic_comment_16
                    )
                )
            }
            // The pinned label with its pin icon on the right shows only when the adapter was not
            // created for the main list (fromMain false) and the post is pinned.
            if (!fromMain && result.pinned) {
                forum.tvPostStatus.text = "هذه المشاركة مُثبّتة"
                forum.tvPostStatus.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.ic_push_pin_16,
                    0
                )
                forum.tvPostStatus.visibility = View.VISIBLE
            } else {
                forum.tvPostStatus.visibility = View.GONE
            }
            // Poll bars are zeroed for every post type, not only polls, so a recycled holder never
            // shows stale progress.
            forum.seek_bar1.progress = 0
            forum.seek_bar2.progress = 0
            forum.seek_bar3.progress = 0
            forum.seek_bar4.progress = 0
            forum.seek_bar5.progress = 0
            // The avatar is requested at 150x150 with center crop, and the default user drawable
            // appears both while loading and when the load fails.
            val pathReference2 = storageReference.child(result.user_picture_path)
            GlideApp.with(context).load(pathReference2).override(150, 150)
                .centerCrop().error(R.drawable.user).placeholder(
                    R.drawable.user
                ).into(forum.userImageForum)
            // Listeners are set again on every bind so each lambda captures this row's result; the
            // new listener replaces the old one, so taps never act on the holder's previous post.
            forum.btnShowSpoilerPost.setOnClickListener { view: View ->
                toggleSpoilerPost(
                    forum,
                    view
                )
            }
            forum.userImageForum.setOnClickListener { view: View? ->
                onUserImageClick(
                    this,
                    result,
                    view!!
                )
            }
            forum.linearTvNameAndTime.setOnClickListener { view: View? ->
                onUserNameClick(
                    this,
                    result,
                    view!!
                )
            }
            forum.frameLayoutMenu.setOnClickListener { view: View? ->
                onMenuClick(
                    this,
                    result,
                    view!!
                )
            }
            // Photo posts hide the poll. When number_of_photos is above 0 the photos_url list is
            // used, and otherwise the single photo_url is wrapped in a one-element list, so
            // loadPhotos always receives a list.
            if (result.type == "photo") {
                forum.mainPollItem.visibility = View.GONE
                if (result.number_of_photos > 0) {
                    loadPhotos(result.photos_url, forum)
                } else {
                    val photoUrl = ArrayList<String>()
                    photoUrl.add(result.photo_url)
                    loadPhotos(photoUrl, forum)
                }
            } else {
                // A poll is drawn only when its type is "poll" and poll_options is present; any
                // other case falls to the final else, which hides both the photo list and the
                // poll.
                if (result.type == "poll" && result.poll_options != null) {
                    forum.linearListPhotosPost.visibility = View.GONE
                    forum.mainPollItem.visibility = View.VISIBLE
                    forum.seek_bar1.progress = 0
                    forum.seek_bar2.progress = 0
                    forum.seek_bar3.progress = 0
                    forum.seek_bar4.progress = 0
                    forum.seek_bar5.progress = 0
                    // the poll bars only show results, so touches on them are consumed
                    forum.seek_bar1.setOnTouchListener { _, _ -> true }
                    forum.seek_bar2.setOnTouchListener { _, _ -> true }
                    forum.seek_bar3.setOnTouchListener { _, _ -> true }
                    forum.seek_bar4.setOnTouchListener { _, _ -> true }
                    forum.seek_bar5.setOnTouchListener { _, _ -> true }
                    // Each option row gets its own handler, which receives the adapter, the post,
                    // this holder and the tapped view.
                    forum.linearLayoutOptionPoll1.setOnClickListener { view: View? ->
                        onPollOptionClick1(
                            this,
                            result,
                            forum,
                            view!!
                        )
                    }
                    forum.linearLayoutOptionPoll2.setOnClickListener { view: View? ->
                        onPollOptionClick2(
                            this,
                            result,
                            forum,
                            view!!
                        )
                    }
                    forum.linearLayoutOptionPoll3.setOnClickListener { view: View? ->
                        onPollOptionClick3(
                            this,
                            result,
                            forum,
                            view!!
                        )
                    }
                    forum.linearLayoutOptionPoll4.setOnClickListener { view: View? ->
                        onPollOptionClick4(
                            this,
                            result,
                            forum,
                            view!!
                        )
                    }
                    forum.linearLayoutOptionPoll5.setOnClickListener { view: View? ->
                        onPollOptionClick5(
                            this,
                            result,
                            forum,
                            view!!
                        )
                    }
                    // Options are re-enabled and percent labels cleared on every bind, so results
                    // appear only if calculatePercent runs below for a user who has voted.
                    forum.linearLayoutOptionPoll1.isEnabled = true
                    forum.linearLayoutOptionPoll2.isEnabled = true
                    forum.linearLayoutOptionPoll3.isEnabled = true
                    forum.linearLayoutOptionPoll4.isEnabled = true
                    forum.linearLayoutOptionPoll5.isEnabled = true
                    forum.tv_percent1.text = ""
                    forum.tv_percent2.text = ""
                    forum.tv_percent3.text = ""
                    forum.tv_percent4.text = ""
                    forum.tv_percent5.text = ""
                    // Shows the total from result.votes after the fixed vote-count label.
                    forum.tvCountVotes.text = "عدد الأصوات: " + result.votes
                    // Every bar first gets the unselected drawable, so that afterwards only the
                    // option the current user voted for carries the selected drawable.
                    forum.seek_bar1.progressDrawable =
                        ContextCompat.getDrawable(context, R.drawable.progress_poll)
                    forum.seek_bar2.progressDrawable =
                        ContextCompat.getDrawable(context, R.drawable.progress_poll)
                    forum.seek_bar3.progressDrawable =
                        ContextCompat.getDrawable(context, R.drawable.progress_poll)
                    forum.seek_bar4.progressDrawable =
                        ContextCompat.getDrawable(context, R.drawable.progress_poll)
                    forum.seek_bar5.progressDrawable =
                        ContextCompat.getDrawable(context, R.drawable.progress_poll)
                    // The number of options decides how many option rows are visible; only counts
                    // from 2 to 5 have a branch.
                    when (result.poll_options!!.size) {
                        // Two options: rows 3 to 5 are hidden and the first two labels are filled
                        // from poll_options[0] and [1].
                        2 -> {
                            forum.seek_bar1.progress = 0
                            forum.seek_bar2.progress = 0
                            forum.seek_bar3.visibility = View.GONE
                            forum.seek_bar4.visibility = View.GONE
                            forum.seek_bar5.visibility = View.GONE
                            forum.tv_option3.visibility = View.GONE
                            forum.tv_option4.visibility = View.GONE
                            forum.tv_option5.visibility = View.GONE
                            forum.tv_percent3.visibility = View.GONE
                            forum.tv_percent4.visibility = View.GONE
                            forum.tv_percent5.visibility = View.GONE
                            forum.tv_option1.text = result.poll_options!![0]
                            forum.tv_option2.text = result.poll_options!![1]
                            // Vote lists are checked in option order and the first one containing
                            // the user's uid wins. For example, a user found in users_votes2 sets
                            // selecter to 2, highlights bar 2 and calls calculatePercent with
                            // option count 2. A user found in no list gets selecter 0, and the
                            // bars and percents stay empty.
                            if (auth.currentUser != null && result.users_votes1
                                    .contains(auth.currentUser!!.uid)
                            ) {
                                selecter = 1
                                forum.seek_bar1.progressDrawable =
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.progress_poll_selected
                                    )
                                calculatePercent(2, forum, result)
                            } else {
                                if (auth.currentUser != null && result.users_votes2
                                        .contains(auth.currentUser!!.uid)
                                ) {
                                    selecter = 2
                                    forum.seek_bar2.progressDrawable =
                                        ContextCompat.getDrawable(
                                            context,
                                            R.drawable.progress_poll_selected
                                        )
                                    calculatePercent(2, forum, result)
                                } else {
                                    selecter = 0
                                }
                            }
                        }
                        // Three options: row 3 is made visible again, since a recycled holder may
                        // have hidden it, and rows 4 and 5 are hidden.
                        3 -> {
                            forum.seek_bar1.progress = 0
                            forum.seek_bar2.progress = 0
                            forum.seek_bar3.progress = 0
                            forum.seek_bar3.visibility = View.VISIBLE
                            forum.seek_bar4.visibility = View.GONE
                            forum.seek_bar5.visibility = View.GONE
                            forum.tv_option3.visibility = View.VISIBLE
                            forum.tv_option4.visibility = View.GONE
                            forum.tv_option5.visibility = View.GONE
                            forum.tv_percent3.visibility = View.VISIBLE
                            forum.tv_percent4.visibility = View.GONE
                            forum.tv_percent5.visibility = View.GONE
                            forum.tv_option1.text = result.poll_options!![0]
                            forum.tv_option2.text =
                                result.poll_options!![1]
                            forum.tv_option3.text =
                                result.poll_options!![2]
                            // The same first-match search as the two-option case, over
                            // users_votes1 to users_votes3, passing 3 to calculatePercent.
                            if (auth.currentUser != null && result.users_votes1
                                    .contains(auth.currentUser!!.uid)
                            ) {
                                selecter = 1
                                forum.seek_bar1.progressDrawable =
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.progress_poll_selected
                                    )
                                calculatePercent(3, forum, result)
                            } else {
                                if (auth.currentUser != null && result.users_votes2
                                        .contains(auth.currentUser!!.uid)
                                ) {
                                    selecter = 2
                                    forum.seek_bar2.progressDrawable =
                                        ContextCompat.getDrawable(
                                            context,
                                            R.drawable.progress_poll_selected
                                        )
                                    calculatePercent(3, forum, result)
                                } else {
                                    if (auth.currentUser != null && result.users_votes3
                                            .contains(auth.currentUser!!.uid)
                                    ) {
                                        selecter = 3
                                        forum.seek_bar3.progressDrawable =
                                            ContextCompat.getDrawable(
                                                context,
                                                R.drawable.progress_poll_selected
                                            )
                                        calculatePercent(3, forum, result)
                                    } else {
                                        selecter = 0
                                    }
                                }
                            }
                        }
                        // Four options: rows 3 and 4 are shown and row 5 is hidden, with labels
                        // taken from poll_options[0] to [3].
                        4 -> {
                            forum.seek_bar1.progress = 0
                            forum.seek_bar2.progress = 0
                            forum.seek_bar3.progress = 0
                            forum.seek_bar4.progress = 0
                            forum.seek_bar3.visibility = View.VISIBLE
                            forum.seek_bar4.visibility = View.VISIBLE
                            forum.seek_bar5.visibility = View.GONE
                            forum.tv_option3.visibility = View.VISIBLE
                            forum.tv_option4.visibility = View.VISIBLE
                            forum.tv_option5.visibility = View.GONE
                            forum.tv_percent3.visibility = View.VISIBLE
                            forum.tv_percent4.visibility = View.VISIBLE
                            forum.tv_percent5.visibility = View.GONE
                            forum.tv_option1.text = result.poll_options!![0]
                            forum.tv_option2.text =
                                result.poll_options!![1]
                            forum.tv_option3.text =
                                result.poll_options!![2]
                            forum.tv_option4.text =
                                result.poll_options!![3]
                            // The first-match search extends to users_votes4, and calculatePercent
                            // is called with 4 once a vote is found.
                            if (auth.currentUser != null && result.users_votes1
                                    .contains(auth.currentUser!!.uid)
                            ) {
                                selecter = 1
                                forum.seek_bar1.progressDrawable =
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.progress_poll_selected
                                    )
                                calculatePercent(4, forum, result)
                            } else {
                                if (auth.currentUser != null && result.users_votes2
                                        .contains(auth.currentUser!!.uid)
                                ) {
                                    selecter = 2
                                    forum.seek_bar2.progressDrawable =
                                        ContextCompat.getDrawable(
                                            context,
                                            R.drawable.progress_poll_selected
                                        )
                                    calculatePercent(4, forum, result)
                                } else {
                                    if (auth.currentUser != null && result.users_votes3
                                            .contains(auth.currentUser!!.uid)
                                    ) {
                                        selecter = 3
                                        forum.seek_bar3.progressDrawable =
                                            ContextCompat.getDrawable(
                                                context,
                                                R.drawable.progress_poll_selected
                                            )
                                        calculatePercent(4, forum, result)
                                    } else {
                                        if (auth.currentUser != null && result.users_votes4
                                                .contains(auth.currentUser!!.uid)
                                        ) {
                                            selecter = 4
                                            forum.seek_bar4.progressDrawable =
                                                ContextCompat.getDrawable(
                                                    context,
                                                    R.drawable.progress_poll_selected
                                                )
                                            calculatePercent(4, forum, result)
                                        } else {
                                            selecter = 0
                                        }
                                    }
                                }
                            }
                        }
                        // Five options: every row is visible and all five labels are filled;
                        // poll_options must hold at least five entries here.
                        5 -> {
                            forum.seek_bar1.progress = 0
                            forum.seek_bar2.progress = 0
                            forum.seek_bar3.progress = 0
                            forum.seek_bar4.progress = 0
                            forum.seek_bar5.progress = 0
                            forum.seek_bar3.visibility = View.VISIBLE
                            forum.seek_bar4.visibility = View.VISIBLE
                            forum.seek_bar5.visibility = View.VISIBLE
                            forum.tv_option3.visibility = View.VISIBLE
                            forum.tv_option4.visibility = View.VISIBLE
                            forum.tv_option5.visibility = View.VISIBLE
                            forum.tv_percent3.visibility = View.VISIBLE
                            forum.tv_percent4.visibility = View.VISIBLE
                            forum.tv_percent5.visibility = View.VISIBLE
                            forum.tv_option1.text = result.poll_options!![0]
                            forum.tv_option2.text =
                                result.poll_options!![1]
                            forum.tv_option3.text =
                                result.poll_options!![2]
                            forum.tv_option4.text =
                                result.poll_options!![3]
                            forum.tv_option5.text =
                                result.poll_options!![4]
                            // The full search runs through users_votes1 to users_votes5, and only
                            // a uid found in none of them leaves selecter at 0 with no results
                            // drawn.
                            if (auth.currentUser != null && result.users_votes1
                                    .contains(auth.currentUser!!.uid)
                            ) {
                                selecter = 1
                                forum.seek_bar1.progressDrawable =
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.progress_poll_selected
                                    )
                                calculatePercent(5, forum, result)
                            } else {
                                if (auth.currentUser != null && result.users_votes2
                                        .contains(auth.currentUser!!.uid)
                                ) {
                                    selecter = 2
                                    forum.seek_bar2.progressDrawable =
                                        ContextCompat.getDrawable(
                                            context,
                                            R.drawable.progress_poll_selected
                                        )
                                    calculatePercent(5, forum, result)
                                } else {
                                    if (auth.currentUser != null && result.users_votes3
                                            .contains(auth.currentUser!!.uid)
                                    ) {
                                        selecter = 3
                                        forum.seek_bar3.progressDrawable =
                                            ContextCompat.getDrawable(
                                                context,
                                                R.drawable.progress_poll_selected
                                            )
                                        calculatePercent(5, forum, result)
                                    } else {
                                        if (auth.currentUser != null && result.users_votes4
                                                .contains(auth.currentUser!!.uid)
                                        ) {
                                            selecter = 4
                                            forum.seek_bar4.progressDrawable =
                                                ContextCompat.getDrawable(
                                                    context,
                                                    R.drawable.progress_poll_selected
                                                )
                                            calculatePercent(5, forum, result)
                                        } else {
                                            if (auth.currentUser != null && result.users_votes5
                                                    .contains(auth.currentUser!!.uid)
                                            ) {
                                                selecter = 5
                                                forum.seek_bar5.progressDrawable =
                                                    ContextCompat.getDrawable(
                                                        context,
                                                        R.drawable.progress_poll_selected
                                                    )
                                                calculatePercent(5, forum, result)
                                            } else {
                                                selecter = 0
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    forum.linearListPhotosPost.visibility = View.GONE
                    forum.mainPollItem.visibility = View.GONE
                }
            }
            // Link taps in the post content are forwarded with link, text and extra all treated as
            // non-null.
            forum.tvContentForum.setLinkClickListener { link: String?, text: String?, extra: Any? ->
                onContentLink(
                    this,
                    link!!,
                    text!!,
                    extra!!
                )
            }
            // The like handler checks in order: no internet, not signed in, then own post. Each
            // failure sets the button back to unliked and shows a toast, and a missing sign-in
            // also opens the login dialog.
            forum.btnLike.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {
                    if (!Common.isInternetAvailable(context)) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (auth.currentUser == null) {
                        likeButton.isLiked = false
                        showDialogLogin()
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else if (result.publisher_id == auth.currentUser!!.uid) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            "لا يمكنك الاعجاب بمشاركتك",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // An active dislike is cleared and removed before the like is added, so
                        // the user ends with at most one of the two reactions on this post.
                        if ((holder as ItemViewHolderForum?)!!.btnDislike.isLiked) {
                            (holder as ItemViewHolderForum?)!!.btnDislike.isLiked = false
                            removeDisLike(
                                result,
                                (holder as ItemViewHolderForum?)!!.tvCountDislikes,
                                (holder as ItemViewHolderForum).bindingAdapterPosition, likeButton
                            )
                        }
                        // Common.name is compared with the text "null", not with a null reference,
                        // before getUserInfo is called.
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        // The adapter position is read when the tap happens rather than captured
                        // at bind time, so it follows any moves made after binding.
                        addLike(
                            result,
                            (holder as ItemViewHolderForum?)!!.tvCountLikes,
                            (holder as ItemViewHolderForum).bindingAdapterPosition, likeButton
                        )
                    }
                }

                // Un-liking runs the same internet and sign-in checks but restores the liked state
                // on failure; it has no own-post check.
                override fun unLiked(likeButton: LikeButton) {
                    if (!Common.isInternetAvailable(context)) {
                        likeButton.isLiked = true
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (auth.currentUser == null) {
                        likeButton.isLiked = true
                        showDialogLogin()
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else {
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        // removeLike receives the count view and the live position, so the count
                        // change lands on this row as it is placed now.
                        removeLike(
                            result,
                            (holder as ItemViewHolderForum?)!!.tvCountLikes,
                            (holder as ItemViewHolderForum).bindingAdapterPosition, likeButton
                        )
                    }
                }
            })
            // The dislike handler mirrors the like handler, with its own own-post message, and any
            // active like is removed before the dislike is added.
            forum.btnDislike.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {
                    if (!Common.isInternetAvailable(context)) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (auth.currentUser == null) {
                        likeButton.isLiked = false
                        showDialogLogin()
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else if (result.publisher_id == auth.currentUser!!.uid) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            "لا يمكنك عدم الاعجاب بمشاركتك",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Turning the like off here also calls removeLike, so switching from like
                        // to dislike removes the earlier like before adding the dislike.
                        if ((holder as ItemViewHolderForum?)!!.btnLike.isLiked) {
                            (holder as ItemViewHolderForum?)!!.btnLike.isLiked = false
                            removeLike(
                                result,
                                (holder as ItemViewHolderForum?)!!.tvCountLikes,
                                (holder as ItemViewHolderForum).bindingAdapterPosition, likeButton
                            )
                        }
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        addDisLike(
                            result,
                            (holder as ItemViewHolderForum?)!!.tvCountDislikes,
                            (holder as ItemViewHolderForum).bindingAdapterPosition, likeButton
                        )
                    }
                }

                // Un-disliking restores the disliked state when offline or signed out, and
                // otherwise calls removeDisLike for this row's current position.
                override fun unLiked(likeButton: LikeButton) {
                    if (!Common.isInternetAvailable(context)) {
                        likeButton.isLiked = true
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (auth.currentUser == null) {
                        likeButton.isLiked = true
                        showDialogLogin()
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else {
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        removeDisLike(
                            result,
                            (holder as ItemViewHolderForum?)!!.tvCountDislikes,
                            (holder as ItemViewHolderForum).bindingAdapterPosition, likeButton
                        )
                    }
                }
            })
            // Comment taps are forwarded whether or not comments are enabled; the disabled state
            // only changes the icon and hides the count.
            forum.btnCommentsForum.setOnClickListener { view: View? ->
                onCommentsClick(
                    this,
                    result,
                    view!!
                )
            }
            // Each of the four image views has its own handler, and the post is passed first so
            // the handler can tell which photo of that post was tapped.
            forum.imageViewPost.setOnClickListener { view: View? -> onPostImageClick1(result, this, view!!) }
            forum.imageViewPost2.setOnClickListener { view: View? -> onPostImageClick2(result, this, view!!) }
            forum.imageViewPost3.setOnClickListener { view: View? -> onPostImageClick3(result, this, view!!) }
            forum.imageViewPost4.setOnClickListener { view: View? -> onPostImageClick4(result, this, view!!) }
        }
    }
}
