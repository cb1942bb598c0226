/*
 * View binding of layout fragment_edit_post (with the post card it includes), as the build tool
 * would generate it: the views that EditPostFragment reads.
 */
package org.syrovik.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.like.LikeButton
import de.hdodenhof.circleimageview.CircleImageView
import org.syrovik.R

/**
 * The root is typed NestedScrollView, so inflate casts the inflated view. Because findViewById
 * searches the whole subtree of root, the fields defined in the included post card are found here
 * as well. All of the fields are non-null and set eagerly while the constructor runs.
 */
class FragmentEditPostBinding private constructor(val root: NestedScrollView) {
    /**
     * btnReloadPost and layoutReloadPost are separate lookups: one is a Button, the other a
     * LinearLayout.
     */
    val btnReloadPost: Button = root.findViewById(R.id.btnReloadPost)
    val btnSavePost: Button = root.findViewById(R.id.btnSavePost)
    val btnShowSpoilerPost: Button = root.findViewById(R.id.btnShowSpoilerPost)
    val cardPost: CardView = root.findViewById(R.id.cardPost)
    /**
     * Two CheckBox fields. Their checked state is read from these views and is not stored in the
     * binding.
     */
    val checkboxCommentEnabled: CheckBox = root.findViewById(R.id.checkboxCommentEnabled)
    val checkboxSpoilerPost: CheckBox = root.findViewById(R.id.checkboxSpoilerPost)
    /**
     * The header views of the post card: the crown, the admin label, the user name, the date and
     * the user picture.
     */
    val crownImageForum: ImageView = root.findViewById(R.id.crownImageForum)
    val edMessageContent: EditText = root.findViewById(R.id.edMessageContent)
    val frameLayoutMenu: FrameLayout = root.findViewById(R.id.frameLayoutMenu)
    /**
     * These three are LikeButton views from the com.like library, not plain Buttons, so they have
     * that library's own API.
     */
    val icCommentsForum: LikeButton = root.findViewById(R.id.icCommentsForum)
    val icDislikeForum: LikeButton = root.findViewById(R.id.icDislikeForum)
    val icLikeForum: LikeButton = root.findViewById(R.id.icLikeForum)
    /**
     * There are four image views: one unnumbered, then suffixes 2 to 4. Each is looked up
     * separately from root.
     */
    val imageViewEditPost: ImageView = root.findViewById(R.id.imageViewEditPost)
    val imageViewEditPost2: ImageView = root.findViewById(R.id.imageViewEditPost2)
    val imageViewEditPost3: ImageView = root.findViewById(R.id.imageViewEditPost3)
    val imageViewEditPost4: ImageView = root.findViewById(R.id.imageViewEditPost4)
    val layoutReloadPost: LinearLayout = root.findViewById(R.id.layoutReloadPost)
    val linearEditPost: LinearLayout = root.findViewById(R.id.linearEditPost)
    /**
     * Five LinearLayouts numbered 1 to 5. seekBar, tvOption and tvPercent below use the same
     * suffixes 1 to 5, so a row can be matched across the four sets by its number.
     */
    val linearLayoutOptionPoll1: LinearLayout = root.findViewById(R.id.linearLayoutOptionPoll1)
    val linearLayoutOptionPoll2: LinearLayout = root.findViewById(R.id.linearLayoutOptionPoll2)
    val linearLayoutOptionPoll3: LinearLayout = root.findViewById(R.id.linearLayoutOptionPoll3)
    val linearLayoutOptionPoll4: LinearLayout = root.findViewById(R.id.linearLayoutOptionPoll4)
    val linearLayoutOptionPoll5: LinearLayout = root.findViewById(R.id.linearLayoutOptionPoll5)
    val linearListPhotosEditPost: LinearLayout = root.findViewById(R.id.linearListPhotosEditPost)
    val linearPhotoOneEditPost: LinearLayout = root.findViewById(R.id.linearPhotoOneEditPost)
    val linearPhotoTowEditPost: LinearLayout = root.findViewById(R.id.linearPhotoTowEditPost)
    val linearPostContent: LinearLayout = root.findViewById(R.id.linearPostContent)
    val linearPostContentSpoiler: LinearLayout = root.findViewById(R.id.linearPostContentSpoiler)
    val linearTvNameAndTime: LinearLayout = root.findViewById(R.id.linearTvNameAndTime)
    val mainPollItem: LinearLayout = root.findViewById(R.id.mainPollItem)
    /**
     * The only progress view of the layout.
     */
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    /**
     * Five SeekBar fields, each looked up by its own id.
     */
    val seekBar1: SeekBar = root.findViewById(R.id.seekBar1)
    val seekBar2: SeekBar = root.findViewById(R.id.seekBar2)
    val seekBar3: SeekBar = root.findViewById(R.id.seekBar3)
    val seekBar4: SeekBar = root.findViewById(R.id.seekBar4)
    val seekBar5: SeekBar = root.findViewById(R.id.seekBar5)
    val tvAdminForum: TextView = root.findViewById(R.id.tvAdminForum)
    /**
     * The post text is an ExpandableTextView from com.ctetin.expandabletextviewlibrary, not a
     * plain TextView, so it is set through that library's API.
     */
    val tvContentForum: ExpandableTextView = root.findViewById(R.id.tvContentForum)
    val tvCountCommentsForum: TextView = root.findViewById(R.id.tvCountCommentsForum)
    val tvCountDislikesForum: TextView = root.findViewById(R.id.tvCountDislikesForum)
    val tvCountLikesForum: TextView = root.findViewById(R.id.tvCountLikesForum)
    /**
     * The vote count sits apart from the five numbered option and percent text views.
     */
    val tvCountVotes: TextView = root.findViewById(R.id.tvCountVotes)
    val tvForumDate: TextView = root.findViewById(R.id.tvForumDate)
    val tvOption1: TextView = root.findViewById(R.id.tvOption1)
    val tvOption2: TextView = root.findViewById(R.id.tvOption2)
    val tvOption3: TextView = root.findViewById(R.id.tvOption3)
    val tvOption4: TextView = root.findViewById(R.id.tvOption4)
    val tvOption5: TextView = root.findViewById(R.id.tvOption5)
    val tvPercent1: TextView = root.findViewById(R.id.tvPercent1)
    val tvPercent2: TextView = root.findViewById(R.id.tvPercent2)
    val tvPercent3: TextView = root.findViewById(R.id.tvPercent3)
    val tvPercent4: TextView = root.findViewById(R.id.tvPercent4)
    val tvPercent5: TextView = root.findViewById(R.id.tvPercent5)
    /**
     * Two text views for the post's status.
     */
    val tvPostStatus: TextView = root.findViewById(R.id.tvPostStatus)
    val tvThisPostIsUnderReview: TextView = root.findViewById(R.id.tvThisPostIsUnderReview)
    val tvUserNameForum: TextView = root.findViewById(R.id.tvUserNameForum)
    /**
     * A CircleImageView from the de.hdodenhof library, which is an ImageView subclass.
     */
    val userImageForum: CircleImageView = root.findViewById(R.id.userImageForum)

    companion object {
        // Unlike the other bindings, this one takes the parent and the attach flag, as a
        // Fragment's onCreateView passes them. attachToParent must be false: with true, inflate
        // returns the parent instead of the layout's root, and the cast to NestedScrollView then
        // throws unless the parent is one.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentEditPostBinding(inflater.inflate(R.layout.fragment_edit_post, parent, attachToParent) as NestedScrollView)
    }
}
