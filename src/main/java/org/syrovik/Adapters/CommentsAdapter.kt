/*
 * A RecyclerView adapter shows a post's comments, with a spinner row wherever the backing list
 * holds null. Each bind fills the row from a Comment and wires its buttons to Firestore writes.
 * Like and dislike changes update the on-screen count first and undo it if the write fails. The
 * popup menu leads to the pin, edit, delete, report and reply flows. listItems is shared by the
 * pagination helpers at the bottom and by the Firestore callbacks, which find their item again by
 * adapter position. Common holds app-wide values read and written here: the user's name, the role
 * lists and the ids of the last liked and disliked comments.
 */
package org.syrovik.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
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
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import org.syrovik.LoginActivity
import org.syrovik.R
import org.syrovik.Models.Comment
import org.syrovik.Utils.AlertDeleteComment
import org.syrovik.Utils.Common
import org.syrovik.Utils.Common.POSTS_COLLECTION
import org.syrovik.Utils.Common.enabledImagesCache
import org.syrovik.Utils.Common.isInternetAvailable
import org.syrovik.Utils.GetUserByUsername
import org.syrovik.Utils.ReceiveDynamicLinks
import org.syrovik.Utils.TimeAgo
import org.syrovik.databinding.LayoutEditCommentBinding
import org.syrovik.glide.GlideApp
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification
import org.syrovik.ui.comments.CommentsFragment
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * Backed by a mixed list in which Comment entries become comment rows and null entries become
 * loading rows. isMyPost decides whether the pin and unpin menu entries can appear. The list is
 * mutated in place by insertItem, addData, addNullData, removeNull and deleteComment, so any
 * positions captured earlier become stale after those calls.
 */
@Suppress("DEPRECATION")
class CommentsAdapter(
    internal val context: Context,
    private var listItems: MutableList<Any?>,
    private val isMyPost: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    internal val TAG = "commentsAdapter"
    /**
     * Read on every bind and on every click, so the signed-in state is always checked when the
     * action happens, not cached.
     */
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Set through onItemPinListener. It stays null until a host registers one, and every call site
     * null-checks it first.
     */
    private var mPinListener: OnItemPinCommentListener? = null
    /**
     * View-type codes returned by getItemViewType. Only ITEM is compared in onCreateViewHolder, so
     * any other value produces a loading row.
     */
    val LOADING = 1
    var ITEM = 0
        private set
    /**
     * Loaded from assets once per adapter instance and reused for every row's text views, so
     * bindings don't reopen the font file.
     */
    val arabic_kufi: Typeface = Typeface.createFromAsset(context.assets, "fonts/arabic_kufi.ttf")
    private val db = FirebaseFirestore.getInstance()
    /**
     * Root of Firebase Storage. Per-user profile picture paths are resolved under it in
     * onBindViewHolder.
     */
    private val storageReference: StorageReference =
        FirebaseStorage.getInstance().reference

    /**
     * Registers the callback that runs after a comment is successfully pinned or unpinned. A later
     * call replaces the earlier listener.
     */
    fun onItemPinListener(pinListener: OnItemPinCommentListener) {
        this.mPinListener = pinListener
    }

    /**
     * Fired only from the success branches of pinComment and removePinnedComment, never on failure
     * or cancel.
     */
    interface OnItemPinCommentListener {
        fun onPinListener()
    }

    /**
     * Row layout is chosen by the code from getItemViewType. ITEM inflates a comment row and
     * everything else inflates the loading layout. The inflated view is not attached to parent;
     * RecyclerView attaches it.
     */
    @NonNull
    override fun onCreateViewHolder(
        @NonNull parent: ViewGroup,
        @NonNull viewType: Int
    ): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        viewHolder = if (viewType == ITEM) {
            val inflater = LayoutInflater.from(parent.context)
            val viewItem: View = inflater.inflate(R.layout.item_comment, parent, false)
            ItemViewHolder(viewItem)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            val viewItem: View = inflater.inflate(R.layout.loading_layout, parent, false)
            LoadingViewHolder(viewItem)
        }
        return viewHolder
    }

    /**
     * A null entry is how a loading row is represented, so appending null is enough to show a
     * spinner row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * Null entries bind nothing, since the loading row has no data. For comment rows, every
     * visible property is set on each bind because holders are recycled and would otherwise keep
     * the previous comment's state.
     */
    override fun onBindViewHolder(@NonNull holder: RecyclerView.ViewHolder, position: Int) {
        if (listItems[position] == null) {
        } else {

            // The cast is valid because getItemViewType gave this position the ITEM type, which
            // onCreateViewHolder maps to ItemViewHolder.
            val itemHolder = holder as ItemViewHolder
            val resultItems = listItems[position] as Comment

            itemHolder.tvCommentDate.typeface = arabic_kufi
            itemHolder.tvCountDislikes.typeface = arabic_kufi
            itemHolder.tvCountLikes.typeface = arabic_kufi
            itemHolder.tvUserName.typeface = arabic_kufi
            itemHolder.tvCountReplies.typeface = arabic_kufi


            /*admin comment*/
            val admin = Common.admin
            val supervisors = Common.supervisors



            // The admin list is checked before the supervisor list, so a uid in both gets the
            // admin label and the crown. senderId must be non-null here or the !! throws during
            // binding.
            if (admin != null && admin.contains(resultItems.senderId!!)) {
                itemHolder.tvAdmin.text = "الإدارة"
                itemHolder.tvAdmin.visibility = View.VISIBLE
                itemHolder.crownImageComment.visibility = View.VISIBLE
                // The Resources.getColor overload that takes a theme exists only from API level M.
                // Older devices use the one-argument form.
                if (SDK_INT >= Build.VERSION_CODES.M) {
                    itemHolder.userImage.borderColor =
                        context.resources.getColor(R.color.color_crown, null)
                } else {
                    itemHolder.userImage.borderColor =
                        context.resources.getColor(R.color.color_crown)
                }
            } else if (supervisors != null && supervisors.contains(resultItems.senderId!!)) {
                itemHolder.tvAdmin.text = "مشرف"
                itemHolder.tvAdmin.visibility = View.VISIBLE
                itemHolder.crownImageComment.visibility = View.GONE
                if (SDK_INT >= Build.VERSION_CODES.M) {
                    itemHolder.userImage.borderColor =
                        context.resources.getColor(R.color.backgroundCardView, null)
                } else {
                    itemHolder.userImage.borderColor =
                        context.resources.getColor(R.color.backgroundCardView)
                }
            } else {
                itemHolder.tvAdmin.visibility = View.GONE
                itemHolder.crownImageComment.visibility = View.GONE
                if (SDK_INT >= Build.VERSION_CODES.M) {
                    itemHolder.userImage.borderColor =
                        context.resources.getColor(R.color.backgroundCardView, null)
                } else {
                    itemHolder.userImage.borderColor =
                        context.resources.getColor(R.color.backgroundCardView)
                }
            }

            // Both toggles are reset before the reaction lists are checked, so a recycled row
            // never keeps the previous comment's liked state.
            itemHolder.btnLike.isLiked = false
            itemHolder.btnDislike.isLiked = false

            itemHolder.tvUserName.text = resultItems.name

            // A username stored as the literal text "null" counts as absent, the same as an empty
            // one. Only real usernames get the @ prefix and are shown.
            if (resultItems.username != "null" && resultItems.username != "") {
                itemHolder.tvNewUsername.text = "@" + resultItems.username
                itemHolder.tvNewUsername.visibility = View.VISIBLE
            } else {
                itemHolder.tvNewUsername.visibility = View.GONE
            }

            // The pin banner shows whatever text was saved in pinned_by when the comment was
            // pinned. It is hidden again for unpinned comments.
            if (resultItems.pinned) {
                itemHolder.tvPinComment.text = resultItems.pinned_by
                itemHolder.tvPinComment.visibility = View.VISIBLE
            } else {
                itemHolder.tvPinComment.visibility = View.GONE
            }

            // Built from senderId. A null sender becomes the text "null" in the path, not an
            // exception. showImage uses this reference whenever it doesn't load a direct URL.
            val reference = storageReference.child(
                "/users/" + resultItems.senderId.toString() + "/myPictures/profile_picture"
            )

            showImage(reference, resultItems, itemHolder)



            // Negative stored counts are shown as 0. Other counts are grouped with US separators,
            // so 1234 shows as "1,234". The like and dislike handlers rely on this when they strip
            // non-digits to re-parse the shown value.
            if (resultItems.likes!! < 0) {
                itemHolder.tvCountLikes.text =
                    "0"
            } else {
                itemHolder.tvCountLikes.text =
                    NumberFormat.getNumberInstance(Locale.US).format(resultItems.likes)
                        .toString()
            }

            // Same clamping and formatting as for likes. likes, dislikes and replies must all be
            // non-null or the !! throws while binding.
            if (resultItems.dislikes!! < 0) {
                itemHolder.tvCountDislikes.text =
                    "0"
            } else {
                itemHolder.tvCountDislikes.text =
                    NumberFormat.getNumberInstance(Locale.US).format(resultItems.dislikes)
                        .toString()
            }

            if (resultItems.replies!! < 0) {
                itemHolder.tvCountReplies.text =
                    "0"
            } else {
                itemHolder.tvCountReplies.text =
                    NumberFormat.getNumberInstance(Locale.US).format(resultItems.replies).toString()
            }


            // A missing timestamp only gets the fixed recent-time text when the comment belongs to
            // the signed-in user. For other senders the date view is left as it is.
            if (resultItems.timestamp == null) {


                if (auth.currentUser != null && resultItems.senderId == auth.currentUser!!.uid) {
                    itemHolder.tvCommentDate.text = "منذ لحظات"
                }
            } else {
                // The Firestore timestamp is converted to epoch milliseconds through a Calendar,
                // and that value is passed to TimeAgo for the relative text.
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = resultItems.timestamp!!.toDate().time

                val now = calendar.time
                val finalTime = TimeAgo().covertTimeToText(now.time)
                itemHolder.tvCommentDate.text = finalTime

            }



            // A user's own comment always shows both toggles off, matching the rule in the
            // listeners that forbids reacting to one's own comment.
            if (auth.currentUser != null) {
                if (resultItems.senderId == auth.currentUser!!.uid) {
                    itemHolder.btnLike.isLiked = false
                    itemHolder.btnDislike.isLiked = false
                }
            }




            // The button state comes from whether the current uid appears in users_likes or
            // users_dislikes. If the uid is listed but the stored count is below 1, the count is
            // shown as "1". For example, likes = 0 with the uid in users_likes displays 1 with the
            // heart filled.
            try {
                if (resultItems.users_likes != null) {
                    if (resultItems.users_likes!!.size >= 1) {
                        if (auth.currentUser != null) {
                            if (resultItems.users_likes!!.contains(auth.currentUser!!.uid)) {
                                itemHolder.btnLike.isLiked = true

                                if (resultItems.likes!! < 1) {
                                    itemHolder.tvCountLikes.text = "1"
                                }

                            } else {
                                itemHolder.btnLike.isLiked = false
                            }
                        }

                    }
                }

                if (resultItems.users_dislikes != null) {
                    if (resultItems.users_dislikes!!.size >= 1) {
                        if (auth.currentUser != null) {
                            if (resultItems.users_dislikes!!.contains(auth.currentUser!!.uid)) {
                                itemHolder.btnDislike.isLiked = true

                                if (resultItems.dislikes!! < 1) {
                                    itemHolder.tvCountDislikes.text = "1"
                                }

                            } else {
                                itemHolder.btnDislike.isLiked = false
                            }
                        }

                    }
                }
            } catch (e: Exception) {
                // Any exception while reading the reaction lists is only logged, so the row still
                // binds with the toggles in their reset state.
                Log.d("asd", "error-> $holder.bindingAdapterPosition: ${e.message}")
            }


            // The text is always set, even for spoilers, so revealing a spoiler only needs a
            // visibility change.
            itemHolder.tvComment.setContent(
                resultItems.comment.toString()
            )


            // Spoiler comments start hidden behind tvSpoiler. Every bind resets the visibility, so
            // a row revealed earlier is hidden again when it is reused.
            if (resultItems.spoiler) {
                itemHolder.tvComment.visibility = View.GONE
                itemHolder.tvSpoiler.visibility = View.VISIBLE
            } else {
                itemHolder.tvComment.visibility = View.VISIBLE
                itemHolder.tvSpoiler.visibility = View.GONE
            }


            // Tapping the spoiler cover reveals the text for this binding only. Nothing is stored.
            itemHolder.tvSpoiler.setOnClickListener {
                itemHolder.tvSpoiler.visibility = View.GONE
                itemHolder.tvComment.visibility = View.VISIBLE
            }

            // For link spans, URLs containing the app's dynamic-link host are passed to
            // ReceiveDynamicLinks with a VIEW intent, and all other URLs open through
            // startActivity. For mention spans, every @ is removed and the rest must fully match
            // letters, digits and underscores. For example, "@abc_1" becomes "abc_1" and is looked
            // up, while "@ab-c" is ignored. Any exception, such as no app able to handle the URL,
            // is swallowed.
            itemHolder.tvComment.setLinkClickListener { type, content, selfContent ->
                try {
                    if (type == LinkType.LINK_TYPE) {
                        if (content.contains("animfire.page.link")) {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(content)
                            )
                            ReceiveDynamicLinks().receiveDynamicLinks(context, intent, content)

                        } else {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
                            context.startActivity(intent)
                        }
                    } else if (type == LinkType.MENTION_TYPE) {
                        //Remove cause of @.
                        val contentNew = content.replace("@", "")
                        val p = Pattern.compile("[a-zA-Z0-9_]+")
                        val m: Matcher = p.matcher(contentNew)
                        if (m.matches()) {
                            val getUserByUsername = GetUserByUsername
                            getUserByUsername.getUsername(contentNew, context)
                        }
                    }
                } catch (e: Exception) {

                }


            }


            // The reply icon and the menu's reply entry both call the same method.
            itemHolder.btnReply.setOnClickListener {
                replayComment(resultItems)
            }



            // The menu is inflated and shown first, then entries are made visible based on the
            // current user. Own comments get edit and delete, supervisors get the supervisor
            // delete, and on the user's own post the entry shown depends on the pinned state (pin
            // or unpin). Signed-out users get none of these.
            itemHolder.btnMenu.setOnClickListener {
                val popupMenu = PopupMenu(context, it)
                popupMenu.inflate(R.menu.comment_menu)
                popupMenu.show()

                if (auth.currentUser != null) {
                    if (resultItems.senderId == auth.currentUser!!.uid) {
                        popupMenu.menu.findItem(R.id.edit_comment).isVisible = true
                        popupMenu.menu.findItem(R.id.delete_comment).isVisible = true

                    }
                    popupMenu.menu.findItem(R.id.delete_comment_supervisor).isVisible =
                        Common.supervisors != null && Common.supervisors!!.contains(auth.currentUser!!.uid)

                    if (isMyPost) {
                        if (resultItems.pinned) {
                            popupMenu.menu.findItem(R.id.remove_pin_comment).isVisible = true
                        } else {
                            popupMenu.menu.findItem(R.id.pin_comment).isVisible = true
                        }
                    }
                }


                // Every handled entry returns true to consume the click. Most actions re-check the
                // signed-in state because it may have changed since the menu was opened.
                popupMenu.setOnMenuItemClickListener { item ->
                    Log.d(TAG, isMyPost.toString())

                    when (item.itemId) {
                        R.id.pin_comment -> {
                            if (auth.currentUser == null) {
                                Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                confirmPinComment(resultItems)

                            }
                            true
                        }
                        R.id.delete_comment -> {
                            if (auth.currentUser == null) {
                                Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                // Uses the holder's position at click time, so the correct entry
                                // is removed even if items were inserted above since the bind.
                                deleteComment(resultItems, itemHolder.bindingAdapterPosition)

                            }
                            true
                        }
                        R.id.delete_comment_supervisor -> {
                            // The supervisor check is repeated at click time, not trusted from
                            // when the menu was built. A non-supervisor reaching this entry gets
                            // the sign-in toast instead.
                            if (auth.currentUser != null && Common.supervisors != null && Common.supervisors!!.contains(
                                    auth.currentUser!!.uid
                                )
                            ) {
                                AlertDeleteComment.hideComment(
                                    context,
                                    auth.currentUser!!.uid,
                                    resultItems,
                                    "comment"
                                )
                            } else {
                                Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT)
                                    .show()
                            }
                            true
                        }

                        R.id.remove_pin_comment -> {
                            if (auth.currentUser == null) {
                                Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                confirmPinComment(resultItems)
                            }
                            true
                        }
                        R.id.edit_comment -> {
                            if (auth.currentUser == null) {
                                Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                // Passes the position captured when this row was bound.
                                // editComment uses it to update the local item's spoiler flag.
                                editComment(resultItems, itemHolder.tvComment, position)
                            }
                            true
                        }
                        R.id.replay_comment -> {
                            replayComment(resultItems)
                            true
                        }
                        // Signed-out users get both the login dialog and a toast. Signed-in users
                        // go to the report type picker.
                        R.id.report_comment -> {
                           if (auth.currentUser == null) {
                                showDialogLogin()
                                Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                               showDialogReport(resultItems)

                            }
                            true
                        }

                        else -> false
                    }
                }

            }


            // LikeButton has already flipped its own state when liked() runs, so each rejected
            // case sets isLiked back to false. The checks run in order: connectivity, sign-in, own
            // comment. Only then is an active dislike undone and the like recorded.
            itemHolder.btnLike.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {

                    if (!isInternetAvailable(context)) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    if (auth.currentUser == null) {
                        likeButton.isLiked = false
                        showDialogLogin()
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else {
                        if (resultItems.senderId!! == auth.currentUser!!.uid) {
                            likeButton.isLiked = false
                            Toast.makeText(
                                context,
                                "لا يمكنك الاعجاب بتعليقك",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // Liking and disliking are exclusive. An active dislike is cleared on
                            // screen and in Firestore before the like is added, so both counts
                            // change in one tap.
                            if (itemHolder.btnDislike.isLiked) {
                                itemHolder.btnDislike.isLiked = false

                                removeDisLike(
                                    resultItems,
                                    itemHolder.tvCountDislikes,
                                    itemHolder.bindingAdapterPosition,
                                    itemHolder.btnDislike
                                )
                            }

                            // The text "null" in Common.name marks an unknown display name.
                            // getUserInfo refills it asynchronously, so addLike can run before the
                            // name arrives.
                            if (Common.name == "null") {

                                getUserInfo()

                            }

                            // The position is read now, not at bind time, so addLike updates the
                            // correct list entry even after insertions above this row.
                            addLike(
                                resultItems,
                                itemHolder.tvCountLikes,
                                itemHolder.bindingAdapterPosition,
                                likeButton
                            )
                        }
                    }

                }

                // On cancel, every rejected case puts the toggle back to liked, since the library
                // has already cleared it.
                override fun unLiked(likeButton: LikeButton) {

                    if (!isInternetAvailable(context)) {
                        likeButton.isLiked = true
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.no_internet),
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
                        removeLike(
                            resultItems,
                            itemHolder.tvCountLikes,
                            itemHolder.bindingAdapterPosition,
                            likeButton
                        )


                    }
                }
            })


            // Mirrors the like listener with the roles swapped: an active like is removed first,
            // then the dislike is added. The same connectivity, sign-in and own-comment checks
            // apply.
            itemHolder.btnDislike.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {

                    if (!isInternetAvailable(context)) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }

                    if (auth.currentUser == null) {
                        likeButton.isLiked = false
                        showDialogLogin()
                        Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                    } else {
                        if (resultItems.senderId!! == auth.currentUser!!.uid) {
                            likeButton.isLiked = false
                            Toast.makeText(
                                context,
                                "لا يمكنك عدم الاعجاب بتعليقك",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {

                            if (itemHolder.btnLike.isLiked) {
                                itemHolder.btnLike.isLiked = false

                                removeLike(
                                    resultItems,
                                    itemHolder.tvCountLikes,
                                    itemHolder.bindingAdapterPosition,
                                    itemHolder.btnLike
                                )
                            }

                            if (Common.name == "null") {

                                getUserInfo()

                            }

                            addDisLike(
                                resultItems,
                                itemHolder.tvCountDislikes,
                                itemHolder.bindingAdapterPosition,
                                likeButton
                            )
                        }
                    }

                }

                // Undoing a dislike needs no own-comment check, because an own comment can never
                // be shown as disliked.
                override fun unLiked(likeButton: LikeButton) {

                    if (!isInternetAvailable(context)) {
                        likeButton.isLiked = true
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.no_internet),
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

                        removeDisLike(
                            resultItems,
                            itemHolder.tvCountDislikes,
                            itemHolder.bindingAdapterPosition,
                            likeButton
                        )


                    }
                }
            })


            // Opens the host activity with a fixed fragment code, plus the sender's uid and
            // display name as extras.
            itemHolder.userImage.setOnClickListener {

                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 22)
                intent.putExtra("uid", resultItems.senderId)
                intent.putExtra("name", resultItems.name)
                context.startActivity(intent)
            }

        }
    }

    /**
     * The dialog wording and the positive action both follow the comment's current pinned flag.
     * Pinned comments get the unpin flow and others get the pin flow. The flag is read when the
     * button is pressed.
     */
    private fun confirmPinComment(resultItems: Comment) {

        val title: String
        val message: String
        val positiveText: String
        if (resultItems.pinned) {
            title = "تأكيد إلغاء تثبيت التعليق"
            message = "هل تريد إلغاء تثبيت هذا التعليق؟"
            positiveText = "إلغاء التثبيت"
        } else {
            title = "تأكيد تثبيت التعليق"
            message = "هل تريد تثبيت هذا التعليق؟"
            positiveText = "تثبيت"
        }
        val alert = AlertDialog.Builder(context, R.style.MyDialogTheme)

        val dialog = alert.setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText) { _, _ ->
                if (resultItems.pinned) {
                    removePinnedComment(resultItems)
                } else {
                    pinComment(resultItems)
                }

            }
            .setNegativeButton(R.string.close) { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        dialog.show()
    }


    /**
     * Clears only the pinned flag on the comment document. On success the pin listener lets the
     * host refresh. The failure cause is only logged.
     */
    private fun removePinnedComment(resultItems: Comment) {


        if (resultItems.documentReference == null) {
            Toast.makeText(
                context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The local Comment object is not changed here, so the row keeps showing its pin banner
        // until the host reloads the list.
        resultItems.documentReference!!.update("pinned", false)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    Toast.makeText(
                        context.applicationContext,
                        "تم إلغاء تثبيت التعليق",
                        Toast.LENGTH_SHORT
                    ).show()

                    if (mPinListener != null) {
                        mPinListener!!.onPinListener()
                    }


                } else {
                    Log.d(TAG, "Error in removePinnedComment > update: ${it.exception?.message}")
                    Toast.makeText(
                        context.applicationContext,
                        "حدث خطأ يرجى إعادة المحاولة",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }


    /**
     * Pinning is allowed only to the post's publisher and only while at most one comment of that
     * post is already pinned. The post id comes from the comment document's path, and the checks
     * run on an IO coroutine.
     */
    private fun pinComment(resultItems: Comment) {

        if (resultItems.documentReference == null) {
            Toast.makeText(
                context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
            ).show()
            return
        }

        try {
            val path = resultItems.documentReference!!.path
            // The path is expected to look like "comments/post-<id>/comments/<commentId>". For
            // example, "comments/post-abc123def456/comments/x9" gives "abc123def456". If "/post-"
            // is missing, index 1 throws and the outer catch shows an error toast.
            val idPost = path.split("/post-")[1].split("/comments/")[0]
            Log.d(TAG, idPost)
            // Ids shorter than 12 characters are rejected before any network call.
            if (idPost.length < 12) {
                Log.d(TAG, "Exception in pinComment > split")
                Toast.makeText(
                    context,
                    "حدث خطأ يرجى إعادة المحاولة",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }




            // The Firestore reads are awaited on Dispatchers.IO. UI follow-ups for the not-owner,
            // over-limit and failure cases are switched back to Main. Any exception in the block,
            // including a null current user, ends in pinCommentFailed.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val snapshot =
                        db.collection(POSTS_COLLECTION).document(idPost).get().await()
                    val publisher = snapshot["publisher_id"].toString()
                    val name = snapshot["name"].toString()
                    // toString() of a missing field gives the text "null", which is mapped to an
                    // empty name here.
                    val name2 = if (name == "null") "" else name

                    // Ownership is decided by the post's publisher_id, not by isMyPost. The menu
                    // entry may show, but non-owners are still stopped here.
                    if (publisher != auth.currentUser!!.uid) {

                        withContext(Dispatchers.Main) {
                            pinCommentNotOwner()
                        }


                    } else {

                        val snapshot2 = db.collection("comments").document("post-$idPost")
                            .collection("comments").whereEqualTo("pinned", true).get().await()

                        // Counts comments already pinned under this post. Zero or one already
                        // pinned is allowed, so a post can end up with two pinned comments. With
                        // two already pinned, pinCommentOverLimit is called instead.
                        if (snapshot2.size() <= 1) {

                            val pinnedBy: String
                            // The pinned_by text uses the app-wide name when it is known, and
                            // otherwise the name field read from the post document.
                            if (Common.name != "null") {
                                pinnedBy = "تم تثبيته من قِبل ${Common.name}"
                            } else {
                                pinnedBy = "تم تثبيته من قِبل $name2"
                            }
                            // The flag and the label are written in one update, so a pinned
                            // comment never lacks its banner text. The completion listener shows
                            // toasts and notifies the pin listener.
                            resultItems.documentReference!!.update(
                                "pinned", true,
                                "pinned_by", pinnedBy
                            ).addOnCompleteListener {
                                if (it.isSuccessful) {
                                    Toast.makeText(
                                        context.applicationContext,
                                        "تم تثبيت التعليق",
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    if (mPinListener != null) {
                                        mPinListener!!.onPinListener()
                                    }


                                } else {
                                    Log.d(
                                        TAG,
                                        "Exception in pinComment > update: ${it.exception?.message}"
                                    )
                                    Toast.makeText(
                                        context.applicationContext,
                                        "حدث خطأ يرجى إعادة المحاولة",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                pinCommentOverLimit()
                            }
                        }
                    }


                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        pinCommentFailed(e)
                    }
                }
            }

        } catch (e: Exception) {
            // Catches the path-split failures above. Its toast includes the exception message.
            Log.d(TAG, "Exception in pinComment: ${e.message}")
            Toast.makeText(
                context.applicationContext,
                "حدث خطأ يرجى إعادة المحاولة ${e.message}",
                Toast.LENGTH_SHORT
            )
                .show()
        }


    }


    /**
     * Picks the avatar source. An empty image_path together with a profile_picture of "null" means
     * the Storage file is used. A real profile_picture value is loaded as a URL. Any non-empty
     * image_path, including a null one, which becomes "null" through toString(), also uses
     * Storage.
     */
    private fun showImage(
        referencePath: StorageReference,
        resultItems: Comment,
        holder: ItemViewHolder,
    ) {
        if (resultItems.image_path.toString() == "") {
            if (resultItems.profile_picture == "null") {
                // With caching enabled, Glide's default disk cache is used. Otherwise the disk
                // cache is skipped but the memory cache is still used. Every variant decodes at
                // 150 by 150 with center crop and shows the user drawable while loading and on
                // error.
                if (enabledImagesCache) {
                    GlideApp.with(context).load(referencePath).override(150, 150).centerCrop()
                        .error(R.drawable.user).placeholder(R.drawable.user)
                        .into(holder.userImage)

                } else {
                    GlideApp.with(context).load(referencePath).diskCacheStrategy(
                        DiskCacheStrategy.NONE
                    ).skipMemoryCache(false).override(150, 150).centerCrop()
                        .error(R.drawable.user).placeholder(R.drawable.user)
                        .into(holder.userImage)

                }
            } else {
                // The URL branch ignores enabledImagesCache and always uses Glide's default
                // caching.
                GlideApp.with(context).load(resultItems.profile_picture).override(150, 150)
                    .centerCrop().error(R.drawable.user)
                    .placeholder(R.drawable.user).into(holder.userImage)

            }
        } else {

            if (enabledImagesCache) {
                Log.d(TAG, "from cache")
                GlideApp.with(context).load(referencePath).override(150, 150).centerCrop()
                    .error(R.drawable.user).placeholder(R.drawable.user)
                    .into(holder.userImage)

            } else {
                Log.d(TAG, "no cache")
                GlideApp.with(context).load(referencePath).diskCacheStrategy(
                    DiskCacheStrategy.NONE
                ).skipMemoryCache(false).override(150, 150).centerCrop()
                    .error(R.drawable.user).placeholder(R.drawable.user)
                    .into(holder.userImage)

            }

        }
    }

    /**
     * The dialog's window background is made transparent so only the inflated layout's own shape
     * is visible. The button closes the dialog and then opens LoginActivity.
     */
    private fun showDialogLogin() {

        val builder = AlertDialog.Builder(context)
        val customLayout: View =
            LayoutInflater.from(context).inflate(R.layout.login_alert_dialog, null)

        val btn: Button = customLayout.findViewById(R.id.btn_login_dialog)
        val text: TextView = customLayout.findViewById(R.id.text_login_dialog)

        text.text = "يرجى تسجيل الدخول"

        builder.setView(customLayout)
        val dialog = builder.create()
        // window is non-null after create() on an AlertDialog, which is why the !! is used here.
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog.show()


        btn.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * typeDialog starts as "offensive comment" to match the pre-selected first item, so pressing
     * report without touching the list still sends a valid type. Choosing the second item switches
     * it to "spoiler".
     */
    @SuppressLint("ResourceType")
    private fun showDialogReport(resultItems: Comment) {
        var typeDialog = "offensive comment"

        val items = arrayOf<CharSequence>("تعليق مسيء", "حرق الاحداث")

        MaterialAlertDialogBuilder(context, R.style.MyDialogThemeReport).setTitle("الإبلاغ عن هذا التعليق")
            .setSingleChoiceItems(items, 0
            ) { _, which ->
                typeDialog = if (items[which] == "حرق الاحداث") {
                    "spoiler"
                } else {
                    "offensive comment"
                }
            }.setPositiveButton("إبلاغ") { dialog, _ ->
                reportComment(
                    resultItems, typeDialog
                )

                // reportComment runs before the dialog is dismissed. Its Firestore work is
                // asynchronous, so the dialog closes right away.
                dialog!!.dismiss()
            }.setNegativeButton("إلغاء") { dialog, _ ->

                dialog.dismiss()
            }.show()
    }


    /**
     * Fire-and-forget read of the current user's document. Common.name and Common.pictureUrl are
     * only replaced on success, and missing fields become the text "null", which keeps the "null"
     * sentinel checks elsewhere working. It requires a signed-in user, which all its callers check
     * first.
     */
    private fun getUserInfo() {

        db.collection("users").document(auth.currentUser!!.uid).get().addOnSuccessListener {
            Common.name = it["name"].toString()
            Common.pictureUrl = it["profile_picture"].toString()
        }


    }


    /**
     * Optimistic like. The shown count is parsed and raised by one before the write, then
     * Firestore increments likes and adds the uid to users_likes in a single update. On success
     * the cached list entry is updated so a rebind shows the heart filled. On failure the count
     * goes back down and the toggle is cleared.
     */
    private fun addLike(
        resultItems: Comment,
        tvLikes: TextView,
        adapterPosition: Int,
        likeButton: LikeButton,
    ) {
        var likes: Int


        // Comments without a document reference are ignored without any feedback, and the toggle
        // keeps its new state.
        if (resultItems.documentReference == null) {
            return
        }
        try {
            //For update ui interface
            var likesText = tvLikes.text.toString()
            // Grouping commas are stripped before parsing. For example, "1,234" becomes "1234",
            // rises to 1235 and is shown as "1,235". An empty text makes toInt throw, and the
            // outer catch then skips both the UI change and the write.
            likesText = likesText.replace("[^0-9]".toRegex(), "")
            likes = likesText.toInt()
            likes = likes.plus(1)
            if (likes > 0) {
                tvLikes.text = NumberFormat.getNumberInstance(Locale.US).format(likes)
                    .toString()
            } else {
                tvLikes.text = "0"
            }


            // and database
            resultItems.documentReference!!.update(
                "likes", FieldValue.increment(1),
                "users_likes", FieldValue.arrayUnion(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                if (it.isSuccessful) {
                    try {
                        // adapterPosition was captured at click time. An out-of-range or
                        // NO_POSITION value throws inside this try, so only the local cache update
                        // is skipped.
                        val list = listItems[adapterPosition] as Comment
                        if (list.users_likes != null) {
                            list.users_likes!!.add(auth.currentUser!!.uid)
                        }
                    } catch (e: Exception) {
                    }


                    // A notification is sent only when this comment differs from the last one that
                    // triggered a like notification. Repeated like and unlike taps on the same
                    // comment therefore notify its author once.
                    if (Common.lastReplyComment != resultItems.documentReference!!.id) {
                        Common.lastReplyComment = resultItems.documentReference!!.id
                        val timestamp = FieldValue.serverTimestamp()
                        sendAndSaveNotification(
                            resultItems, timestamp, "liked"
                        )
                    }

                } else {
                    //For update ui interface
                    var likesText = tvLikes.text.toString()
                    likesText = likesText.replace("[^0-9]".toRegex(), "")
                    likes = likesText.toInt()
                    likes = likes.minus(1)
                    if (likes >= 0) {
                        tvLikes.text = NumberFormat.getNumberInstance(Locale.US).format(likes)
                            .toString()
                    } else {
                        tvLikes.text = "0"
                    }
                    likeButton.isLiked = false
                    Toast.makeText(
                        context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: Exception) {
        }


    }

    /**
     * Reverse of addLike. The shown count drops by one but never below 0, and Firestore decrements
     * likes and removes the uid from users_likes together. On failure the count is restored and
     * the toggle is set back to liked.
     */
    private fun removeLike(
        resultItems: Comment,
        tvLikes: TextView,
        adapterPosition: Int,
        likeButton: LikeButton,
    ) {
        var likes: Int

        if (resultItems.documentReference == null) {
            return
        }
        try {
            //For update ui interface
            var likesText = tvLikes.text.toString()
            likesText = likesText.replace("[^0-9]".toRegex(), "")
            likes = likesText.toInt()
            likes = likes.minus(1)
            if (likes >= 0) {
                tvLikes.text = NumberFormat.getNumberInstance(Locale.US).format(likes)
                    .toString()
            } else {
                tvLikes.text = "0"
            }

            //  and database
            resultItems.documentReference!!.update(
                "likes", FieldValue.increment(-1),
                "users_likes", FieldValue.arrayRemove(auth.currentUser!!.uid)
            ).addOnCompleteListener {
                // On success the uid is removed from the cached users_likes, so a later rebind
                // shows the heart empty.
                if (it.isSuccessful) {

                    try {
                        val list = listItems[adapterPosition] as Comment
                        if (list.users_likes != null) {
                            list.users_likes!!.remove(auth.currentUser!!.uid)
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    //For update ui interface
                    var likesText = tvLikes.text.toString()
                    likesText = likesText.replace("[^0-9]".toRegex(), "")
                    likes = likesText.toInt()
                    likes = likes.plus(1)
                    if (likes > 0) {
                        tvLikes.text =
                            NumberFormat.getNumberInstance(Locale.US).format(likes)
                                .toString()
                    } else {
                        tvLikes.text = "0"
                    }
                    Toast.makeText(
                        context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
                    ).show()
                    likeButton.isLiked = true
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Same optimistic flow as addLike, for the dislikes field and users_dislikes, guarded by
     * Common.lastDisLike instead of Common.lastReplyComment.
     */
    private fun addDisLike(
        resultItems: Comment,
        tvDisLikes: TextView,
        adapterPosition: Int,
        likeButton: LikeButton,
    ) {
        var dislikes: Int
        if (resultItems.documentReference == null) {
            return
        }

        try {
            var likesText = tvDisLikes.text.toString()
            likesText = likesText.replace("[^0-9]".toRegex(), "")
            dislikes = likesText.toInt()
            dislikes = dislikes.plus(1)

            if (dislikes > 0) {
                tvDisLikes.text = NumberFormat.getNumberInstance(Locale.US).format(dislikes)
                    .toString()
            } else {
                tvDisLikes.text = "0"
            }

            resultItems.documentReference!!.update(
                "dislikes", FieldValue.increment(1), "users_dislikes",
                FieldValue.arrayUnion(
                    auth.currentUser!!.uid
                )
            ).addOnCompleteListener { task ->
                if (task.isSuccessful) {

                    try {
                        val list = listItems[adapterPosition] as Comment
                        if (list.users_dislikes != null) {
                            list.users_dislikes!!.add(auth.currentUser!!.uid)
                        }
                    } catch (e: Exception) {
                    }

                    // Dislike notifications use their own last-comment marker, so liking one
                    // comment does not block a dislike notification for another.
                    if (Common.lastDisLike != resultItems.documentReference!!.id) {
                        Common.lastDisLike = resultItems.documentReference!!.id
                        val timestamp = FieldValue.serverTimestamp()
                        sendAndSaveNotification(
                            resultItems, timestamp, "disliked"
                        )
                    }
                } else {
                    // Rollback re-reads the view's current text, not the earlier value. A count
                    // changed again in the meantime is adjusted from its latest state.
                    val likesText1 = tvDisLikes.text.toString()
                    val likesText2 = likesText1.replace("[^0-9]".toRegex(), "")
                    var likes = likesText2.toInt()
                    likes = likes.minus(1)
                    if (likes >= 0) {
                        tvDisLikes.text = NumberFormat.getNumberInstance(Locale.US).format(likes)
                            .toString()
                    } else {
                        tvDisLikes.text = "0"
                    }
                    Toast.makeText(
                        context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
                    ).show()
                    likeButton.isLiked = false
                }
            }
        } catch (e: Exception) {
        }


    }


    /**
     * Reverse of addDisLike. The decrement and the array removal are one write, and on failure the
     * count is restored and the passed toggle is set back to liked.
     */
    private fun removeDisLike(
        resultItems: Comment,
        tvDisLikes: TextView,
        adapterPosition: Int,
        likeButton: LikeButton,
    ) {
        var dislikes: Int
        if (resultItems.documentReference == null) {
            return
        }
        try {
            var likesText = tvDisLikes.text.toString()
            likesText = likesText.replace("[^0-9]".toRegex(), "")
            dislikes = likesText.toInt()
            dislikes = dislikes.minus(1)

            if (dislikes >= 0) {
                tvDisLikes.text = NumberFormat.getNumberInstance(Locale.US).format(dislikes)
                    .toString()
            } else {
                tvDisLikes.text = "0"
            }

            resultItems.documentReference!!.update(
                "dislikes", FieldValue.increment(-1), "users_dislikes",
                FieldValue.arrayRemove(
                    auth.currentUser!!.uid
                )
            ).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    try {
                        val list = listItems[adapterPosition] as Comment
                        if (list.users_dislikes != null) {
                            list.users_dislikes!!.remove(auth.currentUser!!.uid)
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    val likesText1 = tvDisLikes.text.toString()
                    val likesText2 = likesText1.replace("[^0-9]".toRegex(), "")
                    var likes = likesText2.toInt()
                    likes = likes.plus(1)
                    if (likes > 0) {
                        tvDisLikes.text = NumberFormat.getNumberInstance(Locale.US).format(likes)
                            .toString()
                    } else {
                        tvDisLikes.text = "0"
                    }
                    Toast.makeText(
                        context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
                    ).show()
                    likeButton.isLiked = true
                }
            }
        } catch (e: Exception) {
        }


    }

    /**
     * Only likes send a push message, to the comment's stored token, which must be non-null. Both
     * types write a Firestore document under the author's notifications, keyed by type and comment
     * id. Because set overwrites, repeated reactions of one type replace one document instead of
     * piling up. The anime id and type are read from static fields of CommentsFragment.
     */
    private fun sendAndSaveNotification(
        resultItems: Comment,
        timestamp: FieldValue,
        type: String,
    ) {


        if (type == "liked") {
            val titleNotification: String
            val bodyNotification: String
            // Without a known name the title leaves the liker out. The body is always the comment
            // text.
            if (Common.name == "null") {
                titleNotification = "أعجب بتعليقك"
            } else {
                titleNotification = "أعجب ${Common.name} بتعليقك"
            }
            bodyNotification = resultItems.comment.toString()

            val notificationDataItem =
                NotificationData(titleNotification, bodyNotification, true, false)

            val pushNotificationItem = PushNotification(notificationDataItem, resultItems.token!!)

            sendNotification(pushNotificationItem)

            val reference = db.collection("users")
                .document(resultItems.senderId!!).collection("notifications")
                .document("liked-" + resultItems.documentReference!!.id)

            val notificationData = HashMap<String, Any?>()
            notificationData["senderId"] = auth.currentUser!!.uid
            notificationData["typeNotification"] = type
            // For likes, an unknown name is stored as an empty string. The dislike branch below
            // stores Common.name as it is.
            notificationData["name"] = if (Common.name == "null") "" else Common.name
            notificationData["time"] = timestamp
            notificationData["idAnime"] = CommentsFragment.idAnime
            notificationData["type"] = CommentsFragment.type
            notificationData["id"] = resultItems.documentReference!!.id
            notificationData["documentReference"] = resultItems.documentReference!!
            notificationData["referenceNotification"] = reference

            reference.set(notificationData)


        } else {
            // Dislikes only create the stored notification entry; no push message is sent.
            val reference = db.collection("users")
                .document(resultItems.senderId!!).collection("notifications")
                .document("disliked-" + resultItems.documentReference!!.id)

            val notificationData = HashMap<String, Any?>()
            notificationData["senderId"] = auth.currentUser!!.uid
            notificationData["typeNotification"] = type
            notificationData["name"] = Common.name
            notificationData["time"] = timestamp
            notificationData["idAnime"] = CommentsFragment.idAnime
            notificationData["type"] = CommentsFragment.type
            notificationData["id"] = resultItems.documentReference!!.id
            notificationData["documentReference"] = resultItems.documentReference!!
            notificationData["referenceNotification"] = reference

            reference.set(notificationData)
        }


    }


    /**
     * The request runs on an IO coroutine that is not tied to any lifecycle, so it keeps going
     * after the screen closes.
     */
    private fun sendNotification(notification: PushNotification) =
        CoroutineScope(Dispatchers.IO).launch {

            sendNotificationRequest(notification)
        }


    /**
     * Asks for confirmation, then deletes the comment document. Only after a successful delete is
     * the row removed locally and two follow-up writes issued. Those writes add the deleted
     * reference to a contact log under a generated id and decrement the current user's comments
     * counter. Neither follow-up write is checked for success.
     */
    private fun deleteComment(resultItems: Comment, position: Int) {

        if (resultItems.documentReference == null) {
            return
        }

        val alert = AlertDialog.Builder(context, R.style.MyDialogTheme)

        val dialog = alert.setTitle(R.string.title_confirm_delete)
            .setMessage("تأكيد حذف تعليقك ؟")
            .setPositiveButton(R.string.delete) { _, _ ->

                resultItems.documentReference!!.delete().addOnCompleteListener {
                    if (it.isSuccessful) {


                        // position came from the click, so it points at the row that was tapped.
                        // notifyItemRangeChanged makes the rows below rebind and pick up their
                        // shifted positions.
                        listItems.removeAt(position)
                        notifyItemRemoved(position)
                        notifyItemRangeChanged(position, listItems.size)
                        Toast.makeText(
                            context, "تم حذف تعليقك", Toast.LENGTH_SHORT
                        ).show()

                        val reference = db.collection("users")

                        val hashMap = HashMap<String, Any>()
                        hashMap["documentReference"] = resultItems.documentReference!!
                        FirebaseFirestore.getInstance().collection("contact")
                            .document("deleted_comment").collection("deleted_comment")
                            .document().set(hashMap)

                        reference.document(auth.currentUser!!.uid)
                            .update("comments", FieldValue.increment(-1))


                    } else {
                        Toast.makeText(
                            context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.setNegativeButton(R.string.close) { dialog, _ ->


                dialog.dismiss()
            }.create()

        dialog.show()


    }

    /**
     * Only the author may edit. The dialog is pre-filled with the current text and spoiler flag.
     * Saving rejects blank text and silently ignores text over 500 characters. The write sets
     * comment, spoiler, edited and a server timestamp together, and the row's text view is updated
     * only after the write succeeds.
     */
    private fun editComment(
        resultItems: Comment,
        tvComment: ExpandableTextView,
        position: Int,
    ) {

        if (resultItems.documentReference == null) {
            return
        }

        if (resultItems.senderId!! != auth.currentUser!!.uid) {
            Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
            return
        }


        val builder = AlertDialog.Builder(context)
        val binding = LayoutEditCommentBinding.inflate(
            LayoutInflater.from(
                context
            )
        )
        builder.setView(binding.root)
        val dialog = builder.create()
        // The custom animation is applied only when the dialog window exposes its attributes. The
        // background is made transparent so the layout's own shape is visible.
        val wmlp: WindowManager.LayoutParams? = dialog.window?.attributes
        if (wmlp != null) {
            wmlp.windowAnimations = R.style.CustomDialogAnimation
        }
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        dialog.show()

        binding.edComment.setText(resultItems.comment.toString())
        binding.checkboxCommentEdit.isChecked = resultItems.spoiler


        binding.btnEditComment.setOnClickListener {


            if (binding.edComment.text.toString().isEmpty() || binding.edComment.text.toString()
                    .isBlank()
            ) {
                Toast.makeText(
                    context, "يرجى كتابة تعليق", Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            val comment = binding.edComment.text.toString()
            if (comment.length > 500) {
                return@setOnClickListener
            }

            // The spoiler flag is stored on the cached list entry before the server write. It
            // stays even if the write fails, and it takes effect on the next bind.
            val spoiler = binding.checkboxCommentEdit.isChecked

            (listItems[position] as Comment).spoiler = spoiler


            resultItems.documentReference!!.update(
                "comment", comment,
                "spoiler", spoiler,
                "edited", true,
                "last_updated_at", FieldValue.serverTimestamp()
            ).addOnCompleteListener {
                if (it.isSuccessful) {

                    // The cached Comment takes the new text too, so a rebind or the next edit
                    // shows it.
                    resultItems.comment = comment
                    tvComment.setContent(comment)

                    dialog.dismiss()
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

    /**
     * The target comment is passed to the opened screen through Common.documentReference instead
     * of an intent extra, so it must be set before startActivity. Comments without a reference do
     * nothing.
     */
    private fun replayComment(resultItems: Comment) {

        if (resultItems.documentReference == null) {
            return
        }

        Common.documentReference = resultItems.documentReference

        val intent = Intent(context, ActivityFragment::class.java)
        intent.putExtra("fragment", 18)


        context.startActivity(intent)

    }

    /**
     * Each comment has one report document keyed by the comment id. A user can be recorded at most
     * twice: first in reports_by, which also raises reports, then in reports_by2, which doesn't. A
     * third attempt only shows a toast. Read and write failures both end in an error toast.
     */
    private fun reportComment(resultItems: Comment, reportType: String) {
        if (resultItems.documentReference == null) {
            return
        }

        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }

        val uid = auth.currentUser!!.uid

        db.collection("contact").document("comment_report").collection("comment_report")
            .document(resultItems.documentReference!!.id).get()
            .addOnSuccessListener { result ->
                if (result.exists()) {

                    // Unchecked casts; a missing field gives null and counts as not yet reported
                    // by this user.
                    val reportsBy = result["reports_by"] as ArrayList<String>?
                    val reportsBy2 = result["reports_by2"] as ArrayList<String>?

                    if (reportsBy != null && reportsBy.contains(uid)) {
                        if (reportsBy2 != null && reportsBy2.contains(uid)) {
                            Toast.makeText(
                                context,
                                "لقد قمت بإبلاغ عن هذا التعليق من قبل!",
                                Toast.LENGTH_LONG
                            )
                                .show()
                        } else {
                            // User already reported this comment once; record the second report.
                            val hashMap = HashMap<String, Any>()
                            hashMap["comment"] = resultItems.comment!!
                            hashMap["spoiler"] = resultItems.spoiler
                            hashMap["report_type"] = reportType
                            hashMap["last_reported_at"] = FieldValue.serverTimestamp()
                            // The second report refreshes the comment text, type and time, but
                            // leaves the reports counter unchanged.
                            hashMap["reports_by2"] =
                                FieldValue.arrayUnion(uid)

                            db.collection("contact").document("comment_report")
                                .collection("comment_report")
                                .document(resultItems.documentReference!!.id)
                                .update(hashMap).addOnCompleteListener {
                                    if (it.isSuccessful) {
                                        Toast.makeText(
                                            context, "تم التبليغ", Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            "حدث حطأ يرجى إعادة المحاولة",
                                            Toast.LENGTH_SHORT
                                        ).show()

                                    }
                                }
                        }
                    } else {
                        // Comment already reported by others; add this user's report to it.
                        val hashMap = HashMap<String, Any>()
                        hashMap["comment"] = resultItems.comment!!
                        hashMap["spoiler"] = resultItems.spoiler
                        hashMap["report_type"] = reportType
                        hashMap["last_reported_at"] = FieldValue.serverTimestamp()
                        hashMap["reports_by"] = FieldValue.arrayUnion(uid)
                        // Incrementing an existing counter. The update fails if the document was
                        // deleted between the read and this write.
                        hashMap["reports"] = FieldValue.increment(1)
                        db.collection("contact").document("comment_report")
                            .collection("comment_report")
                            .document(resultItems.documentReference!!.id).update(hashMap)
                            .addOnCompleteListener {
                                if (it.isSuccessful) {
                                    Toast.makeText(
                                        context, "تم التبليغ", Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    Toast.makeText(
                                        context,
                                        "حدث حطأ يرجى إعادة المحاولة",
                                        Toast.LENGTH_SHORT
                                    ).show()

                                }
                            }
                    }


                } else {
                    // if this comment not reported before create a new report.
                    val hashMap = HashMap<String, Any>()
                    hashMap["documentReference"] = resultItems.documentReference!!
                    hashMap["comment"] = resultItems.comment!!
                    hashMap["senderId"] = resultItems.senderId!!
                    hashMap["spoiler"] = resultItems.spoiler
                    hashMap["id"] = resultItems.documentReference!!.id
                    hashMap["report_type"] = reportType
                    hashMap["timestamp"] = FieldValue.serverTimestamp()
                    hashMap["reports_by"] = FieldValue.arrayUnion(uid)
                    // Incrementing a field that doesn't exist starts it at 0, so a new report
                    // document always begins with reports = 1.
                    hashMap["reports"] = FieldValue.increment(1)

                    db.collection("contact").document("comment_report")
                        .collection("comment_report")
                        .document(resultItems.documentReference!!.id).set(hashMap)
                        .addOnCompleteListener {
                            if (it.isSuccessful) {
                                Toast.makeText(
                                    context, "تم التبليغ", Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    context, "حدث حطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
                                ).show()

                            }
                        }
                }
            }.addOnFailureListener {
                Toast.makeText(
                    context, "حدث حطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT
                ).show()

            }
    }





    /**
     * New comments go to the top. The range change makes every row below rebind so their captured
     * positions match the list again.
     */
    fun insertItem(item: Comment) {
        try {
            listItems.add(0, item)
            notifyItemInserted(0)
            notifyItemRangeChanged(0, listItems.size)
        } catch (e: Exception) {
        }
    }

    /**
     * Appends the loading row. Callers should pair it with removeNull once the next page arrives,
     * because removeNull removes whatever entry is last.
     */
    fun addNullData() {
        try {
            listItems.add(null)
            notifyItemInserted(listItems.size - 1)
        } catch (e: Exception) {
        }

    }

    /**
     * Removes the last entry whether or not it is null. After removal, listItems.size equals the
     * old last index; for example, with 11 entries index 10 is removed and 10 is notified. On an
     * empty list removeAt throws and only a log line results.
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
     * Appends every entry, nulls included, in order, and announces their range to the
     * RecyclerView.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            listItems.addAll(integersList)
            notifyItemRangeInserted(listItems.size - integersList.size, integersList.size)
        } catch (e: Exception) {

        }
    }

    /**
     * Looks up every row view once when the holder is created, so binding never calls
     * findViewById. Being an inner class, it can read the adapter's fields.
     */
    inner class ItemViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val userImage: CircleImageView = view.findViewById(R.id.userImage)
        val tvUserName: TextView = view.findViewById(R.id.tvUserName)
        val tvNewUsername: TextView = view.findViewById(R.id.tvNewUsername)
        val tvCommentDate: TextView = view.findViewById(R.id.tvCommentDate)
        val tvComment: ExpandableTextView = view.findViewById(R.id.tvComment)
        val btnLike: LikeButton = view.findViewById(R.id.icLike)
        val btnDislike: LikeButton = view.findViewById(R.id.icDislike)
        val btnReply: ImageView = view.findViewById(R.id.icReply)
        val tvCountLikes: TextView = view.findViewById(R.id.tvCountLikes)
        val tvCountDislikes: TextView = view.findViewById(R.id.tvCountDislikes)
        val tvCountReplies: TextView = view.findViewById(R.id.tvCountReplies)
        val tvSpoiler: TextView = view.findViewById(R.id.tvSpoiler)
        val tvAdmin: TextView = view.findViewById(R.id.tvAdmin)
        val tvPinComment: TextView = view.findViewById(R.id.tvPinComment)
        val crownImageComment: ImageView = view.findViewById(R.id.crownImageComment)
        val btnMenu: ImageView = view.findViewById(R.id.btn_comment_menu)

    }

    /**
     * Holds no views; onBindViewHolder does nothing for it and the inflated loading layout is
     * shown as it is.
     */
    inner class LoadingViewHolder(view: View) :
        RecyclerView.ViewHolder(view)

}
