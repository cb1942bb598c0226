/*
 * A RecyclerView adapter for forum posts that keeps a mutable list of untyped entries, where a
 * null entry appended at the end can later be removed. Callers grow the list with addData, and
 * append or drop the trailing null with addNullData and removeNull. Each of these changes the list
 * first and then notifies the RecyclerView. ItemViewHolderForum caches every view a post row uses.
 * Private touch handlers and a background notification sender round out the adapter.
 */
package org.syrovik.ui.posts

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.like.LikeButton
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.syrovik.R
import org.syrovik.notification.PushNotification

class ForumAdapter() :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds posts and null entries in display order; every mutator assumes this list has been
     * assigned before it runs.
     */
    private lateinit var listItems: MutableList<Any?>

    private fun sendNotification(notification: PushNotification): Job =
        CoroutineScope(Dispatchers.IO).launch {
            sendNotification1(notification, this@ForumAdapter)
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
            // Only the final position is reported: 10 existing entries plus 3 new ones give
            // notifyItemInserted(12), not a range of three.
            notifyItemInserted(listItems.size - 1)
        } catch (_: Exception) {
        }
    }

    override fun getItemCount(): Int {
        // Null entries count as rows, so a trailing null adds one to the count.
        return listItems.size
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
     * Holds no view references of its own; its row carries no post data.
     */
    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // Touch listeners that consume every event.
    private fun onBindViewHolderTouch5(v: View, event: MotionEvent): Boolean {
        /**
         * Returning true means the touched view's own onTouchEvent is never called, so a SeekBar
         * given this handler cannot be dragged by the user.
         */
        return true
    }

    private fun onBindViewHolderTouch6(v: View, event: MotionEvent): Boolean {
        return true
    }

    private fun onBindViewHolderTouch7(v: View, event: MotionEvent): Boolean {
        return true
    }

    private fun onBindViewHolderTouch8(v: View, event: MotionEvent): Boolean {
        return true
    }

    private fun onBindViewHolderTouch9(v: View, event: MotionEvent): Boolean {
        // Like the four above, it ignores both the view and the event.
        return true
    }

}
