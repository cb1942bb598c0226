/*
 * Shows the signed-in user's own posts in a RecyclerView, where each non-null list entry is a Post
 * row and each null entry is a loading footer. onBindViewHolder fills a recycled row from its
 * Post: author badge, status line, reaction counts, and then either a photo grid built by
 * loadPhotos or poll bars filled by calculatePercent. It also attaches handlers for the profile,
 * comments, photos, links in the text and an overflow menu. Menu actions lead to deletePost, which
 * removes the row and then the Firestore document and Storage files; to confirmPinPost, which
 * calls pinPost or removePinnedPost and then OnItemPinCommentListener; and to createDynamicLink.
 * Paging code calls addNullData to show a footer, removeNull to drop it, then addData to append
 * results, and all of them change the shared listItems in place.
 */
package org.syrovik.ui.myPosts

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
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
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
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.like.LikeButton

import de.hdodenhof.circleimageview.CircleImageView

import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.Common.COMMENTS_ENABLED
import org.syrovik.Utils.Common.KEY_POST_PUBLISHER_ID
import org.syrovik.Utils.Common.KEY_POST_PUBLISHER_TOKEN
import org.syrovik.Utils.Common.POSTS_COLLECTION
import org.syrovik.Utils.Common.PUBLISHED
import org.syrovik.Utils.Common.REVIEWING
import org.syrovik.Utils.Common.SUSPENDED
import org.syrovik.Utils.Common.WEB_SITE
import org.syrovik.Utils.Common.isInternetAvailable
import org.syrovik.Utils.GetUserByUsername
import org.syrovik.Utils.ReceiveDynamicLinks
import org.syrovik.Utils.TimeAgo
import org.syrovik.databinding.LayoutDynamicLinkBinding
import org.syrovik.glide.GlideApp
import org.syrovik.ui.fragmentsActivity.ActivityFragment
import org.syrovik.ui.posts.Post

/**
 * context is used for inflating views, reading resources, Glide, dialogs and startActivity, so it
 * must be able to show dialogs and start activities. listItems is kept by reference, not copied,
 * so the removals and additions made here also change the caller's list.
 */
class MyPostsAdapter(
    private val context: Context,
    private var listItems: MutableList<Any?>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for real posts. getItemViewType returns it for every non-null entry, and
     * onCreateViewHolder compares viewType against it to inflate forum_item. The setter is
     * private, so only this class can change it.
     */
    var ITEM = 0
        private set
    /**
     * Optional callback that runs after a successful pin or unpin. While it is null, those updates
     * show only a toast.
     */
    private var mPinListener: OnItemPinCommentListener? = null
    private val TAG = "myPostsAdapter"

    /**
     * Stores a single listener, so a later call replaces the earlier one.
     */
    fun onItemPinListener(pinListener: OnItemPinCommentListener) {
        mPinListener = pinListener
    }


    /**
     * Holder for the loading footer. It has no fields and onBindViewHolder never binds it, because
     * null entries are skipped there.
     */
    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * View type for null entries. onCreateViewHolder inflates loading_layout for any viewType
     * other than ITEM, so this exact value is never compared there.
     */
    val LOADING = 1

    /**
     * Shared Firebase singletons. auth.currentUser is read at bind time and again inside click
     * handlers, so a sign-in or sign-out takes effect the next time the menu or an action runs.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val storageReference = FirebaseStorage.getInstance().reference

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {

        // The type comes from getItemViewType, so a row for a null entry always gets the loading
        // layout and a row for a Post gets the post layout.
        return if (viewType == ITEM) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.forum_item, parent, false)
            ItemViewHolderMyPosts(v)
        } else {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            LoadingViewHolder(v)
        }
    }

    /**
     * A null entry marks the loading footer appended by addNullData.
     */
    override fun getItemViewType(position: Int): Int {
        return if (listItems[position] != null) ITEM else LOADING
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Null entries are the loading footer and need no binding, so only Post rows go through
        // this block.
        if (listItems[position] != null) {

            // Every non-null entry must be a Post. Any other type throws ClassCastException here.
            val resultPost = listItems[position] as Post

            (holder as ItemViewHolderMyPosts).tvUserNameForum.text = resultPost.name
            holder.tvContentForum.setContent(resultPost.post_content)

            // Authors whose id is in Common.admin get the admin label, the crown and a
            // crown-coloured avatar border. Everyone else gets them hidden and the card background
            // colour. Both branches set every value because rows are recycled. On M and later the
            // theme-aware getColor overload is used.
            if (Common.admin != null && Common.admin!!.contains(resultPost.publisher_id)) {
                holder.tvAdminForum.visibility = View.VISIBLE
                holder.crownImageForum.visibility = View.VISIBLE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.userImageForum.borderColor =
                        context.resources.getColor(R.color.color_crown, null)
                } else {
                    holder.userImageForum.borderColor =
                        context.resources.getColor(R.color.color_crown)
                }
            } else {
                holder.tvAdminForum.visibility = GONE
                holder.crownImageForum.visibility = GONE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.userImageForum.borderColor =
                        context.resources.getColor(R.color.backgroundCardView_2, null)
                } else {
                    holder.userImageForum.borderColor =
                        context.resources.getColor(R.color.backgroundCardView_2)
                }
            }


            // Only REVIEWING and SUSPENDED have their own text. PUBLISHED and any other or
            // unexpected status show the published string. When the post is pinned, a fixed prefix
            // is put in front of whichever status text is chosen.
            holder.tvPostStatus.visibility = View.VISIBLE
            holder.tvPostStatus.text = when (resultPost.status) {
                REVIEWING -> {
                    if (resultPost.pinned) {
                        "هذه المشاركة مُثبّتة - " + context.resources.getString(R.string.reviewing)
                    } else {
                        context.resources.getString(R.string.reviewing)
                    }
                }
                SUSPENDED -> {
                    if (resultPost.pinned) {
                        "هذه المشاركة مُثبّتة - " + context.resources.getString(R.string.suspended)
                    } else {
                        context.resources.getString(R.string.suspended)
                    }
                }
                else -> {
                    if (resultPost.pinned) {
                        "هذه المشاركة مُثبّتة - " + context.resources.getString(R.string.published)
                    } else {
                        context.resources.getString(R.string.published)
                    }
                }

            }

            // Both reaction buttons are cleared before the membership checks below so a recycled
            // row does not keep the previous post's state. They are disabled, and nothing in this
            // adapter enables them again, so the icons only display the user's existing reaction.
            holder.btnLike.isLiked = false
            holder.btnDislike.isLiked = false
            holder.btnLike.isEnabled = false
            holder.btnDislike.isEnabled = false


            // crated_at is converted to epoch milliseconds and formatted by TimeAgo, and the
            // updated value is appended after a space. A null timestamp clears the text so a
            // recycled row does not show an old date.
            if (resultPost.crated_at != null) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = resultPost.crated_at!!.toDate().time

                //convert timestamp to  "timesAgo" format
                val timesAgo = TimeAgo()
                val timeText = timesAgo.covertTimeToText(calendar.time.time)
                holder.tvForumDate.text = "$timeText ${resultPost.updated}"
            } else {
                holder.tvForumDate.text = ""
            }


            // Negative stored counts show as "0". Locale.US grouping keeps Western digits and
            // comma separators on any device, e.g. 1234567 shows as "1,234,567". The dislike and
            // comment counts below follow the same rule.
            if (resultPost.likes < 0L) {
                holder.tvCountLikes.text = "0"
            } else {
                holder.tvCountLikes.text =
                    NumberFormat.getNumberInstance(Locale.US).format(resultPost.likes).toString()
            }

            if (resultPost.dislikes < 0L) {
                holder.tvCountDislikes.text = "0"
            } else {
                holder.tvCountDislikes.text =
                    NumberFormat.getNumberInstance(Locale.US).format(resultPost.dislikes).toString()
            }

            if (resultPost.comments < 0L) {
                holder.tvCountCommentsForum.text = "0"
            } else {
                holder.tvCountCommentsForum.text =
                    NumberFormat.getNumberInstance(Locale.US).format(resultPost.comments).toString()
            }

            // For the user's own posts both reactions are forced off here. The membership checks
            // below can still turn them back on.
            if (auth.currentUser != null) {
                // to remove the effect of the first display when there is a reaction from the user
                if (resultPost.publisher_id == auth.currentUser!!.uid) {
                    holder.btnLike.isLiked = false
                    holder.btnDislike.isLiked = false
                }
            }


            // The like icon is on only when the signed-in uid is in users_likes. If the stored
            // count is below 1 while the uid is listed, the count shows "1" so it agrees with the
            // icon, e.g. likes = 0 with the uid present shows "1". With no user signed in, the
            // icons stay as reset above.
            try {
                if (resultPost.users_likes != null) {
                    if (resultPost.users_likes!!.size >= 1) {
                        if (auth.currentUser != null) {
                            if (resultPost.users_likes!!.contains(auth.currentUser!!.uid)) {
                                holder.btnLike.isLiked = true
                                if (resultPost.likes < 1L) {
                                    holder.tvCountLikes.text = "1"
                                }
                            } else {
                                holder.btnLike.isLiked = false
                            }
                        }

                    }
                }
                // Same rule as for likes, applied to users_dislikes, the dislike icon and the
                // dislike count.
                if (resultPost.users_dislikes != null) {
                    if (resultPost.users_dislikes!!.size >= 1) {
                        if (auth.currentUser != null) {
                            if (resultPost.users_dislikes!!.contains(auth.currentUser!!.uid)) {
                                holder.btnDislike.isLiked = true
                                if (resultPost.dislikes < 1L) {
                                    holder.tvCountDislikes.text = "1"
                                }
                            } else {
                                holder.btnDislike.isLiked = false
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure in the reaction checks is only logged. Rendering of the row continues.
                Log.d("asd", "error-> $holder.bindingAdapterPosition: ${e.message}")
            }

            // Spoiler posts start with the content hidden behind the spoiler panel. Both
            // visibilities are set on every bind because a recycled row may still show a revealed
            // spoiler.
            if (resultPost.spoiler) {
                holder.linearPostContent.visibility = GONE
                holder.linearPostContentSpoiler.visibility = View.VISIBLE
            } else {
                holder.linearPostContentSpoiler.visibility = GONE
                holder.linearPostContent.visibility = View.VISIBLE
            }

            // When comments are off, the on and off drawables of the LikeButton are both the
            // disabled icon, so it looks the same in either state, and the count is hidden. The
            // else branch restores the normal icon and the count.
            if (!resultPost.comment_enabled) {
                holder.btnCommentsForum.setLikeDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_comment_off))
                holder.btnCommentsForum.setUnlikeDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_comment_off))
                holder.tvCountCommentsForum.visibility = View.GONE
            } else {
                holder.tvCountCommentsForum.visibility = View.VISIBLE
                holder.btnCommentsForum.setLikeDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_comment_16))
                holder.btnCommentsForum.setUnlikeDrawable(
                    AppCompatResources.getDrawable(context, R.drawable.ic_comment_16))
            }

            // The five poll bars are reset for every row type, so a photo or text post reusing a
            // poll row does not keep old progress.
            holder.seek_bar1.progress = 0
            holder.seek_bar2.progress = 0
            holder.seek_bar3.progress = 0
            holder.seek_bar4.progress = 0
            holder.seek_bar5.progress = 0

            // The avatar loads through Glide from a Storage child reference built from
            // user_picture_path. It is decoded at 150x150 and center-cropped, with the default
            // user drawable shown while loading and on error.
            val pathReference = storageReference.child(resultPost.user_picture_path)
            GlideApp.with(context)
                .load(pathReference)
                .override(150, 150)
                .centerCrop()
                .error(R.drawable.user)
                .placeholder(R.drawable.user)
                .into(holder.userImageForum)

            // Revealing a spoiler changes only this view. The next bind hides the content again
            // because of the spoiler check above.
            holder.btnShowSpoilerPost.setOnClickListener {
                holder.linearPostContentSpoiler.visibility = GONE
                holder.linearPostContent.visibility = View.VISIBLE
            }

            // Opens ActivityFragment with fragment extra 22 and the publisher's uid and name. The
            // name-and-time block below starts the same intent.
            holder.userImageForum.setOnClickListener {
                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 22)
                intent.putExtra("uid", resultPost.publisher_id)
                intent.putExtra("name", resultPost.name)
                context.startActivity(intent)
            }

            holder.linearTvNameAndTime.setOnClickListener {
                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 22)
                intent.putExtra("uid", resultPost.publisher_id)
                intent.putExtra("name", resultPost.name)
                context.startActivity(intent)
            }

            // The popup is rebuilt on every tap, so it always reflects the current sign-in state
            // and the post's current fields. Copy is always shown and report is always hidden. The
            // owner-only changes below run only when the signed-in uid matches publisher_id, and
            // in every other case the visibility of the other items is whatever post_menu
            // declares.
            holder.frameLayoutMenu.setOnClickListener { view ->
                val menu: PopupMenu = PopupMenu(context, view)
                menu.inflate(R.menu.post_menu)


                menu.menu.findItem(R.id.copy_post).isVisible = true

                menu.show()
                menu.menu.findItem(R.id.report_post).isVisible = false

                if (auth.currentUser != null) {

                    if (resultPost.publisher_id == auth.currentUser!!.uid) {
                        menu.menu.findItem(R.id.delete_post).isVisible = true

                        // The owner can edit unless the post is SUSPENDED, and sharing is hidden
                        // unless the post is PUBLISHED.
                        if (resultPost.status != SUSPENDED) {
                            menu.menu.findItem(R.id.edit_post).isVisible = true
                        }

                        if (resultPost.status != PUBLISHED) {
                            menu.menu.findItem(R.id.share_post).isVisible = false
                        }

                        // A pinned post offers only unpin. An unpinned PUBLISHED post offers only
                        // pin. An unpinned post in any other status keeps the menu resource
                        // defaults for both items.
                        if (resultPost.pinned) {
                            menu.menu.findItem(R.id.pin_post).isVisible = false
                            menu.menu.findItem(R.id.remove_pin_post).isVisible = true
                        } else if (resultPost.status == PUBLISHED) {
                            menu.menu.findItem(R.id.remove_pin_post).isVisible = false
                            menu.menu.findItem(R.id.pin_post).isVisible = true
                        }

                    }

                }

                // Handled items return true. Any other id falls through to false.
                menu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        // Copies the raw post_content as plain text. Any clipboard failure is
                        // logged and the toast is skipped.
                        R.id.copy_post -> {
                            try {
                                val clipboard: ClipboardManager =
                                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip =
                                    ClipData.newPlainText(
                                        "text",
                                        resultPost.post_content
                                    )
                                clipboard.setPrimaryClip(clip)
                                Toast.makeText(context, "تم نسخ النص", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Log.d("copy_post", "${e.message}")
                            }
                            return@setOnMenuItemClickListener true
                        }
                        // Ownership is checked again when the item is clicked, not only when the
                        // menu is built. bindingAdapterPosition is read when the confirm button is
                        // pressed, so it reflects any list changes made after this row was bound.
                        // A signed-out user or a non-owner falls through to the sign-in toast.
                        R.id.delete_post -> {
                            if (auth.currentUser != null) {
                                if (auth.currentUser!!.uid == resultPost.publisher_id) {
                                    val dialog: AlertDialog =
                                        AlertDialog.Builder(context, R.style.MyDialogTheme)
                                            .setTitle(R.string.title_confirm_delete)
                                            .setMessage(R.string.message_confirm_delete_post)
                                            .setPositiveButton(R.string.delete) { _, _ ->

                                                deletePost(resultPost, holder.bindingAdapterPosition)

                                            }.setNegativeButton(R.string.close) { d, _ ->
                                                d.dismiss()
                                            }
                                            .create()
                                    dialog.show()

                                    return@setOnMenuItemClickListener true
                                }
                            }

                            Toast.makeText(
                                context,
                                "يرجى تسجيل الدخول",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            return@setOnMenuItemClickListener true
                        }
                        // Opens ActivityFragment with fragment extra 31 and the post_id. A
                        // non-owner or signed-out user gets the sign-in toast instead.
                        R.id.edit_post -> {
                            if (auth.currentUser != null) {
                                if (resultPost.publisher_id == auth.currentUser!!.uid) {
                                    val intent = Intent(context, ActivityFragment::class.java)
                                    intent.putExtra("fragment", 31)
                                    intent.putExtra("post_id", resultPost.post_id)
                                    context.startActivity(intent)
                                    return@setOnMenuItemClickListener true
                                }
                            }

                            Toast.makeText(
                                context,
                                "يرجى تسجيل الدخول",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            return@setOnMenuItemClickListener true
                        }
                        // Pin and unpin both go to confirmPinPost, which picks the direction from
                        // resultPost.pinned.
                        R.id.pin_post -> {
                            confirmPinPost(resultPost)
                            return@setOnMenuItemClickListener true
                        }

                        R.id.remove_pin_post -> {
                            confirmPinPost(resultPost)
                            return@setOnMenuItemClickListener true
                        }
                        // Builds a short share link in a dialog. The menu shows this item to the
                        // owner only for PUBLISHED posts.
                        R.id.share_post -> {
                            createDynamicLink(resultPost)
                            return@setOnMenuItemClickListener true
                        }

                    }

                    false
                }
            }

            // For a photo post, a positive number_of_photos uses the photos_url list. Otherwise
            // the single photo_url is wrapped in a one-item list. A poll needs poll_options to be
            // non-null. Any other post hides both the photo grid and the poll.
            if (resultPost.type == "photo") {
                holder.mainPollItem.visibility = GONE
                if (resultPost.number_of_photos > 0) {
                    loadPhotos(resultPost.photos_url, holder)
                } else {
                    val listPhotosPost = ArrayList<String>()
                    listPhotosPost.add(resultPost.photo_url)
                    loadPhotos(listPhotosPost, holder)
                }
            } else if (resultPost.type == "poll" && resultPost.poll_options != null) {
                holder.linearListPhotosPost.visibility = GONE
                holder.mainPollItem.visibility = View.VISIBLE

                holder.seek_bar1.progress = 0
                holder.seek_bar2.progress = 0
                holder.seek_bar3.progress = 0
                holder.seek_bar4.progress = 0
                holder.seek_bar5.progress = 0

                // Each touch listener returns true, which consumes every touch event, so the bars
                // work as read-only progress indicators.
                holder.seek_bar1.setOnTouchListener { _, _ -> true }
                holder.seek_bar2.setOnTouchListener { _, _ -> true }
                holder.seek_bar3.setOnTouchListener { _, _ -> true }
                holder.seek_bar4.setOnTouchListener { _, _ -> true }
                holder.seek_bar5.setOnTouchListener { _, _ -> true }

                // Percent labels are cleared first. calculatePercent fills only the options that
                // exist, so this keeps old values off recycled rows.
                holder.tv_percent1.text = ""
                holder.tv_percent2.text = ""
                holder.tv_percent3.text = ""
                holder.tv_percent4.text = ""
                holder.tv_percent5.text = ""

                // Shows the total vote count, which is also the divisor in calculatePercent.
                holder.tvCountVotes.text = "عدد الأصوات: ${resultPost.votes}"

                // Each bar is given the poll progress drawable again on every bind.
                holder.seek_bar1.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.progress_poll)
                holder.seek_bar2.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.progress_poll)
                holder.seek_bar3.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.progress_poll)
                holder.seek_bar4.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.progress_poll)
                holder.seek_bar5.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.progress_poll)

                // Only poll sizes 2 to 5 have a branch. For any other size, no option text is set
                // and calculatePercent is not called. Options 1 and 2 are never hidden here, and
                // each branch shows exactly as many rows as there are options.
                when (resultPost.poll_options!!.size) {
                    // Two options: rows 3 to 5 are hidden.
                    2 -> {
                        holder.seek_bar1.progress = 0
                        holder.seek_bar2.progress = 0
                        holder.seek_bar3.visibility = GONE
                        holder.seek_bar4.visibility = GONE
                        holder.seek_bar5.visibility = GONE
                        holder.tv_option3.visibility = GONE
                        holder.tv_option4.visibility = GONE
                        holder.tv_option5.visibility = GONE
                        holder.tv_percent3.visibility = GONE
                        holder.tv_percent4.visibility = GONE
                        holder.tv_percent5.visibility = GONE
                        holder.tv_option1.text = resultPost.poll_options!![0]
                        holder.tv_option2.text = resultPost.poll_options!![1]
                        calculatePercent(2, holder, resultPost)
                    }
                    // Three options: row 3 is shown and rows 4 and 5 are hidden.
                    3 -> {
                        holder.seek_bar1.progress = 0
                        holder.seek_bar2.progress = 0
                        holder.seek_bar3.progress = 0
                        holder.seek_bar3.visibility = View.VISIBLE
                        holder.seek_bar4.visibility = GONE
                        holder.seek_bar5.visibility = GONE
                        holder.tv_option3.visibility = View.VISIBLE
                        holder.tv_option4.visibility = GONE
                        holder.tv_option5.visibility = GONE
                        holder.tv_percent3.visibility = View.VISIBLE
                        holder.tv_percent4.visibility = GONE
                        holder.tv_percent5.visibility = GONE
                        holder.tv_option1.text = resultPost.poll_options!![0]
                        holder.tv_option2.text = resultPost.poll_options!![1]
                        holder.tv_option3.text = resultPost.poll_options!![2]
                        calculatePercent(3, holder, resultPost)

                    }
                    // Four options: rows 3 and 4 are shown and row 5 is hidden.
                    4 -> {
                        holder.seek_bar1.progress = 0
                        holder.seek_bar2.progress = 0
                        holder.seek_bar3.progress = 0
                        holder.seek_bar4.progress = 0
                        holder.seek_bar3.visibility = View.VISIBLE
                        holder.seek_bar4.visibility = View.VISIBLE
                        holder.seek_bar5.visibility = GONE
                        holder.tv_option3.visibility = View.VISIBLE
                        holder.tv_option4.visibility = View.VISIBLE
                        holder.tv_option5.visibility = GONE
                        holder.tv_percent3.visibility = View.VISIBLE
                        holder.tv_percent4.visibility = View.VISIBLE
                        holder.tv_percent5.visibility = GONE
                        holder.tv_option1.text = resultPost.poll_options!![0]
                        holder.tv_option2.text = resultPost.poll_options!![1]
                        holder.tv_option3.text = resultPost.poll_options!![2]
                        holder.tv_option4.text = resultPost.poll_options!![3]
                        calculatePercent(4, holder, resultPost)
                    }
                    // Five options: all rows are shown and filled from poll_options[0] to [4].
                    5 -> {
                        holder.seek_bar1.progress = 0
                        holder.seek_bar2.progress = 0
                        holder.seek_bar3.progress = 0
                        holder.seek_bar4.progress = 0
                        holder.seek_bar5.progress = 0
                        holder.seek_bar3.visibility = View.VISIBLE
                        holder.seek_bar4.visibility = View.VISIBLE
                        holder.seek_bar5.visibility = View.VISIBLE
                        holder.tv_option3.visibility = View.VISIBLE
                        holder.tv_option4.visibility = View.VISIBLE
                        holder.tv_option5.visibility = View.VISIBLE
                        holder.tv_percent3.visibility = View.VISIBLE
                        holder.tv_percent4.visibility = View.VISIBLE
                        holder.tv_percent5.visibility = View.VISIBLE
                        holder.tv_option1.text = resultPost.poll_options!![0]
                        holder.tv_option2.text = resultPost.poll_options!![1]
                        holder.tv_option3.text = resultPost.poll_options!![2]
                        holder.tv_option4.text = resultPost.poll_options!![3]
                        holder.tv_option5.text = resultPost.poll_options!![4]
                        calculatePercent(5, holder, resultPost)
                    }
                }
            } else {
                holder.linearListPhotosPost.visibility = GONE
                holder.mainPollItem.visibility = GONE
            }

            // A plain link that contains the dynamic-link host is passed, wrapped in an
            // ACTION_VIEW intent, to ReceiveDynamicLinks. Any other link is opened with
            // ACTION_VIEW. Exceptions, such as having no app to handle the link, are swallowed.
            holder.tvContentForum.setLinkClickListener { type, pattern, pattern2 ->
                if (type.equals(LinkType.LINK_TYPE)) {

                    try {
                        if (pattern.contains("dynamic-links.example")) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pattern))
                            ReceiveDynamicLinks().receiveDynamicLinks(context, intent, pattern)
                        } else {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(pattern)
                                )
                            )
                        }
                    } catch (e: Exception) {
                    }


                } else if (type.equals((LinkType.MENTION_TYPE))) {

                    // Every "@" is removed and the remainder must consist only of ASCII letters,
                    // digits and underscores before GetUserByUsername runs. For example, "@fan_01"
                    // becomes "fan_01" and is looked up, while "@bad-name" does not match and
                    // nothing happens.
                    try {
                        val username = pattern.replace("@", "")
                        val myPattern = Pattern.compile("[a-zA-Z0-9_]+")
                        val matcherUserName = myPattern.matcher(username)
                        if (matcherUserName.matches()) {
                            GetUserByUsername.getUsername(username, context)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            holder.btnCommentsForum.setOnClickListener {

                // The global COMMENTS_ENABLED switch is checked before the per-post flag, so when
                // both are off the user sees the global message.
                if (!COMMENTS_ENABLED) {
                    Toast.makeText(context, "التعليقات مغلقة مؤقتاً", Toast.LENGTH_SHORT).show()
                } else if (!resultPost.comment_enabled) {
                    Toast.makeText(context, "ميزة التعليقات غير مفعّلة", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // The comments id is the post id with a "post-" prefix, e.g. post_id "abc"
                    // gives "post-abc". The bare id, the type, the publisher id and the publisher
                    // token are also passed, with fragment extra 17.
                    val idAnime = "post-${resultPost.post_id}"

                    val intent = Intent(context, ActivityFragment::class.java)
                    intent.putExtra("fragment", 17)
                    intent.putExtra("idComments", idAnime)
                    intent.putExtra("idAnime", resultPost.post_id)
                    intent.putExtra("type", "post")
                    intent.putExtra("info", "هذا التعليق على مشاركة")
                    intent.putExtra(KEY_POST_PUBLISHER_ID, resultPost.publisher_id)
                    intent.putExtra(KEY_POST_PUBLISHER_TOKEN, resultPost.user_token)

                    context.startActivity(intent)
                }

            }

            // Each photo slot stores its own index (0 to 3) and the photo list in Common before
            // starting ActivityFragment with fragment extra 37, so both values must be set before
            // startActivity. The list choice here uses photos_url.size, not number_of_photos.
            holder.imageViewPost.setOnClickListener {
                Common.currentPostPhotoPosition = 0
                if (resultPost.photos_url.size > 0) {
                    Common.currentPostPhotos = resultPost.photos_url
                } else {
                    val listOfPhoto: ArrayList<String> = ArrayList()
                    listOfPhoto.add(resultPost.photo_url)
                    Common.currentPostPhotos = listOfPhoto
                }

                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 37)
                context.startActivity(intent)
            }

            holder.imageViewPost2.setOnClickListener {
                Common.currentPostPhotoPosition = 1
                if (resultPost.photos_url.size > 0) {
                    Common.currentPostPhotos = resultPost.photos_url
                } else {
                    val listOfPhoto: ArrayList<String> = ArrayList()
                    listOfPhoto.add(resultPost.photo_url)
                    Common.currentPostPhotos = listOfPhoto
                }

                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 37)
                context.startActivity(intent)
            }

            holder.imageViewPost3.setOnClickListener {
                Common.currentPostPhotoPosition = 2
                if (resultPost.photos_url.size > 0) {
                    Common.currentPostPhotos = resultPost.photos_url
                } else {
                    val listOfPhoto: ArrayList<String> = ArrayList()
                    listOfPhoto.add(resultPost.photo_url)
                    Common.currentPostPhotos = listOfPhoto
                }

                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 37)
                context.startActivity(intent)
            }

            holder.imageViewPost4.setOnClickListener {
                Common.currentPostPhotoPosition = 3
                if (resultPost.photos_url.size > 0) {
                    Common.currentPostPhotos = resultPost.photos_url
                } else {
                    val listOfPhoto: ArrayList<String> = ArrayList()
                    listOfPhoto.add(resultPost.photo_url)
                    Common.currentPostPhotos = listOfPhoto
                }

                val intent = Intent(context, ActivityFragment::class.java)
                intent.putExtra("fragment", 37)
                context.startActivity(intent)
            }


        }

    }

    /**
     * Lays out the four-slot grid for the number of URLs and loads each one. All weights,
     * visibilities and heights are reset first because rows are recycled. An empty list hides the
     * whole grid and returns early.
     */
    private fun loadPhotos(
        photosUrl: ArrayList<String>,
        holder: ItemViewHolderMyPosts,
    ) {
        if (photosUrl.isEmpty()) {
            holder.linearListPhotosPost.visibility = GONE
            return
        } else {
            holder.linearListPhotosPost.visibility = View.VISIBLE
        }


        // Both columns go back to weight 1 and all slots become visible. The size-specific
        // branches below then hide or resize from this base.
        var layoutParams = holder.linearPhotoTowPost.layoutParams as LinearLayout.LayoutParams
        layoutParams.weight = 1f
        holder.linearPhotoTowPost.layoutParams = layoutParams

        layoutParams = holder.linearPhotoOnePost.layoutParams as LinearLayout.LayoutParams
        layoutParams.weight = 1f
        holder.linearPhotoOnePost.layoutParams = layoutParams

        holder.imageViewPost.visibility = View.VISIBLE
        holder.imageViewPost2.visibility = View.VISIBLE
        holder.imageViewPost3.visibility = View.VISIBLE
        holder.imageViewPost4.visibility = View.VISIBLE

        // height_post_photos is used for tall slots and height_post_photo for short ones.
        // getDimension returns pixels as a float, and toInt() drops the fraction.
        val biggerHeight = context.resources.getDimension(R.dimen.height_post_photos)
        val height = context.resources.getDimension(R.dimen.height_post_photo)

        // Sizes 1 to 4 have branches. A larger list keeps the reset base layout, and the loop
        // below fills only the first four slots.
        when (photosUrl.size) {
            // One photo: the second column gets weight 0 and the first gets weight 2, so the
            // single tall slot takes the full width.
            1 -> {
                holder.imageViewPost2.visibility = GONE
                holder.imageViewPost3.visibility = GONE
                holder.imageViewPost4.visibility = GONE

                layoutParams = holder.linearPhotoTowPost.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = 0f
                holder.linearPhotoTowPost.layoutParams = layoutParams

                layoutParams = holder.linearPhotoOnePost.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = 2f
                holder.linearPhotoOnePost.layoutParams = layoutParams

                var layoutInside = holder.imageViewPost.layoutParams
                layoutInside.height = biggerHeight.toInt()
                holder.imageViewPost.layoutParams = layoutInside
            }

            // Two photos: slots 1 and 2 are both tall, side by side in their columns, and slots 3
            // and 4 are hidden.
            2 -> {
                holder.imageViewPost3.visibility = GONE
                holder.imageViewPost4.visibility = GONE
                var layoutInside = holder.imageViewPost.layoutParams
                layoutInside.height = biggerHeight.toInt()
                holder.imageViewPost.layoutParams = layoutInside

                layoutInside = holder.imageViewPost2.layoutParams
                layoutInside.height = biggerHeight.toInt()
                holder.imageViewPost2.layoutParams = layoutInside
            }

            // Three photos: slot 1 is tall, slots 2 and 3 are short, and slot 4 is hidden.
            3 -> {
                holder.imageViewPost4.visibility = GONE

                var layoutInside = holder.imageViewPost.layoutParams
                layoutInside.height = biggerHeight.toInt()
                holder.imageViewPost.layoutParams = layoutInside

                layoutInside = holder.imageViewPost2.layoutParams
                layoutInside.height = height.toInt()
                holder.imageViewPost2.layoutParams = layoutInside

                layoutInside = holder.imageViewPost3.layoutParams
                layoutInside.height = height.toInt()
                holder.imageViewPost3.layoutParams = layoutInside
            }

            // Four photos: all four slots are short.
            4 -> {
                var layoutInside = holder.imageViewPost.layoutParams
                layoutInside.height = height.toInt()
                holder.imageViewPost.layoutParams = layoutInside

                layoutInside = holder.imageViewPost2.layoutParams
                layoutInside.height = height.toInt()
                holder.imageViewPost2.layoutParams = layoutInside

                layoutInside = holder.imageViewPost3.layoutParams
                layoutInside.height = height.toInt()
                holder.imageViewPost3.layoutParams = layoutInside

                layoutInside = holder.imageViewPost4.layoutParams
                layoutInside.height = height.toInt()
                holder.imageViewPost4.layoutParams = layoutInside

            }
        }


        // Index i is loaded into slot i+1 with center crop and 10-pixel rounded corners over a
        // black placeholder. Indices above 3 match no branch and are skipped.
        for (i in photosUrl.indices) {
            when (i) {
                0 -> {
                    GlideApp.with(context)
                        .load(photosUrl[i])
                        .transform(CenterCrop(), RoundedCorners(10))
                        .placeholder(R.drawable.background_black)
                        .into(holder.imageViewPost)
                }
                1 -> {
                    GlideApp.with(context)
                        .load(photosUrl[i])
                        .transform(CenterCrop(), RoundedCorners(10))
                        .placeholder(R.drawable.background_black)
                        .into(holder.imageViewPost2)
                }
                2 -> {
                    GlideApp.with(context)
                        .load(photosUrl[i])
                        .transform(CenterCrop(), RoundedCorners(10))
                        .placeholder(R.drawable.background_black)
                        .into(holder.imageViewPost3)
                }
                3 -> {
                    GlideApp.with(context)
                        .load(photosUrl[i])
                        .transform(CenterCrop(), RoundedCorners(10))
                        .placeholder(R.drawable.background_black)
                        .into(holder.imageViewPost4)
                }
            }

        }

    }

    /**
     * The dialog wording and the action both come from resultPost.pinned. It is read once to build
     * the dialog and again when the confirm button is pressed.
     */
    private fun confirmPinPost(resultPost: Post) {
        val title: String
        val message: String
        val btn_name: String

        if (resultPost.pinned) {
            title = "تأكيد إلغاء تثبيت المشاركة"
            message = "هل تريد إلغاء تثبيت هذه المشاركة؟"
            btn_name = "إلغاء التثبيت"
        } else {
            title = "تأكيد تثبيت المشاركة"
            message = "هل تريد تثبيت هذه المشاركة؟"
            btn_name = "تثبيت"
        }

        val dialog: AlertDialog =
            AlertDialog.Builder(context, R.style.MyDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btn_name) { _, _ ->

                    if (resultPost.pinned) {
                        removePinnedPost(resultPost)
                    } else {
                        pinPost(resultPost)
                    }


                }.setNegativeButton(R.string.close) { dialog, _ ->
                    dialog.dismiss()
                }.create()
        dialog.show()

    }

    /**
     * Sets pinned to false on the post's own document reference. resultPost.pinned is not changed
     * here, so this row shows the new state only after it is rebound with fresh data, for example
     * after the listener reloads.
     */
    private fun removePinnedPost(resultPost: Post) {
        if (resultPost.document_reference == null) {
            Toast.makeText(
                context,
                "حدث خطأ يرجى إعادة المحاولة",
                Toast.LENGTH_SHORT
            )
                .show()
        } else {
            // Firestore task listeners added without an executor run on the main thread, so the
            // toasts and the listener call can touch the UI directly. applicationContext keeps the
            // toast working even if the screen has gone away.
            resultPost.document_reference!!.update("pinned", false)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        Toast.makeText(
                            context.applicationContext,
                            "تم إلغاء تثبيت المشاركة",
                            Toast.LENGTH_SHORT
                        )
                            .show()

                        // The listener runs only on success, so a failed update never triggers a
                        // reload.
                        if (mPinListener != null) {
                            mPinListener!!.onPinListener()
                        }

                    } else {
                        Log.d(TAG, "Error in removePinnedPost > update: ${it.exception?.message}")
                        Toast.makeText(
                            context.applicationContext,
                            "حدث خطأ يرجى إعادة المحاولة",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }


                }
        }

    }

    /**
     * Pins a post only if it has a document reference, is PUBLISHED, belongs to the signed-in
     * user, and that user has no other pinned post. The one-pin limit is enforced here by a query.
     */
    private fun pinPost(resultPost: Post) {

        if (resultPost.document_reference == null || resultPost.status != PUBLISHED) {
            Toast.makeText(
                context,
                "حدث خطأ يرجى إعادة المحاولة",
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }

        try {
            // This scope is not tied to any lifecycle, so the query and update continue after the
            // screen closes.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Looks for any post by this user that is already pinned. limit(1) is enough
                    // because only whether one exists matters.
                    val response = db.collection(POSTS_COLLECTION)
                        .whereEqualTo("publisher_id", auth.currentUser!!.uid)
                        .whereEqualTo("pinned", true)
                        .limit(1)
                        .get().await()

                    // Any pinned post blocks the pin. The menu offers pin only for unpinned posts,
                    // so the match is normally a different post.
                    if (response.size() > 0) {
                        withContext(Dispatchers.Main) {
                            //the user have a post that is pinned
                            Toast.makeText(
                                context,
                                "يمكنك تثبيت مشاركة واحدة فقط",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                        // Returns from the coroutine only. The outer function has already
                        // returned.
                        return@launch
                    }

                    // Ownership is checked after the query. auth.currentUser!! throws if the user
                    // signed out in the meantime, and the catch below handles it.
                    if (resultPost.publisher_id == auth.currentUser!!.uid) {
                        //the user can pin
                        resultPost.document_reference!!.update("pinned", true)
                            .addOnCompleteListener {
                                if (it.isSuccessful) {
                                    Toast.makeText(
                                        context.applicationContext,
                                        "تم تثبيت المشاركة",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()

                                    if (mPinListener != null) {
                                        mPinListener!!.onPinListener()
                                    }

                                } else {
                                    Log.d(
                                        TAG,
                                        "Exception in pinPost > update: ${it.exception?.message}"
                                    )
                                    Toast.makeText(
                                        context.applicationContext,
                                        "حدث خطأ يرجى إعادة المحاولة",
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                }
                            }
                    } else {
                        // A post that belongs to someone else gets only the generic error toast,
                        // shown on the main thread.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                context,
                                "حدث خطأ يرجى إعادة المحاولة",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }

                    }


                } catch (e: Exception) {
                    // Query failures and null-user errors arrive on the IO thread, so the toast is
                    // switched to Main.
                    withContext(Dispatchers.Main) {
                        Log.d(TAG, "Exception in pinPost2: ${e.message}")
                        Toast.makeText(
                            context.applicationContext,
                            "حدث خطأ يرجى إعادة المحاولة",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        } catch (e: Exception) {
            // Catches only failures while launching the coroutine. Errors inside it are handled by
            // the inner catch.
            Log.d(TAG, "Exception in pinPost: ${e.message}")
            Toast.makeText(
                context.applicationContext,
                "حدث خطأ يرجى إعادة المحاولة ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Checks connectivity and ownership, removes the row at once, then deletes the Firestore
     * document. The Storage photos are deleted only after the document deletion succeeds.
     * auth.currentUser!! throws if nobody is signed in.
     */
    private fun deletePost(item: Post, position: Int) {
        if (!isInternetAvailable(context)) {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
            return
        }

        // A non-owner returns silently, with no toast and no change.
        if (auth.currentUser!!.uid != item.publisher_id) {
            return
        }

        // The row is removed before the server answers. If the delete fails, only the error toast
        // appears and the row stays removed from listItems.
        listItems.removeAt(position)
        notifyItemRemoved(position)

        db.collection(POSTS_COLLECTION).document(item.post_id).delete()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(
                        context.applicationContext,
                        "تم حذف المشاركة.",
                        Toast.LENGTH_LONG
                    ).show()


                    // photos_path entries are Storage paths, not download URLs, so they can be
                    // deleted through storageReference.
                    deletePhotos(item.photos_path)

                } else {
                    Toast.makeText(
                        context.applicationContext,
                        "حدث خطأ! يرجى المحاولة مرة أخرى.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }


    }

    /**
     * Starts a Storage delete for each path. The results are not observed, so a failed delete
     * leaves the file in place without any message.
     */
    private fun deletePhotos(photosPath: ArrayList<String>) {
        if (photosPath.isEmpty()) return
        for (path in photosPath) {
            storageReference.child(path).delete()
        }
    }

    /**
     * Shows a dialog at once with its progress layout, then asks Firebase Dynamic Links to shorten
     * a long link. The callbacks update the same binding, so the dialog shows either the short
     * link and a copy button or an error.
     */
    private fun createDynamicLink(item: Post) {
        val alertDialog = AlertDialog.Builder(context)
        val binding: LayoutDynamicLinkBinding =
            LayoutDynamicLinkBinding.inflate(LayoutInflater.from(context))

        alertDialog.setView(binding.root)

        val dialog: AlertDialog = alertDialog.create()

        dialog.window?.attributes?.windowAnimations =
            R.style.CustomDialogAnimation
        // The default window background is replaced with transparent, so only the inflated
        // layout's own background is drawn.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // The Dynamic Links parameters are: link, the target built from WEB_SITE and the post id;
        // apn, the Android package; afl, the Android fallback link; and st, sd and si, the social
        // preview title, description and image, with the image being the author's picture URL.
        val longLink =
            "https://dynamic-links.example/?link=$WEB_SITE?id=${item.post_id}+5&apn=${context.packageName}&afl=$WEB_SITE&st=&sd=Animefire&si=${item.user_picture_url}"

        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(Uri.parse(longLink))
            .buildShortDynamicLink()
            .addOnSuccessListener {

                // Only the short link is shown and copied. The preview link is logged.
                val shortLink = it.shortLink          // Short Link
                val flowchartLink = it.previewLink     //Preview Link

                Log.d("createDynamicLink", "$shortLink")
                Log.d("createDynamicLink2", "$flowchartLink")

                // On success the progress indicator is replaced by the link text and the copy
                // button.
                binding.tvCratingDynamicLink.text = "تم إنشاء رابط مختصر"
                binding.tvDynamicLink.visibility = View.VISIBLE
                binding.tvDynamicLink.text = "$shortLink"
                binding.btnCopyLink.visibility = View.VISIBLE
                binding.progressCratingDynamicLink.visibility = GONE

                // Copying puts the short link on the clipboard and closes the dialog. Any failure
                // is logged and the dialog stays open.
                binding.btnCopyLink.setOnClickListener {
                    try {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip: ClipData = ClipData.newPlainText("text", "$shortLink")
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(
                            context,
                            "تم نسخ الرابط",
                            Toast.LENGTH_SHORT
                        ).show()
                        dialog.dismiss()
                    } catch (e: Exception) {
                        Log.d("createDynamicLink", "${e.message}")
                    }
                }
            }
            .addOnFailureListener {
                // On failure INVISIBLE keeps the progress view's space while it is hidden. The
                // link and copy button are removed, and the dialog stays open until the user
                // dismisses it.
                binding.tvCratingDynamicLink.text = "حدث خطأ يرجى إعادة المحاولة"
                binding.progressCratingDynamicLink.visibility = View.INVISIBLE
                binding.tvDynamicLink.visibility = GONE
                binding.btnCopyLink.visibility = GONE
                Log.d("createDynamicLink", "error")
                Toast.makeText(
                    context,
                    "حدث خطأ في إنشاء الرابط حاول مرة اخرى",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    private fun calculatePercent(
        optionsSize: Int,
        holder: ItemViewHolderMyPosts,
        resultPost: Post,
    ) {
        // Options 1 and 2 are always filled once there are at least two. The later blocks add
        // options 3 to 5 as optionsSize allows. With 0 total votes and 0 votes for an option, 0/0
        // gives NaN, which toInt() turns into 0.
        if (optionsSize > 1) {
            var percent =
                (resultPost.poll_votes!!["0"].toString().toDouble() / resultPost.votes) * 100
            var percent1 =
                (resultPost.poll_votes!!["1"].toString().toDouble() / resultPost.votes) * 100

            // The animated setProgress overload exists only from Android N, so older versions set
            // progress without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.seek_bar1.setProgress(percent.toInt(), true)
            } else {
                holder.seek_bar1.progress = percent.toInt()
            }
            holder.tv_percent1.text = "%" + percent.toInt().toString()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.seek_bar2.setProgress(percent1.toInt(), true)
            } else {
                holder.seek_bar2.progress = percent1.toInt()
            }
            holder.tv_percent2.text = "%" + percent1.toInt().toString()

            if (optionsSize > 2) {
                // percent1 is reused for options 3 to 5. Each block overwrites it before use, so
                // no value carries over.
                percent1 =
                    (resultPost.poll_votes!!["2"].toString().toDouble() / resultPost.votes) * 100

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar3.setProgress(percent1.toInt(), true)
                } else {
                    holder.seek_bar3.progress = percent1.toInt()
                }
                holder.tv_percent3.text = "%" + percent1.toInt().toString()

            }

            if (optionsSize > 3) {
                percent1 =
                    (resultPost.poll_votes!!["3"].toString().toDouble() / resultPost.votes) * 100

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar4.setProgress(percent1.toInt(), true)
                } else {
                    holder.seek_bar4.progress = percent1.toInt()
                }
                holder.tv_percent4.text = "%" + percent1.toInt().toString()
            }

            if (optionsSize > 4) {
                percent1 =
                    (resultPost.poll_votes!!["4"].toString().toDouble() / resultPost.votes) * 100

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar5.setProgress(percent1.toInt(), true)
                } else {
                    holder.seek_bar5.progress = percent1.toInt()
                }
                holder.tv_percent5.text = "%" + percent1.toInt().toString()
            }
        }
    }

    /**
     * Appends the loading footer at the end and announces only that one insertion. Exceptions are
     * swallowed.
     */
    fun addNullData() {
        try {
            listItems.add(null)
            notifyItemInserted(listItems.size - 1)
        } catch (_: Exception) {
        }
    }

    /**
     * Removes the last entry whether or not it is null, so it must be called only while the footer
     * is last. The notified index is the new size, which equals the removed index, e.g. 11 entries
     * → remove index 10 → notifyItemRemoved(10). On an empty list removeAt throws and the
     * exception is swallowed.
     */
    fun removeNull() {
        try {
            listItems.removeAt(listItems.size - 1)
            notifyItemRemoved(listItems.size)
        } catch (_: Exception) {
        }
    }

    /**
     * Appends every entry and notifies their range, e.g. 10 entries plus 5 notifies positions 10
     * to 14.
     */
    fun addData(integersList: ArrayList<Any?>) {
        try {
            listItems.addAll(integersList)
            notifyItemRangeInserted(listItems.size - integersList.size, integersList.size)
        } catch (_: Exception) {
        }
    }


    /**
     * Called after a successful pin or unpin so the owner of the adapter can react, such as by
     * reloading the list.
     */
    interface OnItemPinCommentListener {
        fun onPinListener()
    }

    /**
     * The count includes the null footer while one is present.
     */
    override fun getItemCount(): Int {
        return listItems.size

    }

    /**
     * Looks up every view once when the holder is created, and each bind reuses these references.
     * forum_item must contain every id here, because a missing one makes findViewById return null
     * and the non-null property throws when the holder is built.
     */
    inner class ItemViewHolderMyPosts(view: View) : RecyclerView.ViewHolder(view) {

        val tvUserNameForum: TextView = view.findViewById(R.id.tvUserNameForum)
        val tvAdminForum: TextView = view.findViewById(R.id.tvAdminForum)
        val tvForumDate: TextView = view.findViewById(R.id.tvForumDate)
        val tvPostStatus: TextView = view.findViewById(R.id.tvPostStatus)
        val tvCountVotes: TextView = view.findViewById(R.id.tvCountVotes)
        val tvContentForum: ExpandableTextView = view.findViewById(R.id.tvContentForum)
        val userImageForum: CircleImageView = view.findViewById(R.id.userImageForum)
        val crownImageForum: ImageView = view.findViewById(R.id.crownImageForum)
        val mainPollItem: ConstraintLayout = view.findViewById(R.id.mainPollItem)
        val btnLike: LikeButton = view.findViewById(R.id.icLikeForum)
        val btnDislike: LikeButton = view.findViewById(R.id.icDislikeForum)
        val btnCommentsForum: LikeButton = view.findViewById(R.id.icCommentsForum)
        val tvCountLikes: TextView = view.findViewById(R.id.tvCountLikesForum)
        val tvCountDislikes: TextView = view.findViewById(R.id.tvCountDislikesForum)
        val tvCountCommentsForum: TextView = view.findViewById(R.id.tvCountCommentsForum)
        val imageViewPost: ImageView = view.findViewById(R.id.imageViewPost)
        val imageViewPost2: ImageView = view.findViewById(R.id.imageViewPost2)
        val imageViewPost3: ImageView = view.findViewById(R.id.imageViewPost3)
        val imageViewPost4: ImageView = view.findViewById(R.id.imageViewPost4)
        val linearListPhotosPost: LinearLayout = view.findViewById(R.id.linearListPhotosPost)
        val linearPhotoOnePost: LinearLayout = view.findViewById(R.id.linearPhotoOnePost)
        val linearPhotoTowPost: LinearLayout = view.findViewById(R.id.linearPhotoTowPost)
        val seek_bar1: SeekBar = view.findViewById(R.id.seek_bar1)
        val seek_bar2: SeekBar = view.findViewById(R.id.seek_bar2)
        val seek_bar3: SeekBar = view.findViewById(R.id.seek_bar3)
        val seek_bar4: SeekBar = view.findViewById(R.id.seek_bar4)
        val seek_bar5: SeekBar = view.findViewById(R.id.seek_bar5)
        val tv_option1: TextView = view.findViewById(R.id.tv_option1)
        val tv_option2: TextView = view.findViewById(R.id.tv_option2)
        val tv_option3: TextView = view.findViewById(R.id.tv_option3)
        val tv_option4: TextView = view.findViewById(R.id.tv_option4)
        val tv_option5: TextView = view.findViewById(R.id.tv_option5)
        val tv_percent1: TextView = view.findViewById(R.id.tv_percent1)
        val tv_percent2: TextView = view.findViewById(R.id.tv_percent2)
        val tv_percent3: TextView = view.findViewById(R.id.tv_percent3)
        val tv_percent4: TextView = view.findViewById(R.id.tv_percent4)
        val tv_percent5: TextView = view.findViewById(R.id.tv_percent5)
        val linearTvNameAndTime: LinearLayout = view.findViewById(R.id.linearTvNameAndTime)
        val linearPostContentSpoiler: LinearLayout =
            view.findViewById(R.id.linearPostContentSpoiler)
        val btnShowSpoilerPost: Button = view.findViewById(R.id.btnShowSpoilerPost)
        val linearPostContent: LinearLayout = view.findViewById(R.id.linearPostContent)
        val frameLayoutMenu: FrameLayout = view.findViewById(R.id.frameLayoutMenu)

    }
}
