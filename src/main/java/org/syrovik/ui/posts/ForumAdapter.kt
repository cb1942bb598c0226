/*
 * Binds a mixed list of forum posts and null placeholders to a RecyclerView, drawing each post as
 * a full card and each null as a loading row. getItemViewType decides the row kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills a post card: author
 * badge, relative date, counters, the current user's like, dislike and poll state, spoiler cover,
 * comment icon, pinned label, and either photos or a poll. Clicks and like toggles are forwarded
 * to helper functions that receive the adapter, the post and the view. Because holders are
 * recycled, every bind resets each view property before applying the post's values, and
 * FirebaseAuth is read again on each bind and click so a sign-in change shows up on the next bind.
 *
 * Backs a RecyclerView list of forum posts and handles the actions on each row. Row taps open a
 * publisher profile or a post editor by starting ActivityFragment with a numeric "fragment" extra
 * plus ids, and the popup menu routes copy, edit, report and share. The two vote handlers follow
 * one pattern: they check connectivity, sign-in and authorship, then change the Post held in
 * listItems in place, mirror each change with addVote or removeVote, and finally call
 * notifyItemChanged so the row redraws from the new counts. The FirebaseAuth current user is read
 * on every call rather than kept, so sign-in state is checked fresh each time.
 *
 * Handles taps on the last three poll options of a forum post so that each user holds at most one
 * vote per poll. Each handler runs the same sequence. It first bails out when there is no
 * connection, no signed-in user, or the post is the user's own. It then walks options one to five,
 * withdrawing the user's vote from every other option and toggling it on the tapped one. Every
 * change is mirrored across the post's per-option user lists, the poll_votes count map, the votes
 * total and a removeVote or addVote call, and then the row is redrawn.
 *
 * Binds forum posts to rows of a RecyclerView and handles the taps and votes inside each post.
 * Link and mention taps are routed by LinkType to an intent or a user lookup. Comment taps open
 * ActivityFragment with the post's ids, and photo taps open it with the photo list passed through
 * shared static fields in Common. loadPhotos sizes and fills up to four image views to fit how
 * many photos a post has, and addVote writes a poll vote to the post's Firestore document. Every
 * handler relies on context being assigned first.
 *
 * Private helpers of a RecyclerView adapter over listItems that handle reactions to forum posts
 * and sharing them. Each reaction method first changes the counter TextView on screen. It then
 * sends one Firestore update that changes the post's count and adds or removes the current user's
 * uid in the matching array. On success it copies the change into listItems, and on failure it
 * restores the counter and the LikeButton. A successful like can also call
 * sendAndSaveNotification. createDynamicLink works on its own: it opens a dialog and fills it in
 * once Firebase returns a short link.
 *
 * A RecyclerView adapter for forum posts that keeps a mutable list of untyped entries, where a
 * null entry appended at the end can later be removed. Callers grow the list with addData, and
 * append or drop the trailing null with addNullData and removeNull. Each of these changes the list
 * first and then notifies the RecyclerView. ItemViewHolderForum caches every view a post row uses.
 * Private touch handlers and a background notification sender round out the adapter.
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
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.like.LikeButton
import com.like.OnLikeListener
import de.hdodenhof.circleimageview.CircleImageView
import java.text.NumberFormat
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
import org.syrovik.databinding.LayoutDynamicLinkBinding
import org.syrovik.glide.GlideApp
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * Adapter over listItems, where a non-null entry must be a Post and a null entry marks a loading
 * row; fromMain set to true hides the pinned label for every post.
 * Items are held as List<Any>, so every vote handler casts the element at the holder's position to
 * Post before touching it.
 * Views are reused by RecyclerView, so every binding step resets the view state it changes rather
 * than relying on the layout's defaults.
 */
class ForumAdapter(
    private val context: Context,
    private var listItems: MutableList<Any?>,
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
    internal val TAG: String = "ForumAdapter"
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
     * Fills a post card. Each branch sets visibility, text and colors explicitly, so a recycled
     * holder keeps nothing from the post it showed before.
     */
    @SuppressLint("SetTextI18n")
    var user_votes1 = mutableListOf<String>()
    class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    companion object {
        const val POST = 0
        const val AD = 1
    }
    /**
     * Looks up all views once when the holder is built, so binding can reuse them. The inflated
     * layout must contain every id here, because a missing one makes findViewById return null into
     * a non-null property and construction throws.
     */
    inner class ItemViewHolderForum(view: View) : RecyclerView.ViewHolder(view) {
        val tvUserNameForum: TextView = itemView.findViewById(R.id.tvUserNameForum)
        val tvAdminForum: TextView = itemView.findViewById(R.id.tvAdminForum)
        val tvForumDate: TextView = itemView.findViewById(R.id.tvForumDate)
        val tvCountVotes: TextView = itemView.findViewById(R.id.tvCountVotes)
        val tvContentForum: ExpandableTextView = itemView.findViewById(R.id.tvContentForum)
        val userImageForum: CircleImageView = itemView.findViewById(R.id.userImageForum)
        val crownImageForum: ImageView = itemView.findViewById(R.id.crownImageForum)
        val mainPollItem: ConstraintLayout = itemView.findViewById(R.id.mainPollItem)

        val btnLike: LikeButton = itemView.findViewById(R.id.icLikeForum)
        val btnDislike: LikeButton = itemView.findViewById(R.id.icDislikeForum)
        val btnCommentsForum: LikeButton = itemView.findViewById(R.id.icCommentsForum)

        val tvCountLikes: TextView = itemView.findViewById(R.id.tvCountLikesForum)
        val tvCountDislikes: TextView = itemView.findViewById(R.id.tvCountDislikesForum)
        val tvCountCommentsForum: TextView = itemView.findViewById(R.id.tvCountCommentsForum)
        val tvPostStatus: TextView = itemView.findViewById(R.id.tvPostStatus)

        val imageViewPost: ImageView = itemView.findViewById(R.id.imageViewPost)
        val imageViewPost2: ImageView = itemView.findViewById(R.id.imageViewPost2)
        val imageViewPost3: ImageView = itemView.findViewById(R.id.imageViewPost3)
        val imageViewPost4: ImageView = itemView.findViewById(R.id.imageViewPost4)
        val linearListPhotosPost: LinearLayout = itemView.findViewById(R.id.linearListPhotosPost)
        val linearPhotoOnePost: LinearLayout = itemView.findViewById(R.id.linearPhotoOnePost)
        val linearPhotoTowPost: LinearLayout = itemView.findViewById(R.id.linearPhotoTowPost)

        /**
         * Poll options come in five numbered groups, each made of a seek bar, an option label, a
         * percent label and a row layout with the same suffix.
         */
        val seek_bar1: SeekBar = itemView.findViewById(R.id.seek_bar1)
        val seek_bar2: SeekBar = itemView.findViewById(R.id.seek_bar2)
        val seek_bar3: SeekBar = itemView.findViewById(R.id.seek_bar3)
        val seek_bar4: SeekBar = itemView.findViewById(R.id.seek_bar4)
        val seek_bar5: SeekBar = itemView.findViewById(R.id.seek_bar5)
        val tv_option1: TextView = itemView.findViewById(R.id.tv_option1)
        val tv_option2: TextView = itemView.findViewById(R.id.tv_option2)
        val tv_option3: TextView = itemView.findViewById(R.id.tv_option3)
        val tv_option4: TextView = itemView.findViewById(R.id.tv_option4)
        val tv_option5: TextView = itemView.findViewById(R.id.tv_option5)
        val tv_percent1: TextView = itemView.findViewById(R.id.tv_percent1)
        val tv_percent2: TextView = itemView.findViewById(R.id.tv_percent2)
        val tv_percent3: TextView = itemView.findViewById(R.id.tv_percent3)
        val tv_percent4: TextView = itemView.findViewById(R.id.tv_percent4)
        val tv_percent5: TextView = itemView.findViewById(R.id.tv_percent5)
        val linearLayoutOptionPoll1: LinearLayout =
            itemView.findViewById(R.id.linearLayoutOptionPoll1)
        val linearLayoutOptionPoll2: LinearLayout =
            itemView.findViewById(R.id.linearLayoutOptionPoll2)
        val linearLayoutOptionPoll3: LinearLayout =
            itemView.findViewById(R.id.linearLayoutOptionPoll3)
        val linearLayoutOptionPoll4: LinearLayout =
            itemView.findViewById(R.id.linearLayoutOptionPoll4)
        val linearLayoutOptionPoll5: LinearLayout =
            itemView.findViewById(R.id.linearLayoutOptionPoll5)

        val linearTvNameAndTime: LinearLayout = itemView.findViewById(R.id.linearTvNameAndTime)
        val linearPostContentSpoiler: LinearLayout =
            itemView.findViewById(R.id.linearPostContentSpoiler)
        val btnShowSpoilerPost: Button = itemView.findViewById(R.id.btnShowSpoilerPost)
        val linearPostContent: LinearLayout = itemView.findViewById(R.id.linearPostContent)
        val frameLayoutMenu: FrameLayout = itemView.findViewById(R.id.frameLayoutMenu)
    }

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
                        forum.btnLike.isLiked = true
                        if (result.likes < 1) {
                            forum.tvCountLikes.text = "1"
                        }
                    } else {
                        forum.btnLike.isLiked = false
                    }
                }
                // Same rule for dislikes: a listed user turns the dislike button on, and a stored
                // dislikes value of 0 or less is shown as "1".
                if (result.users_dislikes != null && result.users_dislikes!!.size >= 1 && auth.currentUser != null) {
                    if (result.users_dislikes!!.contains(auth.currentUser!!.uid)) {
                        forum.btnDislike.isLiked = true
                        if (result.dislikes < 1) {
                            forum.tvCountDislikes.text = "1"
                        }
                    } else {
                        forum.btnDislike.isLiked = false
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
                hideSpoiler(
                    forum,
                    view
                )
            }
            forum.userImageForum.setOnClickListener { view: View? ->
                openPublisherFirst(
                    view!!,
                    result
                )
            }
            forum.linearTvNameAndTime.setOnClickListener { view: View? ->
                openPublisherSecond(
                    view!!,
                    result
                )
            }
            forum.frameLayoutMenu.setOnClickListener { view: View? ->
                showPostMenu(
                    view!!,
                    result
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
                    forum.seek_bar1.setOnTouchListener(::consumePollBarTouch)
                    forum.seek_bar2.setOnTouchListener(::consumePollBarTouch)
                    forum.seek_bar3.setOnTouchListener(::consumePollBarTouch)
                    forum.seek_bar4.setOnTouchListener(::consumePollBarTouch)
                    forum.seek_bar5.setOnTouchListener(::consumePollBarTouch)
                    // Each option row gets its own handler, which receives the adapter, the post,
                    // this holder and the tapped view.
                    forum.linearLayoutOptionPoll1.setOnClickListener { view: View? ->
                        onPollOption1Clicked(
                            view!!,
                            result,
                            forum
                        )
                    }
                    forum.linearLayoutOptionPoll2.setOnClickListener { view: View? ->
                        onPollOption2Clicked(
                            view!!,
                            result,
                            forum
                        )
                    }
                    forum.linearLayoutOptionPoll3.setOnClickListener { view: View? ->
                        onPollOption3Clicked(
                            result,
                            forum
                        )
                    }
                    forum.linearLayoutOptionPoll4.setOnClickListener { view: View? ->
                        onPollOption4Clicked(
                            result,
                            forum
                        )
                    }
                    forum.linearLayoutOptionPoll5.setOnClickListener { view: View? ->
                        onPollOption5Clicked(
                            result,
                            forum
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
            // Link taps in the post content are forwarded with the link's type, its text and the text
            // it stands for.
            forum.tvContentForum.setLinkClickListener { type, content, selfContent ->
                onLinkClicked(
                    this,
                    type,
                    content,
                    selfContent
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
                        if (forum.btnDislike.isLiked) {
                            forum.btnDislike.isLiked = false
                            removeDisLike(
                                result,
                                forum.tvCountDislikes,
                                forum.bindingAdapterPosition, forum.btnDislike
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
                            forum.tvCountLikes,
                            forum.bindingAdapterPosition, likeButton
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
                            forum.tvCountLikes,
                            forum.bindingAdapterPosition, likeButton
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
                        if (forum.btnLike.isLiked) {
                            forum.btnLike.isLiked = false
                            removeLike(
                                result,
                                forum.tvCountLikes,
                                forum.bindingAdapterPosition, forum.btnLike
                            )
                        }
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        addDisLike(
                            result,
                            forum.tvCountDislikes,
                            forum.bindingAdapterPosition, likeButton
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
                            forum.tvCountDislikes,
                            forum.bindingAdapterPosition, likeButton
                        )
                    }
                }
            })
            // Comment taps are forwarded whether or not comments are enabled; the disabled state
            // only changes the icon and hides the count.
            forum.btnCommentsForum.setOnClickListener { view: View? ->
                openComments(
                    this,
                    result,
                    view!!
                )
            }
            // Each of the four image views has its own handler, and the post is passed first so
            // the handler can tell which photo of that post was tapped.
            forum.imageViewPost.setOnClickListener { view: View? -> openPhoto0(result, this, view!!) }
            forum.imageViewPost2.setOnClickListener { view: View? -> openPhoto1(result, this, view!!) }
            forum.imageViewPost3.setOnClickListener { view: View? -> openPhoto2(result, this, view!!) }
            forum.imageViewPost4.setOnClickListener { view: View? -> openPhoto3(result, this, view!!) }
        }
    }

    /**
     * Reveals the post body by hiding the spoiler cover and showing the content layout.
     */
    private fun hideSpoiler(holder: ItemViewHolderForum, view: View) {
        holder.linearPostContentSpoiler.visibility = View.GONE
        holder.linearPostContent.visibility = View.VISIBLE
    }

    /**
     * Starts ActivityFragment with fragment code 22 and the post's publisher_id and name as
     * extras; openPublisherSecond builds the identical intent, so both entry points reach the same
     * screen.
     */
    private fun openPublisherFirst(view: View, post: Post) {
        val intent = Intent(context, ActivityFragment::class.java)
        intent.putExtra("fragment", 22)
        intent.putExtra("uid", post.publisher_id)
        intent.putExtra("name", post.name)
        context.startActivity(intent)
    }

    private fun openPublisherSecond(view: View, post: Post) {
        val intent = Intent(context, ActivityFragment::class.java)
        intent.putExtra("fragment", 22)
        intent.putExtra("uid", post.publisher_id)
        intent.putExtra("name", post.name)
        context.startActivity(intent)
    }

    /**
     * Builds the per-post popup: copy is always offered, delete is always hidden, and edit is
     * shown only to the post's own author.
     */
    private fun showPostMenu(view: View, post: Post) {
        val menu = PopupMenu(context, view)
        menu.inflate(R.menu.post_menu)
        menu.show()
        menu.menu.findItem(R.id.delete_post).isVisible = false
        menu.menu.findItem(R.id.copy_post).isVisible = true
        // The null check comes first so the !! on currentUser can't throw; edit is shown only when
        // the signed-in uid equals publisher_id.
        if (auth.currentUser != null && post.publisher_id == auth.currentUser!!.uid) {
            menu.menu.findItem(R.id.edit_post).title = "تعديل او حذف"
            menu.menu.findItem(R.id.edit_post).isVisible = true
        }
        // Each handled branch returns true to mark the click consumed; unknown ids return false.
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.copy_post -> {
                    // Copies post_content as plain text; any exception from the clipboard service
                    // is logged under the copy_post tag instead of crashing, and the click is
                    // still reported handled.
                    try {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", post.post_content)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(context, "تم نسخ النص", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Log.d("copy_post", e.message.toString())
                    }
                    return@setOnMenuItemClickListener true
                }

                R.id.edit_post -> {
                    // Authorship is checked again at click time, since sign-in state may have
                    // changed after the menu was shown; a non-author gets a toast and nothing
                    // opens.
                    if (auth.currentUser == null || post.publisher_id != auth.currentUser!!.uid) {
                        Toast.makeText(
                            context,
                            "يرجى تسجيل الدخول",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnMenuItemClickListener true
                    }
                    // Opens ActivityFragment with fragment code 31, passing only post_id and not
                    // the post content.
                    val intent = Intent(context, ActivityFragment::class.java)
                    intent.putExtra("fragment", 31)
                    intent.putExtra("post_id", post.post_id)
                    context.startActivity(intent)
                    return@setOnMenuItemClickListener true
                }

                R.id.report_post -> {
                    // Signed-in users get the report dialog for this post_id; signed-out users get
                    // the login dialog plus a toast.
                    if (auth.currentUser != null) {
                        showDialogReport(post.post_id)
                    } else {
                        showDialogLogin()
                        Toast.makeText(
                            context,
                            "يرجى تسجيل الدخول",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnMenuItemClickListener true
                    }
                    return@setOnMenuItemClickListener true
                }

                R.id.share_post -> {
                    // Sharing is handed entirely to createDynamicLink with the whole Post.
                    createDynamicLink(post)
                    return@setOnMenuItemClickListener true
                }

                else -> return@setOnMenuItemClickListener false
            }
        }
    }

    // Toggles the user's vote on option 1 and withdraws any vote on the other options.
    private fun onPollOption1Clicked(view: View, post: Post, holder: ItemViewHolderForum) {
        // Connectivity is checked first, so an offline tap changes neither the local counts nor
        // calls addVote or removeVote.
        if (!Common.isInternetAvailable(context)) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            )
                .show()
            return
        }

        // A signed-out user is sent to the login dialog; this guard also keeps the later
        // currentUser!! calls from throwing.
        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }

        // Authors can't vote on their own polls; this compares against the post argument, while
        // the counts below are changed on the list element.
        if (post.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(
                context,
                "لا يمكنك التصويت على مشاركتك",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Option 1 is disabled before any count changes; nothing in this handler enables it again.
        holder.linearLayoutOptionPoll1.setEnabled(false)

        // Option n maps to users_votesn, poll_votes key n-1 as a string, and index n in
        // addVote/removeVote. Counts are parsed with toString().toInt(), so poll_votes must
        // already hold each key it touches, or a NumberFormatException is thrown.
        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes1.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes1.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "0",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["0"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            // Tapping the option already chosen withdraws the vote, leaving the user with no vote
            // on this poll.
            removeVote(1, post)
        } else {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes1.add(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "0",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["0"].toString()
                    .toInt() + 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes + 1
            addVote(1, post)
        }

        // Options 2 to 5 are only ever withdrawn here, so at most one option keeps the user's
        // vote. Example: user had voted option 3, with poll_votes "0"=4, "2"=7 and votes 10;
        // tapping option 1 gives "0"=5, votes 11, addVote(1), then "2"=6, votes 10, removeVote(3),
        // so the total stays 10.
        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes2.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes2.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "1",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["1"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(2, post)
        }


        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes3.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes3.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "2",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["2"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(3, post)
        }

        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes4.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes4.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "3",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["3"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(4, post)
        }

        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes5.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes5.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "4",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["4"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(5, post)
        }
        // Reads bindingAdapterPosition again after the edits and asks RecyclerView to rebind that
        // row from the changed Post.
        notifyItemChanged(holder.bindingAdapterPosition)
    }

    // Toggles the user's vote on option 2 and withdraws any vote on the other options.
    private fun onPollOption2Clicked(view: View, post: Post, holder: ItemViewHolderForum) {
        // Same guards in the same order as onPollOption1Clicked; only the toggled option differs.
        if (!Common.isInternetAvailable(context)) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            )
                .show()
            return
        }

        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }

        if (post.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(
                context,
                "لا يمكنك التصويت على مشاركتك",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Disables option 2's layout, as onPollOption1Clicked does for option 1.
        holder.linearLayoutOptionPoll2.setEnabled(false)

        // Option 1 is withdrawn before option 2 is toggled; the order doesn't change the result
        // because each block touches only its own list and key, and votes moves by one per change.
        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes1.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes1.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "0",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["0"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(1, post)
        }

        // Option 2 is the toggle: if present it is removed (key "1" down, removeVote(2)); if
        // absent it is added (key "1" up, addVote(2)).
        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes2.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes2.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "1",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["1"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(2, post)
        } else {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes2.add(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "1",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["1"].toString()
                    .toInt() + 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes + 1
            addVote(2, post)
        }


        // Options 3 to 5 are withdrawn exactly as in onPollOption1Clicked.
        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes3.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes3.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "2",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["2"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(3, post)
        }

        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes4.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes4.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "3",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["3"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(4, post)
        }

        if ((listItems[holder.bindingAdapterPosition] as Post).users_votes5.contains(auth.currentUser!!.uid)) {
            (listItems[holder.bindingAdapterPosition] as Post).users_votes5.remove(auth.currentUser!!.uid)
            (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!.put(
                "4",
                (listItems[holder.bindingAdapterPosition] as Post).poll_votes!!["4"].toString()
                    .toInt() - 1
            )
            (listItems[holder.bindingAdapterPosition] as Post).votes =
                (listItems[holder.bindingAdapterPosition] as Post).votes - 1
            removeVote(5, post)
        }
        // Rebinds the row so the new counts and selection are drawn.
        notifyItemChanged(holder.bindingAdapterPosition)
    }

    // Toggles the vote on option 3 and withdraws any vote on the other options
    private fun onPollOption3Clicked(result: Post, holder: ItemViewHolderForum) {
        // Checked first so that no local counts change when the matching remote update could not
        // be sent.
        if (!Common.isInternetAvailable(context)) {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        // Must come before every currentUser!! below; past this return the user is known to be
        // non-null.
        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }
        // Authors are refused before any state is touched, so the counts on their own poll never
        // move from their taps.
        if (result.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(context, "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
            return
        }
        // Disables the tapped option before the counts change, so a repeated tap on it is not
        // acted on while it stays disabled.
        holder.linearLayoutOptionPoll3.isEnabled = false
        // The post is looked up by the holder's current position instead of using result, so the
        // edits land on the list entry this adapter binds from. The result parameter still feeds
        // the author check and the remote calls.
        val post = listItems[holder.bindingAdapterPosition] as Post
        if (post.users_votes1.contains(auth.currentUser!!.uid)) {
            post.users_votes1.remove(auth.currentUser!!.uid)
            // The poll_votes keys start at "0" while the option numbers and users_votes lists
            // start at one, so option 1 maps to "0". The stored value is read through
            // toString().toInt(), which accepts whichever numeric type the map holds.
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(1, result)
        }
        if (post.users_votes2.contains(auth.currentUser!!.uid)) {
            post.users_votes2.remove(auth.currentUser!!.uid)
            post.poll_votes!!["1"] = post.poll_votes!!["1"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(2, result)
        }
        // Only the tapped option uses if/else. Example: poll_votes {"0":4,"2":1}, votes 5, user
        // listed under option 1. Tapping option 3 drops "0" to 3 and votes to 4, then adds the
        // user, raising "2" to 2 and votes back to 5. Tapping option 3 again removes that vote,
        // leaving votes at 4.
        if (post.users_votes3.contains(auth.currentUser!!.uid)) {
            post.users_votes3.remove(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(3, result)
        } else {
            post.users_votes3.add(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() + 1
            post.votes = post.votes + 1L
            addVote(3, result)
        }
        if (post.users_votes4.contains(auth.currentUser!!.uid)) {
            post.users_votes4.remove(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(4, result)
        }
        if (post.users_votes5.contains(auth.currentUser!!.uid)) {
            post.users_votes5.remove(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(5, result)
        }
        // Rebinds only this row so the new counts and the user's selection show.
        notifyItemChanged(holder.bindingAdapterPosition)
    }

    // Toggles the vote on option 4 and withdraws any vote on the other options
    private fun onPollOption4Clicked(result: Post, holder: ItemViewHolderForum) {
        if (!Common.isInternetAvailable(context)) {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }
        if (result.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(context, "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
            return
        }
        // Same guards and sequence as option 3, but the toggle sits on users_votes4 and key "3".
        holder.linearLayoutOptionPoll4.isEnabled = false
        val post = listItems[holder.bindingAdapterPosition] as Post
        if (post.users_votes1.contains(auth.currentUser!!.uid)) {
            post.users_votes1.remove(auth.currentUser!!.uid)
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(1, result)
        }
        if (post.users_votes2.contains(auth.currentUser!!.uid)) {
            post.users_votes2.remove(auth.currentUser!!.uid)
            post.poll_votes!!["1"] = post.poll_votes!!["1"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(2, result)
        }
        if (post.users_votes3.contains(auth.currentUser!!.uid)) {
            post.users_votes3.remove(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(3, result)
        }
        // An existing vote on option 4 is withdrawn; otherwise the user is added and counted under
        // key "3".
        if (post.users_votes4.contains(auth.currentUser!!.uid)) {
            post.users_votes4.remove(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(4, result)
        } else {
            post.users_votes4.add(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() + 1
            post.votes = post.votes + 1L
            addVote(4, result)
        }
        if (post.users_votes5.contains(auth.currentUser!!.uid)) {
            post.users_votes5.remove(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(5, result)
        }
        // The position is read again after the edits, so the row redrawn is the list entry that
        // was changed.
        notifyItemChanged(holder.bindingAdapterPosition)
    }

    // Toggles the vote on option 5 and withdraws any vote on the other options
    private fun onPollOption5Clicked(result: Post, holder: ItemViewHolderForum) {
        if (!Common.isInternetAvailable(context)) {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }
        if (result.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(context, "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
            return
        }
        // In this variant the toggle comes last, so all four other options are cleared before it
        // runs.
        holder.linearLayoutOptionPoll5.isEnabled = false
        val post = listItems[holder.bindingAdapterPosition] as Post
        if (post.users_votes1.contains(auth.currentUser!!.uid)) {
            post.users_votes1.remove(auth.currentUser!!.uid)
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(1, result)
        }
        if (post.users_votes2.contains(auth.currentUser!!.uid)) {
            post.users_votes2.remove(auth.currentUser!!.uid)
            post.poll_votes!!["1"] = post.poll_votes!!["1"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(2, result)
        }
        if (post.users_votes3.contains(auth.currentUser!!.uid)) {
            post.users_votes3.remove(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(3, result)
        }
        if (post.users_votes4.contains(auth.currentUser!!.uid)) {
            post.users_votes4.remove(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(4, result)
        }
        // Toggles option 5 on key "4", the last key of the zero-based poll_votes map.
        if (post.users_votes5.contains(auth.currentUser!!.uid)) {
            post.users_votes5.remove(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(5, result)
        } else {
            post.users_votes5.add(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() + 1
            post.votes = post.votes + 1L
            addVote(5, result)
        }
        notifyItemChanged(holder.bindingAdapterPosition)
    }

    // on call click username or url
    private fun onLinkClicked(adapter: ForumAdapter, type: LinkType, content: String, selfContent: String) {
        // Types other than LINK_TYPE and MENTION_TYPE fall through both branches and do nothing.
        if (type == LinkType.LINK_TYPE) {
            // Any exception from parsing the URI or starting the activity is caught and dropped,
            // so a link that cannot be opened leaves the tap with no visible effect.
            try {
                // The check is a plain substring test on the whole text, so the marker may appear
                // anywhere in the URL.
                if (content.contains("invite.example")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
                    // These links go to ReceiveDynamicLinks along with the raw string instead of
                    // being started directly.
                    ReceiveDynamicLinks().receiveDynamicLinks(adapter.context, intent, content)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
                    // Every other link is opened with a generic ACTION_VIEW intent.
                    adapter.context.startActivity(intent)
                }
            } catch (e: Exception) {
            }
        } else if (type == LinkType.MENTION_TYPE) {
            try {
                // Removes every "@", not just a leading one, so "@ani@me" becomes "animme".
                var userName = content.replace("@", "")
                // Letters, digits and underscore only, with at least one character. For example
                // "@ani_me" becomes "ani_me" and matches, "@anime!" fails, and a bare "@" becomes
                // empty and fails.
                val usernamePattern = Pattern.compile("[a-zA-Z0-9_]+")
                val matcher = usernamePattern.matcher(userName)
                // matches() tests the whole string, not a prefix, so one stray character rejects
                // the mention and nothing happens.
                if (matcher.matches()) {
                    GetUserByUsername.getUsername(userName,adapter.context)

                }
            } catch (e: Exception) {
            }
        }
    }

    // on call click Comments in post
    private fun openComments(adapter: ForumAdapter, result: Post, v: View) {
        // The global switch is checked first, so it overrides the post's own comment_enabled flag.
        if (!Common.COMMENTS_ENABLED) {
            Toast.makeText(adapter.context, "التعليقات مغلقة مؤقتاً", Toast.LENGTH_SHORT).show()
        } else if (result.comment_enabled) {
            // Comment thread key built from the post id, for example post_id "abc" gives
            // "post-abc".
            val idComments = "post-" + result.post_id
            val intent = Intent(adapter.context, ActivityFragment::class.java)
            // The target fragment is chosen by this number inside ActivityFragment.
            intent.putExtra("fragment", 17)
            intent.putExtra("idComments", idComments)
            intent.putExtra("idAnime", result.post_id)
            intent.putExtra("type", "post")
            intent.putExtra("info", "هذا التعليق على مشاركة")
            // The publisher id and token are passed along with the thread key using the keys
            // defined in Common.
            intent.putExtra(Common.KEY_POST_PUBLISHER_ID, result.publisher_id)
            intent.putExtra(Common.KEY_POST_PUBLISHER_TOKEN, result.user_token)
            adapter.context.startActivity(intent)
        } else {
            Toast.makeText(adapter.context, "ميزة التعليقات غير مفعّلة", Toast.LENGTH_SHORT)
                .show()
        }
    }

    // on call click post on photo
    private fun openPhoto0(result: Post, adapter: ForumAdapter, v: View) {
        // Index 0 marks the first image as the tapped one. The three handlers below differ only in
        // setting 1, 2 or 3.
        Common.currentPostPhotoPosition = 0
        // Multi-photo posts pass their whole list. Otherwise a one-item list is built from the
        // single photo_url.
        if (result.photos_url.size > 0) {
            Common.currentPostPhotos =
                result.photos_url
        } else {
            val photos: ArrayList<String> = ArrayList()
            photos.add(result.photo_url)
            Common.currentPostPhotos = photos
        }
        // The intent carries only the fragment number, so the photo list and index reach the
        // opened screen only through the Common fields set just above.
        val intent = Intent(adapter.context, ActivityFragment::class.java)
        intent.putExtra("fragment", 37)
        adapter.context.startActivity(intent)
    }

    /**
     * Tap handler for the second image, storing index 1 in Common.
     */
    private fun openPhoto1(result: Post, adapter: ForumAdapter, v: View) {
        Common.currentPostPhotoPosition = 1
        if (result.photos_url.size > 0) {
            Common.currentPostPhotos =
                result.photos_url
        } else {
            val photos: ArrayList<String> = ArrayList()
            photos.add(result.photo_url)
            Common.currentPostPhotos = photos
        }
        val intent = Intent(adapter.context, ActivityFragment::class.java)
        intent.putExtra("fragment", 37)
        adapter.context.startActivity(intent)
    }

    /**
     * Tap handler for the third image, storing index 2 in Common.
     */
    private fun openPhoto2(result: Post, adapter: ForumAdapter, v: View) {
        Common.currentPostPhotoPosition = 2
        if (result.photos_url.size > 0) {
            Common.currentPostPhotos =
                result.photos_url
        } else {
            val photos: ArrayList<String> = ArrayList()
            photos.add(result.photo_url)
            Common.currentPostPhotos = photos
        }
        val intent = Intent(adapter.context, ActivityFragment::class.java)
        intent.putExtra("fragment", 37)
        adapter.context.startActivity(intent)
    }

    /**
     * Tap handler for the fourth image, storing index 3 in Common.
     */
    private fun openPhoto3(result: Post, adapter: ForumAdapter, v: View) {
        Common.currentPostPhotoPosition = 3
        if (result.photos_url.size > 0) {
            Common.currentPostPhotos = result.photos_url
        } else {
            val photos: ArrayList<String> = ArrayList()
            photos.add(result.photo_url)
            Common.currentPostPhotos = photos
        }
        val intent = Intent(adapter.context, ActivityFragment::class.java)
        intent.putExtra("fragment", 37)
        adapter.context.startActivity(intent)
    }

    // function to loadPhotos
    private fun loadPhotos(photosUrl: ArrayList<String>, holders: ItemViewHolderForum) {
        // A post with no photos hides the whole photo block, and none of the layout or loading
        // below runs.
        if (photosUrl.isEmpty()) {
            holders.linearListPhotosPost.visibility = View.GONE
        } else {
            holders.linearListPhotosPost.visibility = View.VISIBLE
            // Both rows are reset to weight 1 and all four images are made visible on every bind,
            // because a recycled holder may still carry a previous post's layout.
            val param1 = (holders.linearPhotoTowPost.layoutParams as LinearLayout.LayoutParams)
            param1.weight = 1f
            holders.linearPhotoTowPost.layoutParams = param1
            val param = (holders.linearPhotoOnePost.layoutParams as LinearLayout.LayoutParams)
            param.weight = 1f
            holders.linearPhotoOnePost.layoutParams = param
            holders.imageViewPost.visibility = View.VISIBLE
            holders.imageViewPost2.visibility = View.VISIBLE
            holders.imageViewPost3.visibility = View.VISIBLE
            holders.imageViewPost4.visibility = View.VISIBLE
            // getDimension returns pixels as a float. The values are truncated with toInt() where
            // they are applied.
            val biggerHeight = context.resources.getDimension(R.dimen.height_post_photos)
            val height = context.resources.getDimension(R.dimen.height_post_photo)
            // Sizes above 4 match no branch, so the image heights keep whatever an earlier bind
            // left.
            when (photosUrl.size) {
                1 -> {
                    holders.imageViewPost2.visibility = View.GONE
                    holders.imageViewPost3.visibility = View.GONE
                    holders.imageViewPost4.visibility = View.GONE
                    // With one photo the second row gets weight 0 and the first gets weight 2, so
                    // the first row takes all the space its parent divides by weight.
                    val paramLinear =
                        (holders.linearPhotoTowPost.layoutParams as LinearLayout.LayoutParams)
                    paramLinear.weight = 0f
                    holders.linearPhotoTowPost.layoutParams = paramLinear
                    val paramLinear2 =
                        (holders.linearPhotoOnePost.layoutParams as LinearLayout.LayoutParams)
                    paramLinear2.weight = 2f
                    holders.linearPhotoOnePost.layoutParams = paramLinear2
                    val params = holders.imageViewPost.layoutParams
                    params.height = biggerHeight.toInt()
                    holders.imageViewPost.layoutParams = params
                }
                // Two photos: both visible images get the taller height. height1 is read back from
                // params, so the second image always matches the first.
                2 -> {
                    holders.imageViewPost3.visibility = View.GONE
                    holders.imageViewPost4.visibility = View.GONE
                    val params = holders.imageViewPost.layoutParams
                    params.height = biggerHeight.toInt()
                    val height1 = params.height
                    holders.imageViewPost.layoutParams = params
                    val params1 = holders.imageViewPost2.layoutParams
                    params1.height = height1
                    holders.imageViewPost2.layoutParams = params1
                }
                // Three photos: the first image is tall, while the second and third share the
                // normal height through height1.
                3 -> {
                    holders.imageViewPost4.visibility = View.GONE
                    val params = holders.imageViewPost.layoutParams
                    params.height = biggerHeight.toInt()
                    holders.imageViewPost.layoutParams = params
                    val params1 = holders.imageViewPost2.layoutParams
                    params1.height = height.toInt()
                    val height1 = params1.height
                    holders.imageViewPost2.layoutParams = params1
                    val params2 = holders.imageViewPost3.layoutParams
                    params2.height = height1
                    holders.imageViewPost3.layoutParams = params2
                }
                // Four photos: every image gets the normal height and both rows keep weight 1.
                4 -> {
                    val params = holders.imageViewPost.layoutParams
                    params.height = height.toInt()
                    holders.imageViewPost.layoutParams = params
                    val params1 = holders.imageViewPost2.layoutParams
                    params1.height = height.toInt()
                    holders.imageViewPost2.layoutParams = params1
                    val params2 = holders.imageViewPost3.layoutParams
                    params2.height = height.toInt()
                    holders.imageViewPost3.layoutParams = params2
                    val params3 = holders.imageViewPost4.layoutParams
                    params3.height = height.toInt()
                    holders.imageViewPost4.layoutParams = params3
                }
            }

            // Only indices 0 to 3 have a target view, so photos after the fourth are never loaded.
            for (i in photosUrl.indices) {
                when (i) {
                    // CenterCrop runs before RoundedCorners(10), so the corners are cut on the
                    // cropped bitmap. The black placeholder shows until the load finishes.
                    0 -> GlideApp.with(context)
                        .load(photosUrl[i])
                        .transform(
                            CenterCrop(),
                            RoundedCorners(10)
                        )
                        .placeholder(R.drawable.background_black)
                        .into(holders.imageViewPost)
                    1 -> GlideApp.with(context)
                        .load(photosUrl[i])
                        .transform(
                            CenterCrop(),
                            RoundedCorners(10)
                        )
                        .placeholder(R.drawable.background_black)
                        .into(holders.imageViewPost2)
                    2 -> GlideApp.with(context)
                        .load(photosUrl[i])
                        .transform(
                            CenterCrop(),
                            RoundedCorners(10)
                        )
                        .placeholder(R.drawable.background_black)
                        .into(holders.imageViewPost3)
                    3 -> GlideApp.with(context)
                        .load(photosUrl[i])
                        .transform(
                            CenterCrop(),
                            RoundedCorners(10)
                        )
                        .placeholder(R.drawable.background_black)
                        .into(holders.imageViewPost4)
                }
            }
        }
    }

    private fun addVote(option: Int, result: Post) {
        if (auth.currentUser == null) {
            showDialogLogin()
        } else {

            when (option) {
                1 -> {
                    val userId = auth.currentUser!!.uid

                    val data = mapOf<String, Any>(
                        "users_votes1" to FieldValue.arrayUnion(userId),
                        "poll_votes.0" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )

                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
                2 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes2" to FieldValue.arrayUnion(userId),
                        "poll_votes.1" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )

                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                3 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes3" to FieldValue.arrayUnion(userId),
                        "poll_votes.2" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )

                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                4 -> {
                    val userId = auth.currentUser!!.uid

                    val data = mapOf<String, Any>(
                        "users_votes4" to FieldValue.arrayUnion(userId),
                        "poll_votes.3" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
                5 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes5" to FieldValue.arrayUnion(userId),
                        "poll_votes.4" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
    }

    private fun addVoteToUsersCollection(option: Int, result: Post) {
        val poll = mutableMapOf<String, Post>()
        poll[option.toString()] = result

        db.collection("users")
            .document("USER_ID_PLACEHOLDER")
            .collection("favorite_anime_poll")
            .document("poll")
            .set(poll).addOnSuccessListener {
            }.addOnFailureListener {
                Log.d(TAG, it.message.toString())
                Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
            }
    }

    private fun removeVoteToUserCollection(option: Int, result: Post) {
        db.collection("users")
            .document("13")
            .collection("favorite_anime_poll")
            .document("poll")
            .update("poll.$option", FieldValue.delete()).addOnSuccessListener {
            }.addOnFailureListener {
                Log.d(TAG, it.message.toString())
                Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
            }
    }

    private fun removeVote(option: Int, result: Post) {
        if (auth.currentUser == null) {
            showDialogLogin()
        } else {
            when (option) {
                1 -> {
                    val userId = auth.currentUser!!.uid

                    val data = mapOf<String, Any>(
                        "users_votes1" to FieldValue.arrayRemove(userId),
                        "poll_votes.0" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                2 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes2" to FieldValue.arrayRemove(userId),
                        "poll_votes.1" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )

                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                3 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes3" to FieldValue.arrayRemove(userId),
                        "poll_votes.2" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                4 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes4" to FieldValue.arrayRemove(userId),
                        "poll_votes.3" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
                5 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes5" to FieldValue.arrayRemove(userId),
                        "poll_votes.4" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
    }

    private fun calculatePercent(
        sizeOptions: Int,
        holder: ItemViewHolderForum,
        result: Post
    ) {
        //calculate percent
        if (sizeOptions > 1) {
            val percent1 = (result.poll_votes!!["0"].toString().toDouble() / result.votes) * 100
            val percent2 = (result.poll_votes!!["1"].toString().toDouble() / result.votes) * 100

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.seek_bar1.setProgress(percent1.toInt(), true)
            } else {
                holder.seek_bar1.progress = percent1.toInt()
            }
            holder.tv_percent1.text = "%" + percent1.toInt()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.seek_bar2.setProgress(percent2.toInt(), true)
            } else {
                holder.seek_bar2.progress = percent2.toInt()
            }
            holder.tv_percent2.text = "%" + percent2.toInt()

            if (sizeOptions > 2) {
                val percent3 = (result.poll_votes!!["2"].toString().toDouble() / result.votes) * 100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar3.setProgress(percent3.toInt(), true)
                } else {
                    holder.seek_bar3.progress = percent3.toInt()
                }
                holder.tv_percent3.text = "%" + percent3.toInt()
            }

            if (sizeOptions > 3) {
                val percent4 = (result.poll_votes!!["3"].toString().toDouble() / result.votes) * 100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar4.setProgress(percent4.toInt(), true)
                } else {
                    holder.seek_bar4.progress = percent4.toInt()
                }
                holder.tv_percent4.text = "%" + percent4.toInt()
            }

            if (sizeOptions > 4) {
                val percent5 = (result.poll_votes!!["4"].toString().toDouble() / result.votes) * 100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar5.setProgress(percent5.toInt(), true)
                } else {
                    holder.seek_bar5.progress = percent5.toInt()
                }
                holder.tv_percent5.text = "%" + percent5.toInt()
            }

        }
    }

    private fun showDialogLogin() {
        val dialogBuilder = AlertDialog.Builder(context)
        val dialogLoginView = LayoutInflater.from(context).inflate(R.layout.login_alert_dialog, null)
        val btnLogin = dialogLoginView.findViewById<Button>(R.id.btn_login_dialog)
        val textLogin = dialogLoginView.findViewById<TextView>(R.id.text_login_dialog)
        textLogin.text = "يرجى تسجيل الدخول"
        dialogBuilder.setView(dialogLoginView)
        val dialog = dialogBuilder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        btnLogin.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    private fun showDialogReport(postId: String){
        val dialogBuilder = AlertDialog.Builder(context)
        val dialogLoginView = LayoutInflater.from(context).inflate(R.layout.layout_report, null)
        val tvTitle = dialogLoginView.findViewById<TextView>(R.id.text_report)
        val btnSendReport = dialogLoginView.findViewById<Button>(R.id.btn_send_report)
        val edReport = dialogLoginView.findViewById<EditText>(R.id.ed_report)
        val pbProgressBar = dialogLoginView.findViewById<ProgressBar>(R.id.progress_report)
        dialogBuilder.setView(dialogLoginView)
        tvTitle.text = "الإبلاغ عن هذه المشاركة"
        val dialog = dialogBuilder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        btnSendReport.setOnClickListener {
            if(!Common.isInternetAvailable(context)){
                Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if(edReport.text.toString().isEmpty() || edReport.text.toString().isBlank()){
                Toast.makeText(context, "الرجاء كتابة المشكلة", Toast.LENGTH_SHORT).show()
            } else {
                pbProgressBar.visibility = VISIBLE
                btnSendReport.visibility = GONE
                val firebaseUser = auth.currentUser!!
                // A user may report a post only once; if the check fails, the report is sent anyway
                db.collection(Common.POSTS_COLLECTION).document(postId)
                    .collection("reports")
                    .whereEqualTo("uid", firebaseUser.uid)
                    .limit(1)
                    .get().addOnSuccessListener { reportDoc ->
                        if(reportDoc.isEmpty)    sendProblem(edReport.text.toString(), dialog, pbProgressBar, btnSendReport, postId)
                        else {
                            dialog.dismiss()
                            Toast.makeText(context, "لقد قمت بإبلاغ عن هذه المشاركة من قبل!", Toast.LENGTH_SHORT).show()
                        }
                    }.addOnFailureListener {
                        sendProblem(edReport.text.toString(), dialog, pbProgressBar, btnSendReport, postId)
                    }
            }
        }
    }

    private fun sendProblem(message: String,
                            dialog: AlertDialog,
                            progressBar: ProgressBar,
                            btnSend: Button,
                            postId: String
    ) {
        try {
            progressBar.visibility = VISIBLE
            btnSend.visibility = GONE
            val firebaseUser = auth.currentUser!!
            val report: MutableMap<String, Any> = mutableMapOf()
            report["uid"] = firebaseUser.uid
            report["post_id"] = postId
            report["reported_at"] = FieldValue.serverTimestamp()
            report["message"] = message

            // Add a new document with a generated ID
            db.collection(Common.POSTS_COLLECTION).document(postId)
                .collection("reports").document()
                .set(report)
                .addOnCompleteListener {
                     btnSend.visibility = VISIBLE
                    if (it.isSuccessful){
                      progressBar.visibility = GONE
                        Toast.makeText(context,"تم الارسال بنجاح",Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        db.collection(Common.POSTS_COLLECTION).document(postId).update("reports", FieldValue.increment(1))
                    }else{
                       progressBar.visibility = GONE
                        Log.d(TAG, it.exception?.message.toString())
                        Toast.makeText(context,"خطأ في الارسال حاول مرة اخرى !",Toast.LENGTH_SHORT).show()
                    }
                }
        }catch (error:Exception){

        }

    }

    private fun getUserInfo(){
            db.collection("users").document(auth.currentUser!!.uid)
                .get().addOnSuccessListener {
                    Common.name = it.get("name").toString()
                    Common.username = it.get("username").toString()
                    Common.pictureUrl = it.get("profile_picture").toString()
                }
    }

        /**
         * Optimistic like: the counter on screen goes up at once, before Firestore confirms, and
         * the completion listener reverts it if the write fails.
         */
        private fun addLike(resultItems: Post, tvLikes: TextView, position: Int, likeButton: LikeButton) {
        val postRef = resultItems.document_reference
        if (postRef != null) {
            try {
                // The count comes from the displayed text, not from the Post, with every non-digit
                // removed: "1,234" becomes 1234. If the text has no digits, toInt throws, and the
                // outer catch ends the call before any write is sent.
                val likesAmount = tvLikes.text.toString().replace("[^0-9]".toRegex(), "").toInt()
                val newLikesAmount = likesAmount + 1
                if (newLikesAmount > 0) {
                    // The new value is formatted with US grouping (1235 becomes "1,235"), so the
                    // digit-stripping parse above can read it back later.
                    tvLikes.text = NumberFormat.getNumberInstance(Locale.US).format(newLikesAmount).toString()
                } else {
                    tvLikes.text = "0"
                }

                // Both fields change in one update call, so the count and the uid array are
                // written together in a single write.
                postRef.update(
                    "likes",
                    FieldValue.increment(1),
                    "users_likes",
                    FieldValue.arrayUnion(auth.currentUser!!.uid)
                )
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Keeps the cached Post in step with the server, so a later rebind
                            // shows the liked state. The catch covers a position that no longer
                            // exists or an item that is not a Post.
                            try {
                                (listItems[position] as Post).users_likes?.add(auth.currentUser!!.uid)
                            } catch (_: Exception) {}

                            // Common.lastReplyComment holds the id of the last post that got a
                            // like notification. Liking post A, unliking it and liking it again
                            // sends only once. Liking B in between resets it, so A notifies again.
                            if (Common.lastReplyComment!= resultItems.document_reference!!.id) {
                                Common.lastReplyComment=resultItems.document_reference!!.id
                                // serverTimestamp is a sentinel that Firestore replaces with the
                                // server's time when the notification document is written.
                                val timestamp = FieldValue.serverTimestamp()
                                sendAndSaveNotification(resultItems, timestamp)
                            }
                        } else {
                            // Reverts the optimistic +1 by reading whatever the counter shows now
                            // and subtracting one, never going below 0.
                            val likesAmount =
                                tvLikes.text.toString().replace("[^0-9]".toRegex(), "").toInt()
                            val newLikesAmount = likesAmount - 1
                            if (newLikesAmount >= 0) {
                                tvLikes.text =
                                    NumberFormat.getNumberInstance(Locale.US).format(newLikesAmount)
                                        .toString()
                            } else {
                                tvLikes.text = "0"
                            }
                            // Unchecks the toggle so it matches the server state after the failed
                            // write.
                            likeButton.isLiked = false
                            Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }

            } catch (_: Exception) {
            }
        }

    }

        /**
         * Mirror of addLike: the counter drops by one right away, and the uid is removed from
         * users_likes. No notification is sent.
         */
        private fun removeLike(
        resultItems: Post,
        tvLikes: TextView,
        position: Int,
        likeButton: LikeButton
    ) {
        val postRef = resultItems.document_reference
        if (postRef != null) {
            try {
                // Same parse as in addLike. The >= 0 check lets a counter showing "1" drop to "0",
                // and anything lower is clamped to "0".
                val likesAmount = tvLikes.text.toString().replace("[^0-9]".toRegex(), "").toInt()
                val newLikesAmount = likesAmount - 1
                if (newLikesAmount >= 0) {
                    tvLikes.text = NumberFormat.getNumberInstance(Locale.US).format(newLikesAmount).toString()
                } else {
                    tvLikes.text = "0"
                }

                postRef.update(
                    "likes",
                    FieldValue.increment(-1),
                    "users_likes",
                    FieldValue.arrayRemove(auth.currentUser!!.uid)
                )
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Removes the uid from the cached users_likes list. Like the add path,
                            // a stale position or a non-Post item is ignored.
                            try {
                                (listItems[position] as Post).users_likes?.remove(auth.currentUser!!.uid)
                            } catch (_: Exception) {}
                        } else {
                            val likesAmount =
                                tvLikes.text.toString().replace("[^0-9]".toRegex(), "").toInt()
                            val newLikesAmount = likesAmount + 1
                            if (newLikesAmount > 0) {
                                tvLikes.text =
                                    NumberFormat.getNumberInstance(Locale.US).format(newLikesAmount)
                                        .toString()
                            } else {
                                tvLikes.text = "0"
                            }
                            Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT)
                                .show()
                            likeButton.isLiked = true
                        }
                    }

            } catch (_: Exception) {
            }
        }

    }

    /**
     * Same optimistic pattern as addLike, applied to the dislikes field and the users_dislikes
     * array. It never triggers a notification.
     */
    private fun addDisLike(resultItems: Post, tvDisLikes: TextView, position: Int, likeButton: LikeButton) {
        val postRef = resultItems.document_reference
        if (postRef != null) {
            try {
                val disLikesAmount =
                    tvDisLikes.text.toString().replace("[^0-9]".toRegex(), "").toInt()
                // Despite its name, this holds the new dislike count. A displayed "0" becomes 1,
                // which passes the > 0 check.
                val newLikesAmount = disLikesAmount + 1
                if (newLikesAmount > 0) {
                    tvDisLikes.text = NumberFormat.getNumberInstance(Locale.US).format(newLikesAmount).toString()
                } else {
                    tvDisLikes.text = "0"
                }

                postRef.update(
                    "dislikes",
                    FieldValue.increment(1),
                    "users_dislikes",
                    FieldValue.arrayUnion(auth.currentUser!!.uid)
                )
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            try {
                                (listItems[position] as Post).users_dislikes?.add(auth.currentUser!!.uid)
                            } catch (_: Exception) {}
                        } else {
                            // On failure the dislike counter is decremented back, floored at 0,
                            // and the toggle is cleared.
                            val likesAmount = tvDisLikes.text.toString()
                                .replace("[^0-9]".toRegex(), "").toInt()
                            val newLikesAmount = likesAmount - 1
                            if (newLikesAmount >= 0) {
                                tvDisLikes.text =
                                    NumberFormat.getNumberInstance(Locale.US).format(newLikesAmount)
                                        .toString()
                            } else {
                                tvDisLikes.text = "0"
                            }
                            Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT)
                                .show()
                            likeButton.isLiked = false
                        }
                    }

            } catch (_: Exception) {
            }
        }

    }

        /**
         * Undoes a dislike. The counter drops first, then dislikes is decremented and the uid is
         * removed from users_dislikes in one update.
         */
        private fun removeDisLike(
        resultItems: Post,
        tvDisLikes: TextView,
        position: Int,
        likeButton: LikeButton
    ) {
        val postRef = resultItems.document_reference
        if (postRef != null) {
            try {
                val disLikesAmount =
                    tvDisLikes.text.toString().replace("[^0-9]".toRegex(), "").toInt()
                val newLikesAmount = disLikesAmount - 1
                if (newLikesAmount >= 0) {
                    tvDisLikes.text =
                        NumberFormat.getNumberInstance(Locale.US).format(newLikesAmount).toString()
                } else {
                    tvDisLikes.text = "0"
                }


                postRef.update(
                    "dislikes",
                    FieldValue.increment(-1),
                    "users_dislikes",
                    FieldValue.arrayRemove(auth.currentUser!!.uid)
                )
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Drops the uid from the cached users_dislikes list once the server
                            // has confirmed.
                            try {
                                (listItems[position] as Post).users_dislikes?.remove(auth.currentUser!!.uid)
                            } catch (_: Exception) {}
                        } else {
                            // Failure path: adds the one back to the counter and sets the toggle
                            // to liked again.
                            val likesAmount =
                                tvDisLikes.text.toString().replace("[^0-9]".toRegex(), "").toInt()
                            val newLikesAmount = likesAmount + 1
                            if (newLikesAmount > 0) {
                                tvDisLikes.text =
                                    NumberFormat.getNumberInstance(Locale.US).format(newLikesAmount)
                                        .toString()
                            } else {
                                tvDisLikes.text = "0"
                            }
                            Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT)
                                .show()
                            likeButton.isLiked = true
                        }
                    }

            } catch (_: Exception) {
            }
        }

    }

    /**
     * Shows the dialog first, in its loading state, and then asks Firebase Dynamic Links to
     * shorten a long link. The success and failure listeners update the same binding afterwards.
     */
    private fun createDynamicLink(item: Post) {
        val dialogBuilder = AlertDialog.Builder(context)
        val btnBinding = LayoutDynamicLinkBinding.inflate(LayoutInflater.from(context))

        dialogBuilder.setView(btnBinding.root)
        val dialog = dialogBuilder.create()
        // The custom animation and transparent window background are set after create(), because
        // the window exists only from that point.
        dialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // Builds the long dynamic link from query parameters: the site URL with the post id as the
        // deep link, apn set to this app's package, afl set to the site as fallback, sd as the
        // description, and si as the publisher's picture.
        val generatedUrl = "https://share-links.example/?link=" +
                Common.WEB_SITE +
                "?id=${item.post_id}+5&apn=${context.packageName}&afl=${Common.WEB_SITE}" +
                "&st=&sd=Animefire&si=${item.user_picture_url}"


        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(Uri.parse(generatedUrl))
            .buildShortDynamicLink()
            .addOnSuccessListener { shortyLink ->
                val shortLink = shortyLink.shortLink
                // The preview link is only logged. Only the short link is shown and copied.
                val flowchartLink = shortyLink.previewLink
                Log.d("createDynamicLink", shortLink.toString())
                Log.d("createDynamicLink2", flowchartLink.toString())

                // Success state: the progress indicator is removed, and the short link text and
                // copy button are shown.
                btnBinding.tvCratingDynamicLink.text = "تم إنشاء رابط مختصر"
                btnBinding.tvDynamicLink.visibility = View.VISIBLE
                btnBinding.tvDynamicLink.text = shortLink.toString()
                btnBinding.btnCopyLink.visibility = View.VISIBLE
                btnBinding.progressCratingDynamicLink.visibility = View.GONE

                // The copy handler is attached only here, so it always copies the link this
                // request returned.
                btnBinding.btnCopyLink.setOnClickListener {
                    try {
                        val clipboard: ClipboardManager =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", shortLink.toString())
                        // Puts the short link on the clipboard as plain text and closes the
                        // dialog. Any exception is only logged.
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(context, "تم نسخ الرابط", Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    } catch (ex: Exception) {
                        Log.d("createDynamicLink", ex.message.toString())
                    }
                }

            }.addOnFailureListener {
                // Failure state: the link and copy button are hidden, and the title shows an error
                // message.
                btnBinding.tvCratingDynamicLink.text = "حدث خطأ يرجى إعادة المحاولة"
                btnBinding.progressCratingDynamicLink.visibility = View.INVISIBLE
                btnBinding.tvDynamicLink.visibility = View.GONE
                btnBinding.btnCopyLink.visibility = View.GONE
                Log.d("createDynamicLink", "error")
                Toast.makeText(context, "حدث خطأ في إنشاء الرابط حاول مرة اخرى", Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Sends a push message to the post's publisher and then stores a matching notification
     * document.
     */
    private fun sendAndSaveNotification(resultItems: Post, timestamp: FieldValue) {
        // Common.name is compared with the literal string "null", not with a null reference. When
        // it matches, the title leaves out the sender's name.
        val notificationTitle = if (Common.name=="null"){
            "أعجب بمشاركتك"

        }else{
            "أعجب ${Common.name} بمشاركتك"
        }
        // Uses the post text as the body and targets the publisher's stored device token.
        val notification = PushNotification(
            NotificationData(notificationTitle, resultItems.post_content,true,false),
            resultItems.user_token
        )
        sendNotification(notification)
        // The document id is "liked-" followed by the post id, so each post has one
        // like-notification slot per publisher. Another like on the same post overwrites it
        // instead of adding a new one.
        val referenceNotification = db.collection("users").document(resultItems.publisher_id).collection("notifications").document("liked-${resultItems.document_reference!!.id}")
        val notificationHashMap = hashMapOf(
            "senderId" to auth.currentUser!!.uid,
            "typeNotification" to "post",
            "name" to if (Common.name=="null"){
                ""
            }else{
                // Matches the title logic: an empty name is stored when Common.name is the string
                // "null".
                Common.name
            },
            "time" to timestamp,
            "idAnime" to "",
            "type" to "post",
            "id" to resultItems.document_reference!!.id,
            "documentReference" to resultItems.document_reference!!,
            "referenceNotification" to referenceNotification
        )
        // set replaces the whole document. The stored referenceNotification field points at this
        // same document, so whoever reads the notification can find and change it.
        referenceNotification.set(notificationHashMap)
    }

    private fun sendNotification(notification: PushNotification): Job =
        CoroutineScope(Dispatchers.IO).launch {
            sendPushNotification(notification)
        }

    fun addNullData() {
        try {
            // The null always goes at the end, so with 5 entries it lands at index 5 and position
            // 5 is reported inserted.
            listItems.add(null)
            notifyItemInserted(listItems.size - 1)
        } catch (_: Exception) {
        }
    }

    fun removeNull() {
        try {
            // This removes the last entry whether or not it is null; on an empty list removeAt(-1)
            // throws, the catch swallows it, and no notification is sent.
            listItems.removeAt(listItems.size - 1)
            // After removal the new size equals the removed index, e.g. 6 entries become 5 and
            // position 5 is reported removed.
            notifyItemRemoved(listItems.size)
        } catch (_: Exception) {
        }
    }

    fun addData(integersList: ArrayList<Any?>) {
        try {
            listItems.addAll(integersList)
            // The whole page is reported: 10 existing entries plus 3 new ones give
            // notifyItemRangeInserted(10, 3).
            notifyItemRangeInserted(listItems.size - integersList.size, integersList.size)
        } catch (_: Exception) {
        }
    }

    override fun getItemCount(): Int {
        // Null entries count as rows, so a trailing null adds one to the count.
        return listItems.size
    }

    // Touch listener that consumes every event; all five poll bars share it.
    private fun consumePollBarTouch(v: View, event: MotionEvent): Boolean {
        /**
         * Returning true means the touched view's own onTouchEvent is never called, so a SeekBar
         * given this handler cannot be dragged by the user.
         */
        return true
    }
}
