/*
 * Backs a RecyclerView that shows one comment thread. Position 0 is always the main comment, later
 * positions are replies, and null entries render as a loading row for paging. Binding wires each
 * row to Firestore. Like and dislike toggles change the counter text at once, then write an
 * increment plus the user id into the comment document, and restore the text and toggle if the
 * write fails. Row menus route to the edit, delete, supervisor hide and report flows, each
 * checking sign-in first. Binding the main comment stores its sender id and push token in adapter
 * fields, which the main-comment vote paths later use to write notification records.
 */
package org.syrovik.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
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
import org.syrovik.Models.Comment
import org.syrovik.R
import org.syrovik.Utils.AlertDeleteComment
import org.syrovik.Utils.Common
import org.syrovik.Utils.GetUserByUsername
import org.syrovik.Utils.ReceiveDynamicLinks
import org.syrovik.Utils.TimeAgo
import org.syrovik.databinding.LayoutEditCommentBinding
import org.syrovik.glide.GlideApp
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification
import org.syrovik.ui.comments.CommentsFragment
import org.syrovik.ui.comments.ReplyCommentFragment
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * listItems keeps the caller's list object rather than a copy, so insertItem, addData,
 * addNullData, removeNull and deleteComment change that same list in place. context is used for
 * dialogs, toasts, Glide and startActivity, and deleteMainComment casts it to Activity.
 */
class ReplayCommentAdapter(
    private val context: Context,
    private var listItems: MutableList<Any?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until onItemClickListener is called. The reply button in ItemReplyViewHolder forwards
     * clicks only once it is set, and otherwise just logs.
     */
    private var mListener: OnItemClickListener? = null
    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder. Any code other than ITEM
     * or MAIN_COMMENT inflates the loading layout.
     */
    val ITEM = 0
    val LOADING = 1
    val MAIN_COMMENT = 2

    /**
     * Both are filled by setData when the main comment at position 0 is bound, and read by
     * sendAndSaveNotification. A notification for a main-comment vote therefore depends on that
     * row having been bound first. Until then receiverId stays null and nothing is sent.
     */
    private var senderToken: String? = null
    private var receiverId: String? = null

    /**
     * Shared Firebase singletons. Reply rows read auth.currentUser fresh inside each handler,
     * while setData captures it once per bind.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    var TAG = "replayCommentAdapter"

    /**
     * The null check comes first, so a null at index 0 would still render as loading. Otherwise
     * only index 0 is the main comment. Example: [main, reply, reply, null] gives MAIN_COMMENT,
     * ITEM, ITEM, LOADING.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) {
            when (position) {
                0 -> MAIN_COMMENT
                else -> ITEM
            }
        } else {
            LOADING
        }
    }

    // firebase storage
    private val storageReference = FirebaseStorage.getInstance().reference

    /**
     * Holds the views of one reply row. The reply-button click is wired once, when the holder is
     * created rather than on each bind, so it looks up the item through bindingAdapterPosition at
     * click time.
     */
    inner class ItemReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val userImage: CircleImageView = view.findViewById(R.id.userImageReply)
        val tvUserName: TextView = view.findViewById(R.id.tvUserNameReply)
        val tvNewUsernameReply: TextView = view.findViewById(R.id.tvNewUsernameReply)
        val tvCommentDate: TextView = view.findViewById(R.id.tvCommentDateReply)
        val tvComment: ExpandableTextView = view.findViewById(R.id.tvCommentReply)
        val btnLike: LikeButton = view.findViewById(R.id.icLikeReply)
        val btnDislike: LikeButton = view.findViewById(R.id.icDislikeReply)
        val tvCountLikes: TextView = view.findViewById(R.id.tvCountLikesReply)
        val tvCountDislikes: TextView = view.findViewById(R.id.tvCountDislikesReply)

        val tvAdminReply: TextView = view.findViewById(R.id.tvAdminReply)

        val btnMenu: ImageView = view.findViewById(R.id.btn_reply_comment_menu)
        val btnReplyComment: ImageView = view.findViewById(R.id.btnReplyComment)

        val crownImageCommentReply: ImageView = view.findViewById(R.id.crownImageCommentReply)

        init {
            btnReplyComment.setOnClickListener {
                try {
                    // bindingAdapterPosition is NO_POSITION while the holder is being removed.
                    // Casting a null loading entry to Comment throws, and the catch below turns
                    // that into a log line.
                    val position = bindingAdapterPosition
                    if (mListener != null && position != RecyclerView.NO_POSITION) {
                        val resultItems = listItems[position] as Comment
                        mListener!!.onItemClick(resultItems)
                    } else {
                        Log.d(TAG, "no position")
                    }
                } catch (e: Exception) {
                    Log.d(TAG, e.message + "")
                }
            }
        }
    }

    /**
     * Views of the main comment row, inflated from item_reply_comment_main. Several ids match the
     * reply layout's ids. All listeners on this row are set in setData.
     */
    inner class ItemMainReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userImageReply: CircleImageView = view.findViewById(R.id.userImageReplyMain)
        val tvUserNameReply: TextView = view.findViewById(R.id.tvUserNameReply)
        val tvNewUsernameMainComment: TextView = view.findViewById(R.id.tvNewUsernameMainComment)
        val tvCommentDateReply: TextView = view.findViewById(R.id.tvCommentDateReply)
        val tvCommentReply: ExpandableTextView = view.findViewById(R.id.tvCommentReply)
        val icLikeReply: LikeButton = view.findViewById(R.id.icLikeReply)
        val icDislikeReply: LikeButton = view.findViewById(R.id.icDislikeReply)
        val tvCountLikesReply: TextView = view.findViewById(R.id.tvCountLikesReply)
        val tvCountDislikesReply: TextView = view.findViewById(R.id.tvCountDislikesReply)

        val tvAdminReply: TextView = view.findViewById(R.id.tvAdminReply)

        val btnReplyCommentMenu: ImageView = view.findViewById(R.id.btn_reply_comment_menu)
        val btnReplyComment: ImageView = view.findViewById(R.id.btnReplyComment)
        val crownImageMainCommentReply: ImageView = view.findViewById(R.id.crownImageMainCommentReply)
    }

    /**
     * Empty holder for the loading footer. Nothing binds it, because onBindViewHolder skips null
     * entries.
     */
    inner class ReplyLoadingViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

    }

    /**
     * Only ITEM and MAIN_COMMENT are matched explicitly, so LOADING and any unknown code fall
     * through to the loading layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reply_comment, parent, false)
            ItemReplyViewHolder(view)
        } else if (viewType == MAIN_COMMENT) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reply_comment_main, parent, false)
            ItemMainReplyViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.loading_layout, parent, false)
            ReplyLoadingViewHolder(view)
        }
    }

    /**
     * Null loading entries are counted too, so the footer takes a row of its own.
     */
    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * Null entries are skipped, leaving the loading holder as inflated. Position 0 is handed to
     * setData. Every other position binds the reply row here and installs fresh listeners that
     * capture this resultItems and this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listItems[position] != null) {
            val resultItems = listItems[position] as Comment

            if (position == 0) {
                setData(resultItems, holder as ItemMainReplyViewHolder, position)
            } else {
                (holder as ItemReplyViewHolder).apply {
                    // The admin list is checked before the supervisor list, so a sender in both
                    // gets the admin label and the crown. Every branch sets label visibility,
                    // crown visibility and border colour, because holders are recycled between
                    // rows and would otherwise keep the previous row's badge.
                    if (Common.admin != null && Common.admin!!.contains(resultItems.senderId)) {
                        tvAdminReply.text = "الإدارة"
                        tvAdminReply.visibility = View.VISIBLE
                        crownImageCommentReply.visibility = View.VISIBLE

                        // getColor with a Theme argument exists only from API 23; older devices
                        // use the deprecated one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            userImage.setBorderColor(context.resources.getColor(R.color.color_crown,null))
                        } else {
                            @Suppress("DEPRECATION")
                            userImage.setBorderColor(context.resources.getColor(R.color.color_crown))
                        }
                    } else if (Common.supervisors != null && Common.supervisors!!.contains(resultItems.senderId)){
                        tvAdminReply.text = "مشرف"
                        tvAdminReply.visibility = View.VISIBLE
                        crownImageCommentReply.visibility = View.GONE

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            userImage.setBorderColor(context.resources.getColor(R.color.backgroundCardView,null))
                        } else {
                            @Suppress("DEPRECATION")
                            userImage.setBorderColor(context.resources.getColor(R.color.backgroundCardView))
                        }

                    }else {
                        tvAdminReply.visibility = View.GONE
                        crownImageCommentReply.visibility = View.GONE

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            userImage.setBorderColor(context.resources.getColor(R.color.backgroundCardView,null))
                        } else {
                            @Suppress("DEPRECATION")
                            userImage.setBorderColor(context.resources.getColor(R.color.backgroundCardView))
                        }
                    }

                    // Both toggles are reset before the vote checks below, so a recycled holder
                    // never keeps the previous row's toggle state.
                    btnLike.isLiked = false
                    btnDislike.isLiked = false
                    tvUserName.text = resultItems.name
                    // Both an empty value and the literal text null hide the handle. Any other
                    // value is shown with an @ prefix, so abc displays as @abc.
                    if (resultItems.username == "null" || resultItems.username == ""){
                        tvNewUsernameReply.visibility = View.GONE
                    } else {
                        tvNewUsernameReply.text = "@${resultItems.username}"
                        tvNewUsernameReply.visibility = View.VISIBLE
                    }
                    // Builds a Storage path from the sender id. showImage decides whether to load
                    // this reference or a stored picture URL.
                    val ref = storageReference.child("/users/" + resultItems.senderId + "/myPictures/profile_picture")
                    showImage(ref,resultItems,holder)

                    // Opens ActivityFragment with fragment code 22, passing the sender's uid and
                    // name as extras.
                    userImage.setOnClickListener {
                        val intent = Intent(context, ActivityFragment::class.java)
                        intent.putExtra("fragment", 22)
                        intent.putExtra("uid", resultItems.senderId)
                        intent.putExtra("name", resultItems.name)
                        context.startActivity(intent)
                    }

                    // A negative stored count displays as 0. Locale.US formatting adds comma
                    // grouping, so 1234 shows as 1,234; addLike and the other counter helpers
                    // strip those commas again before parsing.
                    if (resultItems.likes < 0) {
                        tvCountLikes.text = "0"
                    } else {
                        tvCountLikes.text = NumberFormat.getNumberInstance(Locale.US).format(resultItems.likes)
                    }
                    if (resultItems.dislikes < 0) {
                        tvCountDislikes.text = "0"
                    } else {
                        tvCountDislikes.text =
                            NumberFormat.getNumberInstance(Locale.US).format(resultItems.dislikes)
                    }

                    // The Calendar round trip yields the same epoch milliseconds as the Firestore
                    // Timestamp, and TimeAgo turns them into relative text. With no timestamp,
                    // only the current user's own reply gets the fixed recent-time label. For
                    // anyone else the date view keeps the text it already had.
                    if (resultItems.timestamp != null) {
                        val c = Calendar.getInstance()
                        c.timeInMillis = resultItems.timestamp!!.toDate().time
                        val a = TimeAgo()
                        val d = a.covertTimeToText(c.time.time)
                        tvCommentDate.text = d
                    }else{
                        if (auth.currentUser != null && resultItems.senderId == auth.currentUser!!.uid){
                            tvCommentDate.text = "منذ لحظات"
                        }
                    }

                    // Own replies start unliked. The membership checks below can still turn a
                    // toggle on when the user's id appears in a vote list.
                    if (auth.currentUser != null) {
                        if (resultItems.senderId == auth.currentUser!!.uid) {
                            btnLike.isLiked = false
                            btnDislike.isLiked = false
                        }
                    }
                    try {
                        // A toggle turns on when the current uid is in users_likes or
                        // users_dislikes. If the stored count is below 1 while the user is listed,
                        // the counter shows 1, so an active toggle never sits beside a zero.
                        if (resultItems.users_likes != null && resultItems.users_likes!!.size >= 1 && auth.currentUser != null) {
                            if (resultItems.users_likes!!.contains(auth.currentUser!!.uid)) {
                                (holder).btnLike.isLiked = true
                                if (resultItems.likes < 1) {
                                    (holder).tvCountLikes.text = "1"
                                }
                            }
                        }
                        if (resultItems.users_dislikes != null && resultItems.users_dislikes!!.size >= 1 && auth.currentUser != null) {
                            if (resultItems.users_dislikes!!.contains(auth.currentUser!!.uid)) {
                                (holder).btnDislike.isLiked = true
                                if (resultItems.dislikes < 1) {
                                    (holder).tvCountDislikes.text = "1"
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.d("asd", "error-> $position: ${e.message}")
                    }

                    // setContent lets the ExpandableTextView detect links and mentions. The
                    // listener receives the detected type and the matched text.
                    holder.tvComment.setContent(resultItems.comment)
                    holder.tvComment.setLinkClickListener { type, content, _ ->
                        if (type == LinkType.LINK_TYPE) {
                            // Links on the app's dynamic-link host go through ReceiveDynamicLinks.
                            // Other links go to whatever app handles ACTION_VIEW. The empty catch
                            // swallows failures such as ActivityNotFoundException when no app can
                            // open the link.
                            try {
                                if (content.contains("animfire.page.link")){
                                    val i = Intent(
                                        Intent.ACTION_VIEW, Uri.parse(content)
                                    )
                                    ReceiveDynamicLinks().receiveDynamicLinks(context, i, content)
                                } else {
                                    val i = Intent(
                                        Intent.ACTION_VIEW, Uri.parse(content)
                                    )
                                    context.startActivity(i)
                                }
                            } catch (_: Exception) {
                            }
                        } else if (type == LinkType.MENTION_TYPE) {
                            // Every @ is removed, and the rest must fully match letters, digits
                            // and underscore before a lookup is made. Example: @user_1 becomes
                            // user_1 and is looked up, while @a.b fails the match and is ignored.
                            try {
                                val username = content.replace("@", "")
                                val pattern = Pattern.compile("[a-zA-Z0-9_]+")
                                val matcher = pattern.matcher(username)
                                if (matcher.matches())
                                    GetUserByUsername.getUsername(username, context)

                            } catch (_: Exception) {
                            }

                        }
                    }

                    // The popup is built on every click. The reply entry is always hidden on reply
                    // rows. Edit and delete are made visible only for the reply's sender, and the
                    // supervisor entry only when the signed-in uid is in Common.supervisors.
                    holder.btnMenu.setOnClickListener {
                        val popupMenu = PopupMenu(context, it)
                        popupMenu.inflate(R.menu.comment_menu)
                        popupMenu.show()
                        popupMenu.menu.findItem(R.id.replay_comment).isVisible = false
                        if (auth.currentUser != null) {
                            if (resultItems.senderId == auth.currentUser!!.uid) {
                                popupMenu.menu.findItem(R.id.edit_comment).isVisible = true
                                popupMenu.menu.findItem(R.id.delete_comment).isVisible = true
                            }
                            popupMenu.menu.findItem(R.id.delete_comment_supervisor).isVisible =
                                Common.supervisors != null && Common.supervisors!!.contains(
                                    auth.currentUser!!.uid
                                )
                        }

                        // Each action checks sign-in again at click time, because the user may
                        // have signed out after the menu was built. Every handled action returns
                        // true to consume the click.
                        popupMenu.setOnMenuItemClickListener { menuItem ->
                            when (menuItem.itemId) {
                                R.id.delete_comment -> {
                                    if (auth.currentUser == null) {
                                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                                    } else {
                                        deleteComment(resultItems, position)
                                    }
                                    true
                                }
                                R.id.delete_comment_supervisor -> {
                                    // Supervisor rights are checked again here against
                                    // Common.supervisors, not only through menu visibility.
                                    // AlertDeleteComment performs the hide, with reply as the kind
                                    // argument.
                                    if (auth.currentUser == null || Common.supervisors == null || !Common.supervisors!!.contains(
                                            auth.currentUser!!.uid)){
                                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                                    } else {

                                        AlertDeleteComment.hideComment(
                                            context,
                                            auth.currentUser!!.uid,
                                            resultItems,
                                            "reply"
                                        )

                                    }
                                    true
                                }
                                R.id.edit_comment -> {
                                    if (auth.currentUser == null) {
                                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                                    } else {
                                        editComment(resultItems, (holder).tvComment)
                                    }
                                    true
                                }
                                R.id.report_comment -> {
                                    if (auth.currentUser == null) {
                                        showDialogLogin()
                                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                                    } else {
                                        showDialogReport(resultItems)
                                    }
                                    true
                                }
                                else -> false
                            }
                        }
                    }

                    // Like toggle for a reply. The toggle has already changed state when this
                    // callback runs, so every rejection path sets isLiked back to its previous
                    // value.
                    holder.btnLike.setOnLikeListener(object : OnLikeListener {
                        override fun liked(likeButton: LikeButton) {
                            if (!Common.isInternetAvailable(context)){
                                likeButton.isLiked = false
                                Toast.makeText(context,context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                return
                            }

                            if (auth.currentUser == null) {
                                likeButton.isLiked = false
                                showDialogLogin()
                                Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                            } else if (resultItems.senderId == auth.currentUser!!.uid) {
                                likeButton.isLiked = false
                                Toast.makeText(context, "لا يمكنك الاعجاب بتعليقك", Toast.LENGTH_SHORT).show()
                            } else {
                                // A like and a dislike are mutually exclusive. An active dislike
                                // is cleared on screen and in Firestore before the like is added.
                                if (holder.btnDislike.isLiked) {
                                    holder.btnDislike.isLiked = false
                                    removeDisLike(
                                        resultItems,
                                        holder.tvCountDislikes,
                                        holder.bindingAdapterPosition,
                                        holder.btnDislike
                                    )
                                }
                                // While Common.name still holds the text null, the profile is
                                // fetched in the background. addLike does not wait for that fetch.
                                if (Common.name == "null") {
                                    getUserInfo()
                                }

                                // The position is read at click time. The completion callback
                                // updates the list entry found at that index when the write
                                // finishes.
                                addLike(
                                    resultItems,
                                    holder.tvCountLikes,
                                    holder.bindingAdapterPosition,
                                    likeButton
                                )
                            }
                        }

                        // Unliking while offline or signed out turns the toggle back on. Otherwise
                        // removeLike decrements the counter and restores it if the write fails.
                        override fun unLiked(likeButton: LikeButton) {
                            if (!Common.isInternetAvailable(context)){
                                likeButton.isLiked = true
                                Toast.makeText(context,context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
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
                                removeLike(
                                    resultItems,
                                    holder.tvCountLikes,
                                    holder.bindingAdapterPosition,
                                    likeButton
                                )
                            }
                        }
                    })

                    // Dislike toggle for a reply. It mirrors the like toggle with the two buttons
                    // and counters swapped, including the refusal on the user's own reply.
                    holder.btnDislike.setOnLikeListener(object : OnLikeListener {
                        override fun liked(likeButton: LikeButton) {
                            if (!Common.isInternetAvailable(context)){
                                likeButton.isLiked = false
                                Toast.makeText(context,context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                return
                            }

                            if (auth.currentUser == null) {
                                likeButton.isLiked = false
                                showDialogLogin()
                                Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                            } else if (resultItems.senderId == auth.currentUser!!.uid) {
                                likeButton.isLiked = false
                                Toast.makeText(context, "لا يمكنك عدم الاعجاب بتعليقك", Toast.LENGTH_SHORT).show()
                            } else {
                                // An active like is cleared on screen and in Firestore before the
                                // dislike is added.
                                if (holder.btnLike.isLiked) {
                                    holder.btnLike.isLiked = false
                                    removeLike(
                                        resultItems, holder.tvCountLikes,
                                        holder.bindingAdapterPosition, holder.btnLike
                                    )
                                }
                                if (Common.name == "null") {
                                    getUserInfo()
                                }
                                addDisLike(
                                    resultItems,
                                    holder.tvCountDislikes,
                                    holder.bindingAdapterPosition,
                                    likeButton
                                )
                            }
                        }

                        // Removing a dislike while offline or signed out turns the toggle back on.
                        // Otherwise removeDisLike decrements the counter.
                        override fun unLiked(likeButton: LikeButton) {
                            if (!Common.isInternetAvailable(context)){
                                likeButton.isLiked = true
                                Toast.makeText(context,context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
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
                                removeDisLike(
                                    resultItems, holder.tvCountDislikes,
                                    holder.bindingAdapterPosition, likeButton
                                )
                            }
                        }
                    })
                }
            }

        }
    }

    /**
     * Chooses the avatar source. If image_path is empty and profile_picture is anything but the
     * text null, that URL is loaded directly. Every other case loads the Storage reference. Only
     * Storage loads follow Common.enabledImagesCache, and they turn disk caching off when it is
     * false. All loads are cropped to 150x150 and fall back to the user drawable on error.
     */
    private fun showImage(ref: StorageReference, resultItems: Comment, holder: ItemReplyViewHolder) {
        if (resultItems.image_path == "") {
            if (resultItems.profile_picture == "null") {

                if (Common.enabledImagesCache) {
                    GlideApp.with(context).load(ref).override(150, 150).centerCrop()
                        .error(R.drawable.user)
                        .placeholder(R.drawable.user).into(holder.userImage)
                } else {
                    // skipMemoryCache(false) keeps the memory cache on, so only disk caching is
                    // turned off.
                    GlideApp.with(context).load(ref)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(false)
                        .override(150, 150).centerCrop()
                        .error(R.drawable.user)
                        .placeholder(R.drawable.user).into(holder.userImage)
                }
            } else {
                GlideApp.with(context).load(resultItems.profile_picture)
                    .override(150, 150).centerCrop().error(R.drawable.user)
                    .placeholder(R.drawable.user).into(holder.userImage)
            }
        } else {
            if (Common.enabledImagesCache) {
                GlideApp.with(context).load(ref)
                    .override(150, 150).centerCrop()
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user).into(holder.userImage)
            } else {
                GlideApp.with(context).load(ref)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .override(150, 150).centerCrop()
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user).into(holder.userImage)
            }
        }
    }

    /**
     * The list opens with index 0 preselected, so checkedItem starts with the code for that
     * option. Choosing an item maps its label to a code: spoiler for the second entry, offensive
     * comment otherwise. reportComment runs only when the positive button is pressed.
     */
    private fun showDialogReport(resultItems: Comment) {
        val items = arrayOf("تعليق مسيء", "حرق الاحداث")
        var checkedItem = "offensive comment"
        MaterialAlertDialogBuilder(context, R.style.MyDialogThemeReport)
            .setTitle("الإبلاغ عن هذا التعليق")
            .setSingleChoiceItems(items, 0) { _, which ->
                checkedItem = if (items[which] == "حرق الاحداث") "spoiler"
                else "offensive comment"
            }
            .setPositiveButton("إبلاغ") { dialog, _ ->
                reportComment(resultItems, checkedItem)
                dialog.dismiss()
            }
            .setNegativeButton("إلغاء") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Shows the sign-in prompt from its own layout, inflated with a null parent because the dialog
     * supplies the container. The transparent window background replaces the default dialog frame.
     * The button dismisses the dialog before opening LoginActivity.
     */
    private fun showDialogLogin() {
        val builderDialog = AlertDialog.Builder(context)
        val myLayout = LayoutInflater.from(context)
        val dialogView = myLayout.inflate(R.layout.login_alert_dialog, null)

        val login = dialogView.findViewById<Button>(R.id.btn_login_dialog)
        dialogView.findViewById<TextView>(R.id.text_login_dialog).text = "يرجى تسجيل الدخول"

        builderDialog.setView(dialogView)
        val alertDialog = builderDialog.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        login.setOnClickListener {
            alertDialog.dismiss()
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Copies the current user's name and picture into Common. Reading a missing field gives null,
     * and toString turns that into the text null, which is the value callers test for; a user with
     * no name field therefore triggers this fetch on every vote. A signed-in user is required, and
     * callers reach this only inside their signed-in branches. Read failures are ignored.
     */
    private fun getUserInfo() {
        db.collection("users")
            .document(auth.currentUser!!.uid).get()
            .addOnSuccessListener { document ->
                Common.name = document["name"].toString()
                Common.pictureUrl = document["profile_picture"].toString()
            }
    }

    /**
     * Optimistic like on a reply. The counter text is raised first, then one update increments
     * likes and adds the uid to users_likes. Example: 1,234 is stripped to 1234, becomes 1235 and
     * shows as 1,235. On success the cached item's users_likes gains the uid, so a rebind shows
     * the toggle on. On failure the text drops by one and the toggle clears. Text that cannot be
     * parsed, such as an empty string, throws before the write, and the outer catch drops the
     * whole action.
     */
    private fun addLike(
        resultItems: Comment,
        tvLikes: TextView,
        position: Int,
        likeButton: LikeButton
    ) {
        // Without a document reference nothing changes, neither the counter nor Firestore.
        if (resultItems.documentReference == null)
            return
        try {
            var likes = tvLikes.text.toString()
            likes = likes.replace("[^0-9]".toRegex(), "")
            val l = Integer.parseInt(likes) + 1
            // After a successful parse l is at least 1, so the 0 branch is reached only if the sum
            // wraps past Int.MAX_VALUE.
            if (l > 0) {
                val numberFormat = NumberFormat.getNumberInstance(Locale.US)
                tvLikes.text = numberFormat.format(l.toLong())
            } else {
                tvLikes.text = "0"
            }
            resultItems.documentReference!!
                .update("likes", FieldValue.increment(1), "users_likes", FieldValue.arrayUnion(auth.currentUser!!.uid))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        try {
                            // The uid is appended only when users_likes already exists, so a
                            // comment loaded without that list gets no local record. The catch
                            // covers an index that no longer holds a Comment.
                            val item = listItems[position] as Comment?
                            if (item!!.users_likes != null)
                                item.users_likes!!.add(auth.currentUser!!.uid)
                        } catch (_: Exception) {
                        }
                    } else {
                        // The rollback re-reads the counter text instead of reusing the earlier
                        // value, so it subtracts from whatever is shown when the failure arrives.
                        // Results below 0 display as 0.
                        var likes1 = tvLikes.text.toString()
                        likes1 = likes1.replace("[^0-9]".toRegex(), "")
                        val l1 = Integer.parseInt(likes1) - 1
                        if (l1 >= 0) {
                            val numberFormat1 = NumberFormat.getNumberInstance(Locale.US)
                            tvLikes.text = numberFormat1.format(l1.toLong())
                        } else {
                            tvLikes.text = "0"
                        }
                        Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        likeButton.isLiked = false
                    }
                }
        }catch (_: Exception){}
    }

    /**
     * Mirror of addLike. The counter drops first and is held at 0, so text 0 gives -1 and still
     * shows 0. The update sends increment -1 and removes the uid with arrayRemove. On success the
     * uid leaves the cached list; on failure one is added back and the toggle is turned on again.
     */
    private fun removeLike(
        resultItems: Comment,
        tvLikes: TextView,
        position: Int,
        likeButton: LikeButton
    ) {
        if (resultItems.documentReference == null)
            return
        try {
            var likes = tvLikes.text.toString()
            likes = likes.replace("[^0-9]".toRegex(), "")
            val l = Integer.parseInt(likes) - 1
            if (l >= 0) {
                val numberFormat = NumberFormat.getNumberInstance(Locale.US)
                tvLikes.text = numberFormat.format(l.toLong())
            } else {
                tvLikes.text = "0"
            }
            resultItems.documentReference!!
                .update("likes", FieldValue.increment(-1), "users_likes", FieldValue.arrayRemove(auth.currentUser!!.uid))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        try {
                            val item = listItems[position] as Comment?
                            if (item!!.users_likes != null)
                                item.users_likes!!.remove(auth.currentUser!!.uid)
                        } catch (_: Exception) {
                        }
                    } else {
                        var likes1 = tvLikes.text.toString()
                        likes1 = likes1.replace("[^0-9]".toRegex(), "")
                        val l1 = Integer.parseInt(likes1) + 1
                        if (l1 > 0) {
                            val numberFormat1 = NumberFormat.getNumberInstance(Locale.US)
                            tvLikes.text = numberFormat1.format(l1.toLong())
                        } else {
                            tvLikes.text = "0"
                        }
                        Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        likeButton.isLiked = true
                    }
                }
        }catch (_: Exception){}
    }

    /**
     * Same optimistic pattern as addLike, applied to the dislikes field and users_dislikes. The ?.
     * chain skips the write if the reference has become null since the check above.
     */
    private fun addDisLike(
        resultItems: Comment,
        tvDisLikes: TextView,
        position: Int,
        likeButton: LikeButton
    ) {
        if (resultItems.documentReference == null)
            return
        try {
            var disLikes = tvDisLikes.text.toString()
            disLikes = disLikes.replace("[^0-9]".toRegex(), "")
            val dl = Integer.parseInt(disLikes) + 1
            if (dl > 0) {
                val numberFormat = NumberFormat.getNumberInstance(Locale.US)
                tvDisLikes.text = numberFormat.format(dl.toLong())
            } else {
                tvDisLikes.text = "0"
            }
            resultItems.documentReference
                ?.update("dislikes", FieldValue.increment(1), "users_dislikes", FieldValue.arrayUnion(auth.currentUser!!.uid))
                ?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // On success the uid joins the cached users_dislikes, but only if that
                        // list exists.
                        try {
                            val item = listItems[position] as Comment?
                            if (item!!.users_dislikes != null)
                                item.users_dislikes!!.add(auth.currentUser!!.uid)
                        } catch (_: Exception) {
                        }
                    } else {
                        // On failure the counter goes down by one, held at 0, and the toggle
                        // clears.
                        var disLikes1 = tvDisLikes.text.toString()
                        disLikes1 = disLikes1.replace("[^0-9]".toRegex(), "")
                        val dl1 = Integer.parseInt(disLikes1) - 1
                        if (dl1 >= 0) {
                            val numberFormat1 = NumberFormat.getNumberInstance(Locale.US)
                            tvDisLikes.text = numberFormat1.format(dl1.toLong())
                        } else {
                            tvDisLikes.text = "0"
                        }
                        Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        likeButton.isLiked = false
                    }
                }
        }catch (_: Exception){}
    }

    /**
     * Mirror of addDisLike. The counter drops first and is held at 0, then increment -1 and
     * arrayRemove are sent. A failure adds one back and turns the toggle on again.
     */
    private fun removeDisLike(
        resultItems: Comment,
        tvDisLikes: TextView,
        position: Int,
        likeButton: LikeButton
    ) {
        if (resultItems.documentReference == null)
            return
        try {
            var disLikes = tvDisLikes.text.toString()
            disLikes = disLikes.replace("[^0-9]".toRegex(), "")
            val dl = Integer.parseInt(disLikes) - 1
            if (dl >= 0) {
                val numberFormat = NumberFormat.getNumberInstance(Locale.US)
                tvDisLikes.text = numberFormat.format(dl.toLong())
            } else {
                tvDisLikes.text = "0"
            }
            resultItems.documentReference
                ?.update("dislikes", FieldValue.increment(-1), "users_dislikes", FieldValue.arrayRemove(auth.currentUser!!.uid))
                ?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // On success the uid leaves the cached users_dislikes, if that list
                        // exists.
                        try {
                            val item = listItems[position] as Comment?
                            if (item!!.users_dislikes != null)
                                item.users_dislikes!!.remove(auth.currentUser!!.uid)
                        } catch (_: Exception) {
                        }
                    } else {
                        var disLikes1 = tvDisLikes.text.toString()
                        disLikes1 = disLikes1.replace("[^0-9]".toRegex(), "")
                        val dl1 = Integer.parseInt(disLikes1) + 1
                        if (dl1 > 0) {
                            val numberFormat1 = NumberFormat.getNumberInstance(Locale.US)
                            tvDisLikes.text = numberFormat1.format(dl1.toLong())
                        } else {
                            tvDisLikes.text = "0"
                        }
                        Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        likeButton.isLiked = true
                    }
                }
        }catch (_: Exception){}
    }

    /**
     * Asks for confirmation, then deletes the reply document. Only after the delete succeeds is
     * the row removed and two replies counters decremented: the parent's, through
     * ReplyCommentFragment.documentReference when it is set, and the current user's. Those counter
     * writes are not awaited. A failed delete leaves the list untouched.
     */
    private fun deleteComment(resultItems: Comment, position: Int) {
        if (resultItems.documentReference == null)
            return
        val alert = AlertDialog.Builder(context, R.style.MyDialogTheme)
            .setTitle(R.string.title_confirm_delete)
            .setMessage("تأكيد حذف تعليقك ؟")
            .setPositiveButton(R.string.delete) { _, _ ->
                resultItems.documentReference!!
                    .delete()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // position is the index captured when the row was bound. The delete
                            // runs only after the user confirms.
                            listItems.removeAt(position)
                            notifyItemRemoved(position)
                            // Rebinding the following rows replaces listeners that still hold
                            // their old, now shifted, positions.
                            notifyItemRangeChanged(position, listItems.size)
                            if (ReplyCommentFragment.documentReference != null)
                                ReplyCommentFragment.documentReference!!.update("replies", FieldValue.increment(-1))
                            db.collection("users").document(auth.currentUser!!.uid)
                                .update("replies", FieldValue.increment(-1))
                            Toast.makeText(context, "تم حذف تعليقك", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        }

                    }
            }
            .setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
            .create()
        alert.show()
    }

    /**
     * Only the sender gets the edit dialog; anyone else sees an error toast. The spoiler checkbox
     * is loaded with the current flag and then hidden, so an edited reply always keeps its
     * existing spoiler value.
     */
    private fun editComment(resultItems: Comment, tvComment: ExpandableTextView) {
        if (resultItems.documentReference == null)
            return
        if (resultItems.senderId == auth.currentUser!!.uid) {
            val builder = AlertDialog.Builder(context)
            val binding = LayoutEditCommentBinding.inflate(LayoutInflater.from(context))
            builder.setView(binding.root)
            val alertDialog = builder.create()
            alertDialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
            alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.show()
            binding.checkboxCommentEdit.isChecked = resultItems.spoiler
            binding.checkboxCommentEdit.visibility = View.GONE
            binding.edComment.setText(resultItems.comment)

            // Blank text is refused with a toast. Text over 500 characters gets no write, and the
            // dialog stays open. A valid edit sends the text, the spoiler flag, edited set to true
            // and a server timestamp in one update. The row text changes and the dialog closes
            // only after the update succeeds.
            binding.btnEditComment.setOnClickListener {
                val edComment = binding.edComment.text.toString()
                if (edComment.isEmpty() || edComment.isBlank()) {
                    Toast.makeText(context, "يرجى كتابة تعليق", Toast.LENGTH_SHORT).show()
                } else if (edComment.length>500) {
                    return@setOnClickListener
                } else {
                    val spoiler = binding.checkboxCommentEdit.isChecked
                    resultItems.documentReference!!
                        .update("comment", edComment, "spoiler", spoiler, "edited", true,"last_updated_at", FieldValue.serverTimestamp())
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                resultItems.comment = edComment
                                tvComment.setContent(edComment)
                                alertDialog.dismiss()
                            } else {
                                Toast.makeText(
                                    context,
                                    "حدث خطأ اثناء الاتصال بالخادم. يرجى المحاولة مرة اخرى",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        }
                }
            }


        } else {
            Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps one report document per comment, keyed by the comment's document id, under
     * contact/comment_report/comment_report. A user can report the same comment at most twice. The
     * first report adds the uid to reports_by and increments reports. The second adds it to
     * reports_by2 and leaves reports as it is. A third only shows a toast. Each report overwrites
     * report_type with the latest reporter's choice.
     */
    private fun reportComment(resultItems: Comment, checkedItem: String) {
        if (resultItems.documentReference == null)
            return

        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }
        val userId = auth.currentUser!!.uid

        db.collection("contact").document("comment_report")
            .collection("comment_report")
            .document(resultItems.documentReference!!.id)
            .get()
            .addOnSuccessListener { document ->
                if (document.exists()) {
                    // Either list may be absent, and an absent list counts as not containing the
                    // user.
                    val reportsBy = document.get("reports_by") as ArrayList<*>?
                    val reportsBy2 = document.get("reports_by2") as ArrayList<*>?

                    if (reportsBy == null || !reportsBy.contains(userId)) {
                        // update on the existing document. arrayUnion keeps each uid once, and
                        // increment adds one to the total report count.
                        val updates = hashMapOf<String, Any>(
                            "comment" to resultItems.comment as Any,
                            "spoiler" to resultItems.spoiler,
                            "report_type" to checkedItem,
                            "last_reported_at" to FieldValue.serverTimestamp(),
                            "reports_by" to FieldValue.arrayUnion(userId),
                            "reports" to FieldValue.increment(1)
                        )
                        db.collection("contact").document("comment_report")
                            .collection("comment_report").document(resultItems.documentReference!!.id)
                            .update(updates)
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    Toast.makeText(context, "تم التبليغ", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(
                                        context,
                                        "حدث حطأ يرجى إعادة المحاولة",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            }
                    } else {
                        // A uid already in both lists has used up its reports, so nothing is
                        // written.
                        if (reportsBy2 != null && reportsBy2.contains(userId)){
                            Toast.makeText(
                                context,
                                "لقد قمت بإبلاغ عن هذا التعليق من قبل!",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // Second report from this user: the uid goes into reports_by2 and the
                            // comment snapshot and type are refreshed, but reports is not
                            // incremented.
                            val updates = hashMapOf<String, Any>(
                                "comment" to resultItems.comment as Any,
                                "spoiler" to resultItems.spoiler,
                                "report_type" to checkedItem,
                                "last_reported_at" to FieldValue.serverTimestamp(),
                                "reports_by2" to FieldValue.arrayUnion(userId)
                            )
                            db.collection("contact").document("comment_report")
                                .collection("comment_report").document(resultItems.documentReference!!.id)
                                .update(updates)
                                .addOnCompleteListener { task ->
                                    if (task.isSuccessful) {
                                        Toast.makeText(context, "تم التبليغ", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            "حدث حطأ يرجى إعادة المحاولة",
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    }
                                }
                        }

                    }
                } else {
                    // The first report creates the document with set. FieldValue.increment on a
                    // field that does not exist yet stores the increment value, so reports starts
                    // at 1. The comment's reference, id, sender, text and spoiler flag are saved
                    // with it.
                    val data = hashMapOf<String, Any>(
                        "documentReference" to resultItems.documentReference!!,
                        "comment" to resultItems.comment as Any,
                        "senderId" to resultItems.senderId,
                        "spoiler" to resultItems.spoiler,
                        "id" to resultItems.documentReference!!.id,
                        "report_type" to checkedItem,
                        "timestamp" to FieldValue.serverTimestamp(),
                        "reports_by" to FieldValue.arrayUnion(userId),
                        "reports" to FieldValue.increment(1)
                    )
                    db.collection("contact").document("comment_report")
                        .collection("comment_report").document(resultItems.documentReference!!.id)
                        .set(data)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                Toast.makeText(context, "تم التبليغ", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "حدث حطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                }
            }.addOnFailureListener {
                // This listener covers only the initial read. Write failures are reported inside
                // each completion listener.
                Toast.makeText(context, "حدث حطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
            }


    }

    // main item
    private fun setData(item: Comment, mainItem: ItemMainReplyViewHolder, position: Int) {

        // Stores the main comment's push token and sender id in adapter fields for
        // sendAndSaveNotification, then binds the row. current is captured once, so the listeners
        // installed below judge sign-in by the state at bind time, unlike reply rows, which read
        // auth.currentUser on each click.
        senderToken = item.token
        receiverId = item.senderId
        val current = auth.currentUser
        mainItem.tvUserNameReply.text = item.name
        // The literal text null and an empty value both hide the handle, as in reply rows.
        if (item.username == "null" || item.username == ""){
            mainItem.tvNewUsernameMainComment.visibility = View.GONE
        } else {
            mainItem.tvNewUsernameMainComment.text = "@${item.username}"
            mainItem.tvNewUsernameMainComment.visibility = View.VISIBLE
        }
        // Same role check as reply rows, admins before supervisors, except that the plain-user
        // border uses a separate colour resource.
        if (Common.admin != null && Common.admin!!.contains(item.senderId)) {
            mainItem.tvAdminReply.text = "الإدارة"
            mainItem.tvAdminReply.visibility = View.VISIBLE
            mainItem.crownImageMainCommentReply.visibility = View.VISIBLE


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mainItem.userImageReply.setBorderColor(context.resources.getColor(R.color.color_crown,null))
            } else {
                @Suppress("DEPRECATION")
                mainItem.userImageReply.setBorderColor(context.resources.getColor(R.color.color_crown))
            }
        } else if (Common.supervisors != null && Common.supervisors!!.contains(item.senderId)){
            mainItem.tvAdminReply.text = "مشرف"
            mainItem.tvAdminReply.visibility = View.VISIBLE
            mainItem.crownImageMainCommentReply.visibility = View.GONE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mainItem.userImageReply.setBorderColor(context.resources.getColor(R.color.backgroundCardView,null))
            } else {
                @Suppress("DEPRECATION")
                mainItem.userImageReply.setBorderColor(context.resources.getColor(R.color.backgroundCardView))
            }

        }else {
            mainItem.tvAdminReply.visibility = View.GONE
            mainItem.crownImageMainCommentReply.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mainItem.userImageReply.setBorderColor(context.resources.getColor(R.color.backgroundCardView_3,null))
            } else {
                @Suppress("DEPRECATION")
                mainItem.userImageReply.setBorderColor(context.resources.getColor(R.color.backgroundCardView_3))
            }
        }

        // showImage takes an ItemReplyViewHolder, so the same source choice is repeated here for
        // the main row's avatar view.
        val ref = storageReference.child("/users/" + item.senderId + "/myPictures/profile_picture")
        if (item.image_path == "") {
            if (item.profile_picture == "null") {
                if (Common.enabledImagesCache) {
                    GlideApp.with(context).load(ref).override(150, 150).centerCrop()
                        .error(R.drawable.user)
                        .placeholder(R.drawable.user).into(mainItem.userImageReply)
                } else {
                    GlideApp.with(context).load(ref)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(false)
                        .override(150, 150).centerCrop()
                        .error(R.drawable.user)
                        .placeholder(R.drawable.user).into(mainItem.userImageReply)
                }
            } else {
                GlideApp.with(context).load(item.profile_picture)
                    .override(150, 150).centerCrop().error(R.drawable.user)
                    .placeholder(R.drawable.user).into(mainItem.userImageReply)
            }
        } else {
            if (Common.enabledImagesCache) {
                GlideApp.with(context).load(ref)
                    .override(150, 150).centerCrop()
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user).into(mainItem.userImageReply)
            } else {
                GlideApp.with(context).load(ref)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .override(150, 150).centerCrop()
                    .error(R.drawable.user)
                    .placeholder(R.drawable.user).into(mainItem.userImageReply)
            }
        }

        // Same profile navigation as reply avatars: fragment code 22 plus the sender's uid and
        // name.
        mainItem.userImageReply.setOnClickListener {
            val intent = Intent(context, ActivityFragment::class.java)
            intent.putExtra("fragment", 22)
            intent.putExtra("uid", item.senderId)
            intent.putExtra("name", item.name)
            context.startActivity(intent)

        }

        // Negative stored counts display as 0, and Locale.US grouping is later stripped by the
        // main-comment counter helpers.
        if (item.likes < 0) {
            mainItem.tvCountLikesReply.text = "0"
        } else {
            mainItem.tvCountLikesReply.text = NumberFormat.getNumberInstance(Locale.US).format(item.likes)
        }
        if (item.dislikes < 0) {
            mainItem.tvCountDislikesReply.text = "0"
        } else {
            mainItem.tvCountDislikesReply.text =
                NumberFormat.getNumberInstance(Locale.US).format(item.dislikes)
        }

        // There is no fallback label here, so a null timestamp leaves the date view unchanged.
        if (item.timestamp != null) {
            val c = Calendar.getInstance()
            c.timeInMillis = item.timestamp!!.toDate().time
            val a = TimeAgo()
            val date = a.covertTimeToText(c.time.time)
            mainItem.tvCommentDateReply.text = date
        }
        // The user's own main comment starts unliked. The list checks below can still turn a
        // toggle on.
        if (current != null) {
            if (item.senderId == current.uid) {
                mainItem.icLikeReply.isLiked = false
                mainItem.icDislikeReply.isLiked = false
            }
        }
        // A toggle turns on when the captured user's uid is in the matching vote list, and a count
        // below 1 is shown as 1 beside it.
        try {
            if (item.users_likes != null && item.users_likes!!.size >= 1 && current != null) {
                if (item.users_likes!!.contains(current.uid)) {
                    mainItem.icLikeReply.isLiked = true
                    if (item.likes < 1) {
                        mainItem.tvCountLikesReply.text = "1"
                    }
                }
            }
            if (item.users_dislikes != null && item.users_dislikes!!.size >= 1 && current != null) {
                if (item.users_dislikes!!.contains(current.uid)) {
                    mainItem.icDislikeReply.isLiked = true
                    if (item.dislikes < 1) {
                        mainItem.tvCountDislikesReply.text = "1"
                    }
                }
            }
        } catch (_: Exception){
        }

        // INVISIBLE rather than GONE hides the main comment's reply button but keeps its space in
        // the layout.
        mainItem.btnReplyComment.visibility = View.INVISIBLE

        mainItem.tvCommentReply.setContent(item.comment)
        // Same link and mention routing as reply rows: dynamic-link host links go through
        // ReceiveDynamicLinks, other links go to ACTION_VIEW, and mentions are looked up only if
        // they match the username pattern.
        mainItem.tvCommentReply.setLinkClickListener { type, content, _ ->
            if (type == LinkType.LINK_TYPE) {
                try {
                    if (content.contains("animfire.page.link")){
                        val i = Intent(
                            Intent.ACTION_VIEW, Uri.parse(content)
                        )
                        ReceiveDynamicLinks().receiveDynamicLinks(context, i, content)
                    } else {
                        val i = Intent(
                            Intent.ACTION_VIEW, Uri.parse(content)
                        )
                        context.startActivity(i)
                    }
                } catch (_: Exception) {
                }
            } else if (type == LinkType.MENTION_TYPE) {
                try {
                    val username = content.replace("@", "")
                    val pattern = Pattern.compile("[a-zA-Z0-9_]+")
                    val matcher = pattern.matcher(username)
                    if (matcher.matches())
                        GetUserByUsername.getUsername(username, context)

                } catch (_: Exception) {
                }
            }
        }

        // Main-comment votes go through the ToMainComment helpers. These take no position and
        // never change the cached vote lists, because the main comment is always index 0.
        mainItem.icLikeReply.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(context)){
                    likeButton.isLiked = false
                    Toast.makeText(context,context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    return
                }

                // current is the user captured at bind time, so signing in without a rebind still
                // reaches the sign-in prompt here.
                if (current == null) {
                    likeButton.isLiked = false
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else if (item.senderId == current.uid) {
                    likeButton.isLiked = false
                    Toast.makeText(context, "لا يمكنك الاعجاب بتعليقك", Toast.LENGTH_SHORT).show()
                } else {
                    // Clearing an active dislike before adding the like keeps the two votes
                    // mutually exclusive, both on screen and in Firestore.
                    if (mainItem.icDislikeReply.isLiked) {
                        mainItem.icDislikeReply.isLiked = false
                        removeDisLikeToMainComment(
                            item,
                            mainItem.tvCountDislikesReply,
                            mainItem.icDislikeReply
                        )
                    }
                    // update firebase
                    addLikeToMainComment(item, mainItem.tvCountLikesReply, likeButton)
                }
            }

            // Unliking while offline or signed out turns the toggle back on; otherwise the
            // main-comment like is removed.
            override fun unLiked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(context)){
                    likeButton.isLiked = true
                    Toast.makeText(context,context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    return
                }

                if (current == null) {
                    likeButton.isLiked = true
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else {
                    removeLikeToMainComment(
                        item,
                        mainItem.tvCountLikesReply,
                        likeButton
                    )
                }
            }
        })

        // Dislike toggle for the main comment, mirroring the like toggle with the buttons swapped.
        mainItem.icDislikeReply.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(context)){
                    likeButton.isLiked = false
                    Toast.makeText(context,context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    return
                }

                if (current == null) {
                    likeButton.isLiked = false
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else if (item.senderId == current.uid) {
                    likeButton.isLiked = false
                    Toast.makeText(context, "لا يمكنك عدم الاعجاب بتعليقك", Toast.LENGTH_SHORT).show()
                } else {
                    // An active like is cleared and removed in Firestore before the dislike is
                    // added.
                    if (mainItem.icLikeReply.isLiked) {
                        mainItem.icLikeReply.isLiked = false
                        removeLikeToMainComment(item, mainItem.tvCountLikesReply, mainItem.icLikeReply)
                    }

                    addDisLikeToMainComment(item, mainItem.tvCountDislikesReply, likeButton)
                }
            }

            // Removing a dislike while offline or signed out turns the toggle back on.
            override fun unLiked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(context)){
                    likeButton.isLiked = true
                    Toast.makeText(context,context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    return
                }

                if (current == null) {
                    likeButton.isLiked = true
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else {
                    removeDisLikeToMainComment(
                        item,
                        mainItem.tvCountDislikesReply,
                        likeButton
                    )
                }
            }
        })

        // Edit, delete, supervisor hide and report for the main comment are handled by createMenu.
        mainItem.btnReplyCommentMenu.setOnClickListener {
            createMenu(item, it, mainItem.tvCommentReply, position)
        }
    }

    /**
     * Popup for the main comment. Reply is hidden in every case, edit and delete are shown only to
     * the sender, and the supervisor entry is set from membership in Common.supervisors whenever a
     * user is signed in.
     */
    private fun createMenu(
        resultItem: Comment,
        view: View,
        tvComment: ExpandableTextView,
        position: Int
    ){

        val popupMenu = PopupMenu(context, view)
        popupMenu.inflate(R.menu.comment_menu)
        popupMenu.show()
        if (auth.currentUser != null) {
            if (resultItem.senderId == auth.currentUser!!.uid) {
                popupMenu.menu.findItem(R.id.edit_comment).isVisible = true
                popupMenu.menu.findItem(R.id.delete_comment).isVisible = true
                popupMenu.menu.findItem(R.id.replay_comment).isVisible = false
            } else {
                popupMenu.menu.findItem(R.id.edit_comment).isVisible = false
                popupMenu.menu.findItem(R.id.delete_comment).isVisible = false
                popupMenu.menu.findItem(R.id.replay_comment).isVisible = false
            }
        } else {
            popupMenu.menu.findItem(R.id.edit_comment).isVisible = false
            popupMenu.menu.findItem(R.id.delete_comment).isVisible = false
            popupMenu.menu.findItem(R.id.replay_comment).isVisible = false
        }
        if (auth.currentUser != null) {
            popupMenu.menu.findItem(R.id.delete_comment_supervisor).isVisible =
                Common.supervisors != null && Common.supervisors!!.contains(auth.currentUser!!.uid)
        }

        // Delete goes to deleteMainComment, supervisor hide to AlertDeleteComment with comment as
        // the kind, edit to editMainComment and report to the report dialog. Each checks sign-in
        // again first.
        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.delete_comment -> {
                    if (auth.currentUser == null) {
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else {
                        deleteMainComment(resultItem)
                    }
                    true
                }
                R.id.delete_comment_supervisor -> {
                    if (auth.currentUser == null || Common.supervisors == null || !Common.supervisors!!.contains(auth.currentUser!!.uid)
                    ) {
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else {
                        AlertDeleteComment.hideComment(
                            context,
                            auth.currentUser!!.uid,
                            resultItem,
                            "comment"
                        )
                    }
                    true
                }
                R.id.edit_comment -> {
                    if (auth.currentUser == null) {
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else {
                        editMainComment(resultItem, tvComment, position)
                    }
                    true
                }
                R.id.report_comment -> {
                    if (auth.currentUser == null) {
                        showDialogLogin()
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else {
                        showDialogReport(resultItem)
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * After a confirmed delete, this decrements the user's comments counter, not replies, and
     * finishes the hosting Activity, which closes the thread screen. context must be an Activity
     * or the cast throws. A failed delete only shows a toast and leaves the screen open.
     */
    private fun deleteMainComment(resultItems: Comment) {
        if (resultItems.documentReference == null)
            return
        val alert = AlertDialog.Builder(context, R.style.MyDialogTheme)
            .setTitle(R.string.title_confirm_delete)
            .setMessage("تأكيد حذف تعليقك ؟")
            .setPositiveButton(R.string.delete) { _, _ ->
                resultItems.documentReference!!
                    .delete()
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Toast.makeText(context, "تم حذف تعليقك", Toast.LENGTH_SHORT).show()
                            db.collection("users").document(auth.currentUser!!.uid)
                                .update("comments", FieldValue.increment(-1))

                            (context as Activity).finish()
                        } else {
                            Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        }
                    }
            }
            .setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
            .create()
        alert.show()
    }

    /**
     * Unlike editComment, the spoiler checkbox stays visible and editable. The chosen flag is
     * written to the cached entry at position before the update is sent, and the failure branch
     * does not undo it. The displayed text changes only after success.
     */
    private fun editMainComment(resultItems: Comment, tvComment: ExpandableTextView, position: Int) {
        if (resultItems.documentReference == null)
            return

        if (resultItems.senderId == auth.currentUser!!.uid) {
            val builder = AlertDialog.Builder(context)
            val binding = LayoutEditCommentBinding.inflate(LayoutInflater.from(context))
            builder.setView(binding.root)
            val alertDialog = builder.create()
            alertDialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
            alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.show()

            binding.edComment.setText(resultItems.comment)
            binding.checkboxCommentEdit.isChecked = resultItems.spoiler

            // Blank text gets a toast. Text over 500 characters is not written and the dialog
            // stays open.
            binding.btnEditComment.setOnClickListener {
                val comment = binding.edComment.text.toString()
                if (comment.isEmpty() || comment.isBlank()) {
                    Toast.makeText(context, "يرجى كتابة تعليق", Toast.LENGTH_SHORT).show()
                } else if (comment.length>500) {
                    return@setOnClickListener
                } else {
                    val spoiler = binding.checkboxCommentEdit.isChecked
                    (listItems[position] as Comment).spoiler = spoiler
                    resultItems.documentReference!!
                        .update("comment", comment, "spoiler", spoiler, "edited", true,"last_updated_at", FieldValue.serverTimestamp())
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                resultItems.comment = comment
                                tvComment.setContent(comment)
                                alertDialog.dismiss()
                            } else {
                                Toast.makeText(
                                    context,
                                    "حدث خطأ اثناء الاتصال بالخادم. يرجى المحاولة مرة اخرى",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                }
            }
        } else {
            Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Optimistic like on the main comment, using the same parse, raise and roll-back steps as
     * addLike. After a successful write, a notification goes out only when the thread id differs
     * from Common.lastReplyComment, which is then set to it. Example: liking, unliking and liking
     * thread X again notifies once, while liking thread Y in between makes the next like on X
     * notify again. ReplyCommentFragment.documentReference must be set, or the callback throws.
     */
    private fun addLikeToMainComment(resultItems: Comment, tvLikes: TextView, likeButton: LikeButton) {
        if (resultItems.documentReference == null)
            return
        try {
            var likes = tvLikes.text.toString()
            likes = likes.replace("[^0-9]".toRegex(), "")
            val l = Integer.parseInt(likes) + 1
            if (l > 0) {
                val numberFormat = NumberFormat.getNumberInstance(Locale.US)
                tvLikes.text = numberFormat.format(l.toLong())
            } else {
                tvLikes.text = "0"
            }
            resultItems.documentReference!!
                .update("likes", FieldValue.increment(1), "users_likes", FieldValue.arrayUnion(auth.currentUser!!.uid))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val lastReplyComment = Common.lastReplyComment
                        if (lastReplyComment != ReplyCommentFragment.documentReference!!.id) {
                            Common.lastReplyComment = ReplyCommentFragment.documentReference!!.id
                            val timestamp = FieldValue.serverTimestamp()
                            sendAndSaveNotification(resultItems, timestamp, "liked")
                        }

                    } else {
                        // On failure the counter drops by one, held at 0, and the toggle clears.
                        var likes1 = tvLikes.text.toString()
                        likes1 = likes1.replace("[^0-9]".toRegex(), "")
                        val l1 = Integer.parseInt(likes1) - 1
                        if (l1 >= 0) {
                            val numberFormat1 = NumberFormat.getNumberInstance(Locale.US)
                            tvLikes.text = numberFormat1.format(l1)
                        } else {
                            tvLikes.text = "0"
                        }

                        Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        likeButton.isLiked = false
                    }
                }
        }catch (_: Exception){}
    }

    /**
     * There is no success branch, so no notification is withdrawn and no cached list changes. On
     * failure the count goes back up and the toggle is turned on again.
     */
    private fun removeLikeToMainComment(resultItems: Comment, tvLikes: TextView, likeButton: LikeButton) {
        if (resultItems.documentReference == null)
            return
        try {
            var likes = tvLikes.text.toString()
            likes = likes.replace("[^0-9]".toRegex(), "")
            val l = Integer.parseInt(likes) - 1
            if (l >= 0) {
                val numberFormat = NumberFormat.getNumberInstance(Locale.US)
                tvLikes.text = numberFormat.format(l.toLong())
            } else {
                tvLikes.text = "0"
            }
            resultItems.documentReference!!
                .update("likes", FieldValue.increment(-1), "users_likes", FieldValue.arrayRemove(auth.currentUser!!.uid))
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        var likes1 = tvLikes.text.toString()
                        likes1 = likes1.replace("[^0-9]".toRegex(), "")
                        val l1 = Integer.parseInt(likes1) + 1
                        if (l1 > 0) {
                            val numberFormat1 = NumberFormat.getNumberInstance(Locale.US)
                            tvLikes.text = numberFormat1.format(l1.toLong())
                        } else {
                            tvLikes.text = "0"
                        }
                        Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        likeButton.isLiked = true
                    }
                }
        }catch (_: Exception){}
    }

    /**
     * Same pattern as the main-comment like, but repeats are filtered through the separate marker
     * Common.lastDisLike. A like and a dislike on the same thread therefore each produce a record
     * once.
     */
    private fun addDisLikeToMainComment(
        resultItems: Comment,
        tvDisLikes: TextView,
        likeButton: LikeButton
    ) {
        if (resultItems.documentReference == null)
            return
        try {
            var disLikes = tvDisLikes.text.toString()
            disLikes = disLikes.replace("[^0-9]".toRegex(), "")
            val dl = Integer.parseInt(disLikes) + 1
            if (dl > 0) {
                val numberFormat = NumberFormat.getNumberInstance(Locale.US)
                tvDisLikes.text = numberFormat.format(dl.toLong())
            } else {
                tvDisLikes.text = "0"
            }
            resultItems.documentReference!!
                .update("dislikes", FieldValue.increment(1), "users_dislikes", FieldValue.arrayUnion(auth.currentUser!!.uid))
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val lastDisLike = Common.lastDisLike
                        if (lastDisLike != ReplyCommentFragment.documentReference!!.id) {
                            Common.lastDisLike = ReplyCommentFragment.documentReference!!.id
                            val timestamp = FieldValue.serverTimestamp()
                            sendAndSaveNotification(resultItems, timestamp, "disliked")
                        }
                    } else {
                        // On failure the counter goes down by one, held at 0, and the toggle
                        // clears.
                        var disLikes1 = tvDisLikes.text.toString()
                        disLikes1 = disLikes1.replace("[^0-9]".toRegex(), "")
                        val dl1 = Integer.parseInt(disLikes1) - 1
                        if (dl1 >= 0) {
                            val numberFormat1 = NumberFormat.getNumberInstance(Locale.US)
                            tvDisLikes.text = numberFormat1.format(dl1.toLong())
                        } else {
                            tvDisLikes.text = "0"
                        }
                        Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        likeButton.isLiked = false
                    }
                }
        }catch (_: Exception){}
    }

    /**
     * Mirror of removeLikeToMainComment on the dislike fields. Only a failure changes anything
     * afterwards, adding one back and turning the toggle on.
     */
    private fun removeDisLikeToMainComment(resultItems: Comment, tvDisLikes: TextView, likeButton: LikeButton) {
        if (resultItems.documentReference == null)
            return
        try {
            var disLikes = tvDisLikes.text.toString()
            disLikes = disLikes.replace("[^0-9]".toRegex(), "")
            val dl = Integer.parseInt(disLikes) - 1
            if (dl >= 0) {
                val numberFormat = NumberFormat.getNumberInstance(Locale.US)
                tvDisLikes.text = numberFormat.format(dl.toLong())
            } else {
                tvDisLikes.text = "0"
            }
            resultItems.documentReference!!
                .update("dislikes", FieldValue.increment(-1), "users_dislikes", FieldValue.arrayRemove(auth.currentUser!!.uid))
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        var disLikes1 = tvDisLikes.text.toString()
                        disLikes1 = disLikes1.replace("[^0-9]".toRegex(), "")
                        val dl1 = Integer.parseInt(disLikes1) + 1
                        if (dl1 > 0) {
                            val numberFormat1 = NumberFormat.getNumberInstance(Locale.US)
                            tvDisLikes.text = numberFormat1.format(dl1.toLong())
                        } else {
                            tvDisLikes.text = "0"
                        }
                        Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                        likeButton.isLiked = true
                    }
                }
        }catch (_: Exception){}
    }

    // notifications

    private fun sendAndSaveNotification(
        resultItems: Comment,
        timestamp: FieldValue,
        type: String
    ) {

        // Nothing is sent when the main comment's sender is unknown or is the current user. Likes
        // push a message and write a record; dislikes only write a record. The push title includes
        // Common.name unless it still holds the text null.
        if (receiverId != null && receiverId != auth.currentUser!!.uid) {
            if (type == "liked") {
                val title: String = if (Common.name == "null") {
                    "أعجب بتعليقك"
                } else {
                    "أعجب " + Common.name + " بتعليقك"
                }
                // The body is the main comment's text, and the target is the token stored by
                // setData; a null token becomes the text null.
                sendNotification(
                    PushNotification(
                        NotificationData(
                            title,
                            resultItems.comment,
                            true,
                            false
                        ), senderToken.toString()
                    )
                )
                // Records use a fixed id per kind and thread, liked- or disliked- plus the thread
                // id. A repeat vote therefore overwrites one record through set instead of adding
                // another, and the record stores a reference to itself plus the anime id and type
                // from CommentsFragment.
                db.collection("users").document(receiverId!!).collection("notifications")
                    .document("liked-" + ReplyCommentFragment.documentReference!!.id)
                    .set(
                        hashMapOf(
                            "senderId" to auth.currentUser!!.uid,
                            "typeNotification" to type,
                            "name" to Common.name,
                            "time" to timestamp,
                            "id" to ReplyCommentFragment.documentReference!!.id,
                            "documentReference" to ReplyCommentFragment.documentReference!!,
                            "referenceNotification" to db.collection("users").document(
                                receiverId!!
                            )
                                .collection("notifications")
                                .document("liked-" + ReplyCommentFragment.documentReference!!.id),
                            "idAnime" to CommentsFragment.idAnime,
                            "type" to CommentsFragment.type
                        )
                    )

            } else {
                // Dislike record, same layout as the like record but under the disliked- prefix
                // and without a push.
                db.collection("users").document(receiverId!!).collection("notifications")
                    .document("disliked-" + ReplyCommentFragment.documentReference!!.id)
                    .set(
                        hashMapOf(
                            "senderId" to auth.currentUser!!.uid,
                            "typeNotification" to type,
                            "name" to Common.name,
                            "time" to timestamp,
                            "id" to ReplyCommentFragment.documentReference!!.id,
                            "documentReference" to ReplyCommentFragment.documentReference!!,
                            "referenceNotification" to db.collection("users").document(
                                receiverId!!
                            )
                                .collection("notifications")
                                .document("disliked-" + ReplyCommentFragment.documentReference!!.id),
                            "idAnime" to CommentsFragment.idAnime,
                            "type" to CommentsFragment.type
                        )
                    )

            }
        }
    }


    /**
     * Starts a new coroutine on the IO dispatcher for each push, in a fresh scope tied to no
     * lifecycle. The caller ignores the returned Job.
     */
    private fun sendNotification(notification: PushNotification): Job = CoroutineScope(Dispatchers.IO).launch {
        sendNotificationBlock(notification, this@ReplayCommentAdapter)
    }

    /**
     * Registers the single receiver for reply-button clicks, replacing any earlier one.
     */
    fun onItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }
    /**
     * Receives the reply row's Comment when its reply button is pressed. The main row never calls
     * it, since its reply button is hidden and has no listener.
     */
    interface OnItemClickListener {
        fun onItemClick(comment: Comment?)
    }

    /**
     * Puts a new reply at index 1, directly under the main comment, then rebinds from there to the
     * end so later rows get listeners with their shifted positions. Example: [main, r1, r2]
     * becomes [main, new, r1, r2].
     */
    fun insertItem(item: Comment) {
        try {
            listItems.add(1, item)
            notifyItemInserted(1)
            notifyItemRangeChanged(1, listItems.size)
        } catch (_: Exception) {}

    }

    /**
     * Appends a null entry, which getItemViewType maps to the loading row, to show that a page is
     * loading.
     */
    fun addNullData() {
        try {
            listItems.add(null)
            notifyItemInserted(listItems.size - 1)
        } catch (_: Exception) {
        }
    }

    /**
     * Drops the last entry without checking that it is null, so call it only after addNullData.
     * Example: with size 6 it removes index 5, then notifies removal at 5, which is the new size.
     * On an empty list removeAt throws and the error is only logged.
     */
    fun removeNull() {
        try {
            listItems.removeAt(listItems.size - 1)
            notifyItemRemoved(listItems.size)
        } catch (e: Exception) {
            Log.d("commentAdapter", "error remove null : $e")
        }
    }

    /**
     * Appends a page of entries to the shared list. Any null in the page renders as a loading row.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            listItems.addAll(integersList)
            notifyItemRangeInserted(listItems.size - integersList.size, integersList.size)
        } catch (_: Exception) {
        }
    }

}
