/*
 * Renders one forum post from a Post object into the view binding and wires every interaction on
 * it: like and dislike toggles, poll options, the photo list, spoiler reveal, profile and comment
 * navigation, and an inline editor shown only to the post's publisher. setData is the single entry
 * point. It fills the media area through loadPhotos or calculatePercent and attaches listeners
 * that later call addLike, removeLike, addDisLike and removeDisLike. Those four keep the counter
 * label, the Post fields and two database locations in step, and add or delete a notification.
 * binding and auth must be assigned before setData runs.
 */
package org.syrovik.ui.posts

import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.like.LikeButton
import com.like.OnLikeListener
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import me.zhanghai.android.fastscroll.FastScrollerBuilder
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.TimeAgo
import org.syrovik.databinding.FragmentEditPostBinding
import org.syrovik.glide.GlideApp

/**
 * Holds no list of posts of its own; everything on screen comes from the Post handed to setData,
 * plus the shared Common profile fields used when building notifications.
 */
class EditPostFragment : Fragment() {

    /**
     * Must be set before setData. Besides holding the views, its like and dislike labels act as
     * counters: the add and remove methods set their text and then parse it back to get the number
     * written to the database.
     */
    private lateinit var binding: FragmentEditPostBinding

    /**
     * currentUser being null is treated as a signed-out visitor. Every method that dereferences
     * currentUser!! is reached only after a listener has checked it is non-null.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * Root reference of the default storage bucket, taken when the fragment object is constructed;
     * setData resolves each publisher's picture path against it.
     */
    private val storageReference: StorageReference = FirebaseStorage.getInstance().reference
    /**
     * Poll option picked or already voted for, 1 to 5, with 0 meaning none. setData sets it from
     * the voter lists or from option clicks, and the photo click callback in loadPhotos passes it
     * as a Long to the report dialog.
     */
    private var selecter = 0

    /**
     * Wraps each URL in a PhotoPostModel and appends it to photoPostAdapter in list order, then
     * attaches the adapter to the photo list, so adapter positions line up with indices in
     * photosUrl at the time of the call.
     */
    private fun loadPhotos(photosUrl: ArrayList<String>) {
        for (it in photosUrl) {
            val item = PhotoPostModel()
            item.photoUrl = it
            photoPostAdapter.add(item)
        }
        binding.listPhotosEditPost.adapter = photoPostAdapter
        // A photo click opens the report dialog with type 1. Position 0 passes null. Any other
        // position removes that URL from photosUrl, the same list object the caller passed in, and
        // sends only the text before its first '%', e.g. "a%2Fb" becomes "a".
        photoPostAdapter.onClick { _, _, _, position ->
            showReportPostDialog.showReportDialog(
                1, if (position == 0) null else photosUrl
                    .removeAt(position).split("%")[0], position, selecter.toLong()
            )
        }
        // Draws separators between photos; HORIZONTAL matches a sideways-scrolling list.
        val dividerItemDecoration = DividerItemDecoration(
            requireActivity(),
            DividerItemDecoration.HORIZONTAL
        )
        binding.listPhotosEditPost.addItemDecoration(dividerItemDecoration)
        // Adds a Material Design 2 style fast-scroll thumb to the same photo list.
        FastScrollerBuilder(binding.listPhotosEditPost).useMd2Style().build()
    }

    /**
     * Fills the percentage label and bar for the first sizeOptions poll rows. Each share is
     * voter-list size times 100, divided by result.votes as an Int using integer division, and
     * only then turned into a Double, so the fraction is dropped: 1 of 3 votes gives 100 / 3 = 33,
     * label "33.0%", bar 33. The voter lists up to sizeOptions must be non-null because of the !!
     * calls. Sizes other than 2 to 5 change nothing.
     */
    private fun calculatePercent(sizeOptions: Int, result: Post) {
        when (sizeOptions) {
            5 -> {
                // Worked case: 2 voters for option 1 out of 8 votes gives 200 / 8 = 25, label
                // "25.0%", progress 25.
                val percent =
                    ((result.users_votes1!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent1.text = "$percent%"
                binding.seekBar1.progress = percent.toInt()
                val percent2 =
                    ((result.users_votes2!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent2.text = "$percent2%"
                binding.seekBar2.progress = percent2.toInt()
                val percent3 =
                    ((result.users_votes3!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent3.text = "$percent3%"
                binding.seekBar3.progress = percent3.toInt()
                val percent4 =
                    ((result.users_votes4!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent4.text = "$percent4%"
                binding.seekBar4.progress = percent4.toInt()
                val percent5 =
                    ((result.users_votes5!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent5.text = "$percent5%"
                binding.seekBar5.progress = percent5.toInt()
            }
            // Four options: the same steps for rows one to four, leaving row five as setData left
            // it.
            4 -> {
                val percent =
                    ((result.users_votes1!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent1.text = "$percent%"
                binding.seekBar1.progress = percent.toInt()
                val percent2 =
                    ((result.users_votes2!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent2.text = "$percent2%"
                binding.seekBar2.progress = percent2.toInt()
                val percent3 =
                    ((result.users_votes3!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent3.text = "$percent3%"
                binding.seekBar3.progress = percent3.toInt()
                val percent4 =
                    ((result.users_votes4!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent4.text = "$percent4%"
                binding.seekBar4.progress = percent4.toInt()
            }
            // Three options; setData has already hidden rows four and five.
            3 -> {
                val percent = ((result.users_votes1!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent1.text = "$percent%"
                binding.seekBar1.progress = percent.toInt()
                val percent2 =
                    ((result.users_votes2!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent2.text = "$percent2%"
                binding.seekBar2.progress = percent2.toInt()
                val percent3 =
                    ((result.users_votes3!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent3.text = "$percent3%"
                binding.seekBar3.progress = percent3.toInt()
            }
            // Two options; only rows one and two are visible.
            2 -> {
                val percent =
                    ((result.users_votes1!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent1.text = "$percent%"
                binding.seekBar1.progress = percent.toInt()
                val percent2 =
                    ((result.users_votes2!!.size * 100) / result.votes.toInt()).toDouble()
                binding.tvPercent2.text = "$percent2%"
                binding.seekBar2.progress = percent2.toInt()
            }
        }
    }

    /**
     * Loads the signed-in user's profile record through CommentsViewModel and, only when its type
     * field reads "0", copies name, last name, birthday, gender, pictures, type and key into
     * Common, where addLike and addDisLike read them for notifications. Records of any other type
     * leave Common unchanged. The observer is tied to this fragment's lifecycle.
     */
    private fun getUserInfo() {
        val user = auth.currentUser
        // user!! holds because every caller runs after a currentUser == null check in a listener.
        CommentsViewModel().getUserInfo(user!!.uid).observe(
            this
        ) { dataSnapshot ->
            if (dataSnapshot != null && dataSnapshot.child("type").value.toString() == "0") {
                assert(dataSnapshot != null)
                Common.name = dataSnapshot.child("name").value.toString()
                Common.lastName = dataSnapshot.child("last_name").value.toString()
                Common.birthday = dataSnapshot.child("birthday").value.toString()
                Common.gender = dataSnapshot.child("gender").value.toString()
                Common.picture = dataSnapshot.child("picture").value.toString()
                Common.profile_picture =
                    dataSnapshot.child("profile_picture").value.toString()
                Common.profile_type = dataSnapshot.child("type").value.toString()
                Common.key = dataSnapshot.child("key").value.toString()
            }
        }
    }

    /**
     * Records the current user's like. It raises the label and resultItems.likes by one, adds the
     * uid to users_likes, and writes likes and users_likes under both postsRef and
     * postsRefMain(key_main). The count is stored as a String: likes 41 becomes label "42" and
     * database value "42". It then stores a snapshot of the post under mylikes and posts a
     * notification. The only caller is the like listener, after it has confirmed a signed-in user
     * who is not the publisher.
     */
    private fun addLike(resultItems: Post) {
        //inc
        binding.tvCountLikesForum.text =
            (java.lang.Long.valueOf(resultItems.likes + 1).toString() + "")
        resultItems.likes = resultItems.likes + 1

        //update like
        val postsLike = binding.tvCountLikesForum.text.toString()
        // The value sent to the database is this parse of the text just set, that is, the new
        // likes value.
        val count = Integer.valueOf(postsLike)
        // users_likes is keyed and valued by uid, so a repeated like leaves a single entry.
        resultItems.users_likes!![auth.currentUser!!.uid] = auth.currentUser!!.uid
        // The same two fields are written under two paths: postsRef keyed by resultItem.keyId, and
        // postsRefMain(key_main) then keyId. Both pairs must change together, or the two copies of
        // the post disagree.
        viewModel.postsRef!!.child(resultItem.keyId!!).child("likes")
            .setValue(java.lang.Long.valueOf(count.toLong()).toString() + "")
        viewModel.postsRef!!.child(resultItem.keyId!!).child("users_likes")
            .setValue(resultItems.users_likes!!)
        viewModel.postsRefMain(resultItem.key_main!!).child(resultItem.keyId!!).child("likes")
            .setValue(java.lang.Long.valueOf(count.toLong()).toString() + "")
        viewModel.postsRefMain(resultItem.key_main!!).child(resultItem.keyId!!)
            .child("users_likes").setValue(resultItems.users_likes!!)


        //add notification
        val noti = HashMap<String, String>()
        // The notification text is the liker's full name in parentheses followed by a fixed Arabic
        // phrase. key_post carries key_main, the same key removeLike later passes to
        // notificationAPI.delete.
        noti["content"] = "(" + Common.name + " " + Common.lastName + ") " + "أعجب بمشاركتك"
        noti["img"] = resultItem.photo_url
        noti["key_post"] = resultItem.key_main!!
        noti["user_key"] = auth.currentUser!!.uid
        noti["user_name"] = Common.name!!
        noti["user_last_name"] = Common.lastName!!
        // Empty when the user has no profile picture. Otherwise it is a storage path, e.g. key u1
        // and file a.jpg give "profile_picture/u1/a.jpg".
        noti["user_picture_path"] =
            if (Common.profile_picture.isEmpty()) "" else "profile_picture/" + Common.key + "/" + Common.profile_picture
        noti["user_picture"] = Common.picture
        // Stores the whole post, with the increment already applied, under mylikes/key_main so
        // removeLike can delete exactly this entry.
        viewModel.postsRef!!.child(resultItems.keyId!!).child("mylikes")
            .child(resultItems.key_main!!)
            .setValue(resultItems)
        viewModel.notificationAPI!!.add(noti)
    }

    /**
     * Undoes addLike. It lowers likes by one but never below zero (0 stays 0), removes the uid
     * from users_likes, writes both fields to the same two paths, deletes the notification for
     * key_main and removes the mylikes entry.
     */
    private fun removeLike(resultItems: Post) {
        //dec
        var longValue = resultItems.likes
        if (longValue > 0) {
            longValue--
        }
        // Plain digits again, so the Integer.valueOf on the next step can read them back.
        binding.tvCountLikesForum.text = java.lang.Long.valueOf(longValue).toString() + ""
        resultItems.likes = longValue

        //update like
        val count = Integer.valueOf(binding.tvCountLikesForum.text.toString())
        resultItems.users_likes!!.remove(auth.currentUser!!.uid)
        viewModel.postsRef!!.child(resultItem.keyId!!).child("likes")
            .setValue(java.lang.Long.valueOf(count.toLong()).toString() + "")
        viewModel.postsRef!!.child(resultItem.keyId!!).child("users_likes")
            .setValue(resultItems.users_likes!!)
        viewModel.postsRefMain(resultItem.key_main!!).child(resultItem.keyId!!).child("likes")
            .setValue(java.lang.Long.valueOf(count.toLong()).toString() + "")
        viewModel.postsRefMain(resultItem.key_main!!).child(resultItem.keyId!!)
            .child("users_likes").setValue(resultItems.users_likes!!)

        //update notification
        viewModel.notificationAPI!!.delete(resultItem.key_main!!)
        viewModel.postsRef!!.child(resultItems.keyId!!).child("mylikes")
            .child(resultItem.key_main!!)
            .removeValue()
    }


    /**
     * Mirror of addLike for dislikes, using dislikes, users_dislikes and mydislikes. The label is
     * parsed with Integer.valueOf before it is rewritten, so it must hold plain digits at this
     * point.
     */
    private fun addDisLike(resultItems: Post) {
        //inc
        val countDisLike = Integer.valueOf(binding.tvCountDislikesForum.text.toString())
        binding.tvCountDislikesForum.text = (java.lang.Long.valueOf(
            countDisLike + resultItems.dislikes
        ).toString() + "")
        resultItems.dislikes = resultItems.dislikes + 1

        //update dis like
        val postsLike = binding.tvCountDislikesForum.text.toString()
        val count = Integer.valueOf(postsLike)
        // Keyed and valued by uid, as in addLike.
        resultItems.users_dislikes!![auth.currentUser!!.uid] = auth.currentUser!!.uid
        // Written to both postsRef and postsRefMain(key_main), exactly as addLike does for likes.
        viewModel.postsRef!!.child(resultItem.keyId!!).child("dislikes")
            .setValue(java.lang.Long.valueOf(count.toLong()).toString() + "")
        viewModel.postsRef!!.child(resultItem.keyId!!).child("users_dislikes")
            .setValue(resultItems.users_dislikes!!)
        viewModel.postsRefMain(resultItem.key_main!!).child(resultItem.keyId!!).child("dislikes")
            .setValue(java.lang.Long.valueOf(count.toLong()).toString() + "")
        viewModel.postsRefMain(resultItem.key_main!!).child(resultItem.keyId!!)
            .child("users_dislikes").setValue(resultItems.users_dislikes!!)

        //add notification
        val noti = HashMap<String, String>()
        // Same notification shape as addLike, with a different fixed phrase.
        noti["content"] = "(" + Common.name + " " + Common.lastName + ") " + "لم يعجبه مشاركتك"
        noti["img"] = resultItem.photo_url
        noti["key_post"] = resultItem.key_main!!
        noti["user_key"] = auth.currentUser!!.uid
        noti["user_name"] = Common.name!!
        noti["user_last_name"] = Common.lastName!!
        noti["user_picture_path"] =
            if (Common.profile_picture.isEmpty()) "" else "profile_picture/" + Common.key + "/" + Common.profile_picture
        noti["user_picture"] = Common.picture
        // Stored under mydislikes/key_main for removeDisLike to delete.
        viewModel.postsRef!!.child(resultItems.keyId!!).child("mydislikes")
            .child(resultItems.key_main!!)
            .setValue(resultItems)
        viewModel.notificationAPI!!.add(noti)
    }

    /**
     * Undoes addDisLike. It subtracts one from dislikes, shows the result and writes it to both
     * database paths, drops the uid from users_dislikes, then deletes the key_main notification
     * and the mydislikes entry.
     */
    private fun removeDisLike(resultItems: Post) {
        //dec
        val longValue = resultItems.dislikes
        val intValue = longValue - 1
        binding.tvCountDislikesForum.text = java.lang.Long.valueOf(intValue.toLong()).toString() + ""
        resultItems.dislikes = intValue

        //update dis like
        val count = Integer.valueOf(binding.tvCountDislikesForum.text.toString())
        resultItems.users_dislikes!!.remove(auth.currentUser!!.uid)
        viewModel.postsRef!!.child(resultItem.keyId!!).child("dislikes")
            .setValue(java.lang.Long.valueOf(count.toLong()).toString() + "")
        viewModel.postsRef!!.child(resultItem.keyId!!).child("users_dislikes")
            .setValue(resultItems.users_dislikes!!)
        viewModel.postsRefMain(resultItem.key_main!!).child(resultItem.keyId!!).child("dislikes")
            .setValue(java.lang.Long.valueOf(count.toLong()).toString() + "")
        viewModel.postsRefMain(resultItem.key_main!!).child(resultItem.keyId!!)
            .child("users_dislikes").setValue(resultItems.users_dislikes!!)

        //update notification
        viewModel.notificationAPI!!.delete(resultItem.key_main!!)
        viewModel.postsRef!!.child(resultItems.keyId!!).child("mydislikes")
            .child(resultItem.key_main!!)
            .removeValue()
    }

    /**
     * Prompts a signed-out user to sign in. On Lollipop and later it uses the Custom_Dialog style
     * and offers three buttons: sign in, RegisterActivity on the OK-labelled negative button, and
     * cancel as the neutral button. Older versions get only sign in and cancel. Both launching
     * buttons set Common.anime to "0", start their activity with no animation, add a fade
     * transition and dismiss the dialog.
     */
    private fun showDialogLogin() {
        val alertDialog: AlertDialog.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = AlertDialog.Builder(requireActivity(), R.style.Custom_Dialog)
        } else {
            alertDialog = AlertDialog.Builder(requireActivity())
        }
        alertDialog.setMessage(R.string.must_sign_in_message)
        alertDialog.setPositiveButton(
            R.string.sign_in
        ) { dialog, _ ->
            Common.anime = "0"
            // SignInActivity receives Constants.IsFormSplash set to true.
            requireActivity().startActivity(
                Intent(requireActivity(), SignInActivity::class.java).putExtra(Constants.IsFormSplash, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            dialog.dismiss()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog.setNegativeButton(
                android.R.string.ok
            ) { dialog, _ ->
                Common.anime = "0"
                requireActivity().startActivity(
                    Intent(requireActivity(), RegisterActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                )
                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                dialog.dismiss()
            }
            alertDialog.setNeutralButton(
                R.string.cancel
            ) { dialog, _ ->
                dialog.dismiss()
            }
        } else {
            alertDialog.setNegativeButton(
                R.string.cancel
            ) { dialog, _ ->
                dialog.dismiss()
            }
        }
        // Built and shown fresh on every call; nothing keeps a reference to the dialog.
        alertDialog.show()
    }

    /**
     * Binds one post and attaches all its listeners, in this order: header and date, role badge,
     * counts, like and dislike state, spoiler and comment state, avatar, click handlers, media
     * (photos or poll), then the like, dislike, comment and edit handlers. Later steps override
     * earlier ones; for example, the publisher's reset like state is replaced when the uid is in
     * users_likes. Requires item.post_content and item.user_picture_path to be non-null.
     */
    private fun setData(item: Post) {
        binding.tvUserNameForum.text = item.name
        binding.tvContentForum.setContent(item.post_content!!)

        binding.tvUserNameForum.text = item.name
        // With no creation time, the date label is cleared. Otherwise the timestamp becomes epoch
        // milliseconds, TimeAgo turns it into text, and item.updated is appended after a space.
        if (item.crated_at != null) {
            val from: Calendar = Calendar.getInstance()
            from.setTimeInMillis(
                item.crated_at!!.toDate().time
            )

            val t = TimeAgo()
            val text2 = t.covertTimeToText(from.time.time)
            binding.tvForumDate.text = text2 + " " + item.updated
        } else binding.tvForumDate.text = ""
        // Role badge. Publishers in Common.admin get the label, the crown and a crown-coloured
        // avatar border. Those in Common.supervisors get a fixed label text and no crown. Everyone
        // else gets neither. admin is tested first, so an id in both lists shows as admin.
        if (Common.admin != null && Common.admin!!.contains(item.publisher_id)) {
            binding.tvAdminForum.visibility = View.VISIBLE
            binding.crownImageForum.visibility = View.VISIBLE
            // The getColor(id, theme) overload exists from API 23 (M); older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.color_crown, null)
            } else
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.color_crown)
        } else if (Common.supervisors != null && Common.supervisors!!.contains(item.publisher_id)) {
            // Sets the supervisor label text here; it is the only branch that sets the label's
            // text.
            binding.tvAdminForum.text = "مشرف"
            binding.tvAdminForum.visibility = View.VISIBLE
            binding.crownImageForum.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.backgroundCardView_2, null)
            } else
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.backgroundCardView_2)
        } else {
            binding.tvAdminForum.visibility = View.GONE
            binding.crownImageForum.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.backgroundCardView_2, null)
            } else
                binding.userImageForum.borderColor =
                    requireActivity().resources.getColor(R.color.backgroundCardView_2)
        }

        // A negative count shows as "0". Any other count uses US grouping, e.g. 1234 becomes
        // "1,234".
        if (item.likes < 0)
            binding.tvCountLikesForum.text = "0"
        else
            binding.tvCountLikesForum.text =
                NumberFormat.getNumberInstance(Locale.US).format(item.likes)
                    .toString() + ""

        if (item.dislikes < 0)
            binding.tvCountDislikesForum.text = "0"
        else
            binding.tvCountDislikesForum.text =
                NumberFormat.getNumberInstance(Locale.US).format(item.dislikes)
                    .toString() + ""

        if (item.comments < 0)
            binding.tvCountCommentsForum.text = "0"
        else
            binding.tvCountCommentsForum.text =
                NumberFormat.getNumberInstance(Locale.US).format(item.comments)
                    .toString() + ""
        // The publisher's own post starts with both buttons off. The block below can still light
        // them if the uid is in users_likes or users_dislikes.
        if (auth.currentUser != null && item.publisher_id == auth.currentUser!!.uid) {
            binding.icLikeForum.isLiked = false
            binding.icDislikeForum.isLiked = false
        }

        try {
            // Lights the like button when the uid is in users_likes. If likes is below 1 while the
            // user is listed, the label shows "1" so a lit button never sits next to 0. A null or
            // empty map leaves the button as it was.
            if (item.users_likes != null && item.users_likes!!.size >= 1 && auth.currentUser != null) {
                if (item.users_likes!!.contains(auth.currentUser!!.uid)) {
                    binding.icLikeForum.isLiked = true
                    if (item.likes < 1) {
                        binding.tvCountLikesForum.text = "1"
                    }
                } else {
                    binding.icLikeForum.isLiked = false
                }
            }
            // Same rule for dislikes and users_dislikes.
            if (item.users_dislikes != null && item.users_dislikes!!.size >= 1 && auth.currentUser != null) {
                if (item.users_dislikes!!.contains(auth.currentUser!!.uid)) {
                    binding.icDislikeForum.isLiked = true
                    if (item.dislikes < 1) {
                        binding.tvCountDislikesForum.text = "1"
                    }
                } else {
                    binding.icDislikeForum.isLiked = false
                }
            }
        } catch (e: Exception) {
            // Any exception while reading the maps is only logged, and the buttons keep the state
            // set before this block.
            Log.d("asd", "error-> $item.bindingAdapterPosition: ${e.message}")
        }
        // A spoiler post starts with its content hidden behind the spoiler panel;
        // btnShowSpoilerPost below swaps the two.
        if (item.spoiler) {
            binding.linearPostContent.visibility = View.GONE
            binding.linearPostContentSpoiler.visibility = View.VISIBLE
        } else {
            binding.linearPostContentSpoiler.visibility = View.GONE
            binding.linearPostContent.visibility = View.VISIBLE
        }
        // Giving the like and unlike drawables the same icon means toggling the comment button
        // never changes its look. When comments are off, the count is also hidden.
        if (!item.comment_enabled) {
            binding.icCommentsForum.setLikeDrawable(
                AppCompatResources.getDrawable(
                    requireActivity(),
                    R.drawable.ic_comment_off
                )
            )
            binding.icCommentsForum.setUnlikeDrawable(
                AppCompatResources.getDrawable(
                    requireActivity(),
                    R.drawable.ic_comment_off
                )
            )
            binding.tvCountCommentsForum.visibility = View.GONE
        } else {
            binding.tvCountCommentsForum.visibility = View.VISIBLE
            binding.icCommentsForum.setLikeDrawable(
                AppCompatResources.getDrawable(
                    requireActivity(),
                    R.drawable.ic_comment_16
                )
            )
            binding.icCommentsForum.setUnlikeDrawable(
                AppCompatResources.getDrawable(
                    requireActivity(),
                    R.drawable.ic_comment_16
                )
            )
        }
        // Loads the publisher's avatar from storage at 150x150, centre-cropped, showing the
        // default user image while loading and on error.
        val pathReference = storageReference.child(item.user_picture_path!!)
        GlideApp.with(requireActivity())
            .load(pathReference)
            .override(150, 150)
            .centerCrop()
            .error(R.drawable.user)
            .placeholder(R.drawable.user)
            .into(binding.userImageForum)
        // A one-way reveal: nothing hides the content again until setData runs again.
        binding.btnShowSpoilerPost.setOnClickListener {
            binding.linearPostContentSpoiler.visibility = View.GONE
            binding.linearPostContent.visibility = View.VISIBLE
        }
        // Both the avatar and the name row open the publisher's profile, identified by uid.
        binding.userImageForum.setOnClickListener {
            startActivity(
                Intent(
                    requireActivity(),
                    ProfileActivity::class.java
                ).putExtra(Constants.UID, item.publisher_id!!)
            )
        }
        binding.linearTvNameAndTime.setOnClickListener {
            startActivity(
                Intent(
                    requireActivity(),
                    ProfileActivity::class.java
                ).putExtra(Constants.UID, item.publisher_id!!)
            )
        }

        // Opens a bottom sheet with one entry: the reader option when itemCount is above 1, and an
        // empty string otherwise. The choice is matched by its "name" string, so the empty entry
        // matches no case and does nothing.
        binding.frameLayoutMenu.setOnClickListener {
            // create the list dialog
            CustomBottomSheetAnimeFragment(
                list = arrayListOf(
                    if (itemCount > 1) "عداد الشاشة (ميزة تجريبية)" else ""
                ),
                listener = { buns, pos ->
                    when (buns.getString("name")) {
                        "عداد الشاشة (ميزة تجريبية)" -> {
                            // Starts PostReaderActivity with a copy of list and the current
                            // adapter position.
                            requireActivity().startActivity(
                                Intent(
                                    requireActivity(),
                                    PostReaderActivity::class.java
                                )
                                    .putExtra("myList", ArrayList(list))
                                    .putExtra(Constants.ID_RESULT, bindingAdapterPosition)
                                    .addFlags(
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                                    )
                            )
                            requireActivity().overridePendingTransition(
                                R.anim.fade_in,
                                R.anim.fade_out
                            )
                        }
                    }

                }
            ).show(requireActivity().supportFragmentManager, "")
        }

        // Photo posts hide the poll. When number_of_photos is above 0, photos_url is used;
        // otherwise the single photo_url is shown as a one-item list.
        if (item.type == "photo") {
            binding.mainPollItem.visibility = View.GONE
            if (item.number_of_photos > 0)
                loadPhotos(item.photos_url)
            else {
                val photosUrl = ArrayList<String>()
                photosUrl.add(item.photo_url)
                loadPhotos(photosUrl)
            }
        } else if (item.type == "poll" && item.poll_options != null) {
            binding.linearListPhotosEditPost.visibility = View.GONE
            binding.mainPollItem.visibility = View.VISIBLE
            binding.seekBar1.progress = 0
            binding.seekBar2.progress = 0
            binding.seekBar3.progress = 0
            binding.seekBar4.progress = 0
            binding.seekBar5.progress = 0
            // Returning true consumes every touch, so the bars only display results and cannot be
            // dragged.
            binding.seekBar1.setOnTouchListener { _, _ -> true }
            binding.seekBar2.setOnTouchListener { _, _ -> true }
            binding.seekBar3.setOnTouchListener { _, _ -> true }
            binding.seekBar4.setOnTouchListener { _, _ -> true }
            binding.seekBar5.setOnTouchListener { _, _ -> true }
            // Choosing an option stores its number in selecter, disables all five rows so no
            // second choice can be made, and highlights that option's bar.
            binding.linearLayoutOptionPoll1.setOnClickListener {
                selecter = 1
                binding.linearLayoutOptionPoll1.isEnabled = false
                binding.linearLayoutOptionPoll2.isEnabled = false
                binding.linearLayoutOptionPoll3.isEnabled = false
                binding.linearLayoutOptionPoll4.isEnabled = false
                binding.linearLayoutOptionPoll5.isEnabled = false
                binding.seekBar1.progressDrawable =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll_selected)
            }
            binding.linearLayoutOptionPoll2.setOnClickListener {
                selecter = 2
                binding.linearLayoutOptionPoll1.isEnabled = false
                binding.linearLayoutOptionPoll2.isEnabled = false
                binding.linearLayoutOptionPoll3.isEnabled = false
                binding.linearLayoutOptionPoll4.isEnabled = false
                binding.linearLayoutOptionPoll5.isEnabled = false
                binding.seekBar2.progressDrawable =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll_selected)
            }
            binding.linearLayoutOptionPoll3.setOnClickListener {
                selecter = 3
                binding.linearLayoutOptionPoll1.isEnabled = false
                binding.linearLayoutOptionPoll2.isEnabled = false
                binding.linearLayoutOptionPoll3.isEnabled = false
                binding.linearLayoutOptionPoll4.isEnabled = false
                binding.linearLayoutOptionPoll5.isEnabled = false
                binding.seekBar3.progressDrawable =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll_selected)
            }
            binding.linearLayoutOptionPoll4.setOnClickListener {
                selecter = 4
                binding.linearLayoutOptionPoll1.isEnabled = false
                binding.linearLayoutOptionPoll2.isEnabled = false
                binding.linearLayoutOptionPoll3.isEnabled = false
                binding.linearLayoutOptionPoll4.isEnabled = false
                binding.linearLayoutOptionPoll5.isEnabled = false
                binding.seekBar4.progressDrawable =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll_selected)
            }
            binding.linearLayoutOptionPoll5.setOnClickListener {
                selecter = 5
                binding.linearLayoutOptionPoll1.isEnabled = false
                binding.linearLayoutOptionPoll2.isEnabled = false
                binding.linearLayoutOptionPoll3.isEnabled = false
                binding.linearLayoutOptionPoll4.isEnabled = false
                binding.linearLayoutOptionPoll5.isEnabled = false
                binding.seekBar5.progressDrawable =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll_selected)
            }
            // Resets every row before the when below: rows enabled, percentages cleared, all bars
            // plain. The when then highlights the option voted for, so this order matters; running
            // the reset afterwards would wipe the highlight.
            binding.linearLayoutOptionPoll1.isEnabled = true
            binding.linearLayoutOptionPoll2.isEnabled = true
            binding.linearLayoutOptionPoll3.isEnabled = true
            binding.linearLayoutOptionPoll4.isEnabled = true
            binding.linearLayoutOptionPoll5.isEnabled = true
            binding.tvPercent1.text = ""
            binding.tvPercent2.text = ""
            binding.tvPercent3.text = ""
            binding.tvPercent4.text = ""
            binding.tvPercent5.text = ""
            // The vote total is a fixed Arabic prefix followed by item.votes.
            binding.tvCountVotes.text = "عدد الأصوات: " + item.votes
            binding.seekBar1.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            binding.seekBar2.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            binding.seekBar3.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            binding.seekBar4.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            binding.seekBar5.progressDrawable =
                ContextCompat.getDrawable(requireActivity(), R.drawable.progress_poll)
            // The number of options decides how many rows are visible and filled. Only the first
            // voter list that contains the uid counts: that option is highlighted, selecter is set
            // and percentages are computed. A user who has not voted or is signed out gets
            // selecter 0 and blank percentages, so results appear only to voters. Each voter list
            // that gets tested must be non-null. Sizes outside 2 to 5 leave visibility unchanged.
            when (item.poll_options!!.size) {
                5 -> {
                    binding.seekBar1.progress = 0
                    binding.seekBar2.progress = 0
                    binding.seekBar3.progress = 0
                    binding.seekBar4.progress = 0
                    binding.seekBar5.progress = 0
                    binding.seekBar3.visibility = View.VISIBLE
                    binding.seekBar4.visibility = View.VISIBLE
                    binding.seekBar5.visibility = View.VISIBLE
                    binding.tvOption3.visibility = View.VISIBLE
                    binding.tvOption4.visibility = View.VISIBLE
                    binding.tvOption5.visibility = View.VISIBLE
                    binding.tvPercent3.visibility = View.VISIBLE
                    binding.tvPercent4.visibility = View.VISIBLE
                    binding.tvPercent5.visibility = View.VISIBLE
                    binding.tvOption1.text = item.poll_options!![0]
                    binding.tvOption2.text = item.poll_options!![1]
                    binding.tvOption3.text = item.poll_options!![2]
                    binding.tvOption4.text = item.poll_options!![3]
                    binding.tvOption5.text = item.poll_options!![4]
                    // Worked case: a uid found only in users_votes3 skips the first two tests,
                    // then sets selecter to 3, highlights bar 3 and fills all five rows through
                    // calculatePercent(5, item).
                    if (auth.currentUser != null && item.users_votes1!!.contains(auth.currentUser!!.uid)) {
                        selecter = 1
                        binding.seekBar1.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else if (auth.currentUser != null && item.users_votes2!!.contains(auth.currentUser!!.uid)) {
                        selecter = 2
                        binding.seekBar2.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else if (auth.currentUser != null && item.users_votes3!!.contains(auth.currentUser!!.uid)) {
                        selecter = 3
                        binding.seekBar3.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else if (auth.currentUser != null && item.users_votes4!!.contains(auth.currentUser!!.uid)) {
                        selecter = 4
                        binding.seekBar4.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else if (auth.currentUser != null && item.users_votes5!!.contains(auth.currentUser!!.uid)) {
                        selecter = 5
                        binding.seekBar5.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(5, item)
                    } else selecter = 0
                }
                // Four options: row five is hidden and only users_votes1 to 4 are checked.
                4 -> {
                    binding.seekBar1.progress = 0
                    binding.seekBar2.progress = 0
                    binding.seekBar3.progress = 0
                    binding.seekBar4.progress = 0
                    binding.seekBar3.visibility = View.VISIBLE
                    binding.seekBar4.visibility = View.VISIBLE
                    binding.seekBar5.visibility = View.GONE
                    binding.tvOption3.visibility = View.VISIBLE
                    binding.tvOption4.visibility = View.VISIBLE
                    binding.tvOption5.visibility = View.GONE
                    binding.tvPercent3.visibility = View.VISIBLE
                    binding.tvPercent4.visibility = View.VISIBLE
                    binding.tvPercent5.visibility = View.GONE
                    binding.tvOption1.text = item.poll_options!![0]
                    binding.tvOption2.text = item.poll_options!![1]
                    binding.tvOption3.text = item.poll_options!![2]
                    binding.tvOption4.text = item.poll_options!![3]
                    if (auth.currentUser != null && item.users_votes1!!.contains(auth.currentUser!!.uid)) {
                        selecter = 1
                        binding.seekBar1.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(4, item)
                    } else if (auth.currentUser != null && item.users_votes2!!.contains(auth.currentUser!!.uid)) {
                        selecter = 2
                        binding.seekBar2.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(4, item)
                    } else if (auth.currentUser != null && item.users_votes3!!.contains(auth.currentUser!!.uid)) {
                        selecter = 3
                        binding.seekBar3.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(4, item)
                    } else if (auth.currentUser != null && item.users_votes4!!.contains(auth.currentUser!!.uid)) {
                        selecter = 4
                        binding.seekBar4.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(4, item)
                    } else selecter = 0
                }
                // Three options: rows four and five are hidden.
                3 -> {
                    binding.seekBar1.progress = 0
                    binding.seekBar2.progress = 0
                    binding.seekBar3.progress = 0
                    binding.seekBar3.visibility = View.VISIBLE
                    binding.seekBar4.visibility = View.GONE
                    binding.seekBar5.visibility = View.GONE
                    binding.tvOption3.visibility = View.VISIBLE
                    binding.tvOption4.visibility = View.GONE
                    binding.tvOption5.visibility = View.GONE
                    binding.tvPercent3.visibility = View.VISIBLE
                    binding.tvPercent4.visibility = View.GONE
                    binding.tvPercent5.visibility = View.GONE
                    binding.tvOption1.text = item.poll_options!![0]
                    binding.tvOption2.text = item.poll_options!![1]
                    binding.tvOption3.text = item.poll_options!![2]
                    if (auth.currentUser != null && item.users_votes1!!.contains(auth.currentUser!!.uid)) {
                        selecter = 1
                        binding.seekBar1.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(3, item)
                    } else if (auth.currentUser != null && item.users_votes2!!.contains(auth.currentUser!!.uid)) {
                        selecter = 2
                        binding.seekBar2.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(3, item)
                    } else if (auth.currentUser != null && item.users_votes3!!.contains(auth.currentUser!!.uid)) {
                        selecter = 3
                        binding.seekBar3.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(3, item)
                    } else selecter = 0
                }
                // Two options: rows three to five are hidden.
                2 -> {
                    binding.seekBar1.progress = 0
                    binding.seekBar2.progress = 0
                    binding.seekBar3.visibility = View.GONE
                    binding.seekBar4.visibility = View.GONE
                    binding.seekBar5.visibility = View.GONE
                    binding.tvOption3.visibility = View.GONE
                    binding.tvOption4.visibility = View.GONE
                    binding.tvOption5.visibility = View.GONE
                    binding.tvPercent3.visibility = View.GONE
                    binding.tvPercent4.visibility = View.GONE
                    binding.tvPercent5.visibility = View.GONE
                    binding.tvOption1.text = item.poll_options!![0]
                    binding.tvOption2.text = item.poll_options!![1]
                    if (auth.currentUser != null && item.users_votes1!!.contains(auth.currentUser!!.uid)) {
                        selecter = 1
                        binding.seekBar1.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(2, item)
                    } else if (auth.currentUser != null && item.users_votes2!!.contains(auth.currentUser!!.uid)) {
                        selecter = 2
                        binding.seekBar2.progressDrawable = ContextCompat.getDrawable(
                            requireActivity(),
                            R.drawable.progress_poll_selected
                        )
                        calculatePercent(2, item)
                    } else selecter = 0
                }
            }
        } else {
            // Neither a photo post nor a poll, so both media areas are hidden.
            binding.linearListPhotosEditPost.visibility = View.GONE
            binding.mainPollItem.visibility = View.GONE
        }

        // A link tap in the content calls showDetailsDub with the URL, parentResource as an Int,
        // the link text and the adapter position; isLinkTag picks 3 instead of 1 as the fifth
        // argument.
        binding.tvContentForum.setLinkClickListener { parentResource, url, textResource ->
            if (isLinkTag) {
                showDetailsDubsWatching.showDetailsDub(
                    url,
                    parentResource.toInt(),
                    true,
                    textResource,
                    3,
                    bindingAdapterPosition
                )
            } else {
                showDetailsDubsWatching.showDetailsDub(
                    url,
                    parentResource.toInt(),
                    true,
                    textResource,
                    1,
                    bindingAdapterPosition
                )
            }
        }
        // Like toggle, with checks in this order. With no connection it reverts the button and
        // stops. When signed out it reverts and shows the login dialog. On the user's own post it
        // reverts with a message. Otherwise an active dislike is first cleared through
        // removeDisLike, so a user holds at most one reaction, and then addLike runs.
        binding.icLikeForum.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(requireActivity())) {
                    likeButton.isLiked = false
                    Toast.makeText(
                        context,
                        requireActivity().resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (auth.currentUser == null) {
                    likeButton.isLiked = false
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else {
                    if (item.publisher_id == auth.currentUser!!.uid) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            "لا يمكنك الاعجاب بمشاركتك",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (binding.icDislikeForum.isLiked) {
                            binding.icDislikeForum.isLiked = false
                            removeDisLike(item)
                        }
                        // Fetches the profile when Common.name equals the text "null", since
                        // addLike reads Common to build the notification.
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        addLike(item)
                    }
                }
            }

            // Unlike reverts in the opposite direction, back to liked, when offline or signed out.
            // A signed-in user goes straight to removeLike with no publisher check.
            override fun unLiked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(requireActivity())) {
                    likeButton.isLiked = true
                    Toast.makeText(
                        requireActivity(),
                        requireActivity().resources.getString(R.string.no_internet),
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
                    removeLike(item)
                }
            }
        })
        // Dislike toggle, the mirror of the like listener: it clears an active like through
        // removeLike before calling addDisLike.
        binding.icDislikeForum.setOnLikeListener(object : OnLikeListener {
            override fun liked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(requireActivity())) {
                    likeButton.isLiked = false
                    Toast.makeText(
                        requireActivity(),
                        requireActivity().resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (auth.currentUser == null) {
                    likeButton.isLiked = false
                    showDialogLogin()
                    Toast.makeText(context, "يرجى تسجيل الدخول", Toast.LENGTH_SHORT).show()
                } else {
                    if (item.publisher_id == auth.currentUser!!.uid) {
                        likeButton.isLiked = false
                        Toast.makeText(
                            context,
                            "لا يمكنك عدم الاعجاب بمشاركتك",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        if (binding.icLikeForum.isLiked) {
                            binding.icLikeForum.isLiked = false
                            removeLike(item)
                        }
                        if (Common.name == "null") {
                            getUserInfo()
                        }
                        addDisLike(item)
                    }
                }
            }

            // Undislike reverts to disliked when offline or signed out; otherwise it calls
            // removeDisLike.
            override fun unLiked(likeButton: LikeButton) {
                if (!Common.isInternetAvailable(requireActivity())) {
                    likeButton.isLiked = true
                    Toast.makeText(
                        requireActivity(),
                        requireActivity().resources.getString(R.string.no_internet),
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
                    removeDisLike(item)
                }
            }
        })
        // The post is stored in the shared viewModel first, and then navigation to the comments
        // destination starts.
        binding.icCommentsForum.setOnClickListener {
            viewModel.selectedPost.value = item
            findNavController().navigate(R.id.nav_commentsFireBase)
        }

        //stoon
        binding.imageViewEditPost.setOnClickListener {
            // Each format button reports its tag to editPost.updateFormat and appends a template
            // to the end of the editor text, not at the cursor.
            editPost.updateFormat(item, "stoon")
            binding.edMessageContent.append("\\stoon|الوصف|العنوان")
        }
        binding.imageViewEditPost2.setOnClickListener {
            editPost.updateFormat(item, "link")
            binding.edMessageContent.append("\\شرح|الرابط")
        }
        binding.imageViewEditPost3.setOnClickListener {
            editPost.updateFormat(item, "spoiler")
            binding.edMessageContent.append("[spoiler]السبويلر هنا[/spoiler]")
        }
        binding.imageViewEditPost4.setOnClickListener {
            editPost.updateFormat(item, "comment")
            binding.edMessageContent.append("\\تعليق|ملاحظة التعليق")
        }

        // The editor is shown only when the signed-in uid equals publisher_id. It is prefilled
        // with the post's text and its spoiler and comment flags.
        if (auth.currentUser != null && auth.currentUser!!.uid == item.publisher_id) {
            binding.edMessageContent.setText(item.post_content)
            binding.checkboxSpoilerPost.isChecked = item.spoiler
            binding.checkboxCommentEnabled.isChecked = item.comment_enabled
            binding.linearEditPost.visibility = View.VISIBLE
            // Shows the under-review notice when new_update is set; this method never hides it
            // otherwise.
            if (item.new_update) binding.tvThisPostIsUnderReview.visibility = View.VISIBLE
            // Save does nothing for empty text. Text longer than 3000 characters (3001 fails, 3000
            // passes) only gets a length toast. Otherwise a progress dialog appears and updatePost
            // receives the text and both checkbox states.
            binding.btnSavePost.setOnClickListener {
                if (binding.edMessageContent.text.toString().isEmpty()) it.isEnabled = true
                else if (binding.edMessageContent.text.toString().length > 3000) {
                    it.isEnabled = true
                    Toast.makeText(
                        requireActivity(),
                        "لقد تجاوزت الحد المسموح للطول",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Common.dialog(requireActivity()).show()
                    viewModel.updatePost(
                        binding.edMessageContent.text.toString(),
                        item,
                        binding.checkboxSpoilerPost.isChecked,
                        binding.checkboxCommentEnabled.isChecked,
                    ).observe(requireActivity()) { result ->
                        Common.dialog(requireActivity()).dismiss()
                        // Each known result string shows its own toast; any other value shows
                        // nothing. The observer is tied to the activity's lifecycle, not the
                        // fragment's.
                        when (result) {
                            "updated" -> Toast.makeText(
                                requireActivity(),
                                "تم تحديث المشاركة سيتم الموافقة عليها بعد المراجعة",
                                Toast.LENGTH_LONG
                            ).show()
                            "updated_without_review" -> Toast.makeText(
                                requireActivity(),
                                "تم تحديث المشاركة",
                                Toast.LENGTH_LONG
                            ).show()
                            "no_edits" -> Toast.makeText(
                                requireActivity(),
                                "لايوجد تعديلات",
                                Toast.LENGTH_SHORT
                            ).show()
                            "fail", "fail_delete" -> Toast.makeText(
                                requireActivity(),
                                "فشل",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        } else {
            // Everyone other than the publisher has the editor hidden.
            binding.linearEditPost.visibility = View.GONE
        }

    }

}
