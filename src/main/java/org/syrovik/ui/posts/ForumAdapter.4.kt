/*
 * Binds forum posts to rows of a RecyclerView and handles the taps and votes inside each post.
 * Link and mention taps are routed by LinkType to an intent or a user lookup. Comment taps open
 * ActivityFragment with the post's ids, and photo taps open it with the photo list passed through
 * shared static fields in Common. loadPhotos sizes and fills up to four image views to fit how
 * many photos a post has, and addVote writes a poll vote to the post's Firestore document. Every
 * handler relies on context being assigned first.
 */
package org.syrovik.ui.posts

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import java.util.Objects
import java.util.regex.Pattern
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.GetUserByUsername
import org.syrovik.Utils.ReceiveDynamicLinks
import org.syrovik.glide.GlideApp
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * Views are reused by RecyclerView, so every binding step resets the view state it changes rather
 * than relying on the layout's defaults.
 */
class ForumAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * lateinit: reading it before it is assigned throws UninitializedPropertyAccessException, and
     * every handler, Toast and Glide call here goes through it.
     */
    private lateinit var context: Context
    /**
     * Log tag used when the first poll option's update fails.
     */
    lateinit var TAG: String
    /**
     * Must be assigned before addVote runs, because addVote reads currentUser from it to decide
     * between the login dialog and a write.
     */
    private lateinit var auth: FirebaseAuth

    // on call click username or url
    private fun onBindViewHolderLambda15(adapter: ForumAdapter, type: LinkType, s: String, s1: String) {
        // Types other than LINK_TYPE and MENTION_TYPE fall through both branches and do nothing.
        if (type == LinkType.LINK_TYPE) {
            // Any exception from parsing the URI or starting the activity is caught and dropped,
            // so a link that cannot be opened leaves the tap with no visible effect.
            try {
                // The check is a plain substring test on the whole text, so the marker may appear
                // anywhere in the URL.
                if (s.contains("invite.example")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(s))
                    // These links go to ReceiveDynamicLinks along with the raw string instead of
                    // being started directly.
                    ReceiveDynamicLinks().receiveDynamicLinks(adapter.context, intent,s)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(s))
                    // Every other link is opened with a generic ACTION_VIEW intent.
                    adapter.context.startActivity(intent)
                }
            } catch (e: Exception) {
            }
        } else if (type == LinkType.MENTION_TYPE) {
            try {
                // Removes every "@", not just a leading one, so "@ani@me" becomes "animme".
                var userName = s.replace("@", "")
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
    private fun onBindViewHolderLambda16(adapter: ForumAdapter, result: Post, v: View) {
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
    private fun onBindViewHolderLambda17(result: Post, adapter: ForumAdapter, v: View) {
        // Index 0 marks the first image as the tapped one. The three handlers below differ only in
        // setting 1, 2 or 3.
        org.syrovik.Utils.Common.currentPostPhotoPosition = 0
        // Multi-photo posts pass their whole list. Otherwise a one-item list is built from the
        // single photo_url.
        if (result.photos_url.size > 0) {
            org.syrovik.Utils.Common.currentPostPhotos =
                result.photos_url
        } else {
            val photos: ArrayList<String> = ArrayList()
            photos.add(result.photo_url)
            org.syrovik.Utils.Common.currentPostPhotos = photos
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
    private fun onBindViewHolderLambda18(result: Post, adapter: ForumAdapter, v: View) {
        org.syrovik.Utils.Common.currentPostPhotoPosition = 1
        if (result.photos_url.size > 0) {
            org.syrovik.Utils.Common.currentPostPhotos =
                result.photos_url
        } else {
            val photos: ArrayList<String> = ArrayList()
            photos.add(result.photo_url)
            org.syrovik.Utils.Common.currentPostPhotos = photos
        }
        val intent = Intent(adapter.context, ActivityFragment::class.java)
        intent.putExtra("fragment", 37)
        adapter.context.startActivity(intent)
    }

    /**
     * Tap handler for the third image, storing index 2 in Common.
     */
    private fun onBindViewHolderLambda19(result: Post, adapter: ForumAdapter, v: View) {
        org.syrovik.Utils.Common.currentPostPhotoPosition = 2
        if (result.photos_url.size > 0) {
            org.syrovik.Utils.Common.currentPostPhotos =
                result.photos_url
        } else {
            val photos: ArrayList<String> = ArrayList()
            photos.add(result.photo_url)
            org.syrovik.Utils.Common.currentPostPhotos = photos
        }
        val intent = Intent(adapter.context, ActivityFragment::class.java)
        intent.putExtra("fragment", 37)
        adapter.context.startActivity(intent)
    }

    /**
     * Tap handler for the fourth image, storing index 3 in Common.
     */
    private fun onBindViewHolderLambda20(result: Post, adapter: ForumAdapter, v: View) {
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
                    // requireNonNull throws a NullPointerException with this message if the view
                    // has no layout params yet.
                    val params = Objects.requireNonNull(
                        holders.imageViewPost.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params.height = biggerHeight.toInt()
                    holders.imageViewPost.layoutParams = params
                }
                // Two photos: both visible images get the taller height. height1 is read back from
                // params, so the second image always matches the first.
                2 -> {
                    holders.imageViewPost3.visibility = View.GONE
                    holders.imageViewPost4.visibility = View.GONE
                    val params = Objects.requireNonNull(
                        holders.imageViewPost.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params.height = biggerHeight.toInt()
                    val height1 = params.height
                    holders.imageViewPost.layoutParams = params
                    val params1 = Objects.requireNonNull(
                        holders.imageViewPost2.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params1.height = height1
                    holders.imageViewPost2.layoutParams = params1
                }
                // Three photos: the first image is tall, while the second and third share the
                // normal height through height1.
                3 -> {
                    holders.imageViewPost4.visibility = View.GONE
                    val params = Objects.requireNonNull(
                        holders.imageViewPost.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params.height = biggerHeight.toInt()
                    holders.imageViewPost.layoutParams = params
                    val params1 = Objects.requireNonNull(
                        holders.imageViewPost2.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params1.height = height.toInt()
                    val height1 = params1.height
                    holders.imageViewPost2.layoutParams = params1
                    val params2 = Objects.requireNonNull(
                        holders.imageViewPost3.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params2.height = height1
                    holders.imageViewPost3.layoutParams = params2
                }
                // Four photos: every image gets the normal height and both rows keep weight 1.
                4 -> {
                    val params = Objects.requireNonNull(
                        holders.imageViewPost.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params.height = height.toInt()
                    holders.imageViewPost.layoutParams = params
                    val params1 = Objects.requireNonNull(
                        holders.imageViewPost2.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params1.height = height.toInt()
                    holders.imageViewPost2.layoutParams = params1
                    val params2 = Objects.requireNonNull(
                        holders.imageViewPost3.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
                    params2.height = height.toInt()
                    holders.imageViewPost3.layoutParams = params2
                    val params3 = Objects.requireNonNull(
                        holders.imageViewPost4.layoutParams,
                        "null cannot be cast to non-null type android.view.ViewGroup.LayoutParams"
                    )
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

    // update count vote
    private fun addVote(option: Int, result: Post) {
        // With no signed-in user nothing is written, and showDialogLogin is called instead.
        if (auth.currentUser == null) {
            showDialogLogin()
        } else {
            // Option is 1-based: option n adds the uid to users_votes{n} and increments
            // poll_votes.{n-1}. For example option 3 writes users_votes3 and poll_votes.2. Values
            // outside 1 to 5 write nothing.
            when(option){
                // One update call applies all three fields to the document together, so the option
                // counter, the voter list and the total votes count succeed or fail as a unit.
                // document_reference!! throws if the post has no reference.
                1 -> result.document_reference!!.update(
                    mapOf(
                        "users_votes1" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.0" to FieldValue.increment(1L),
                        "votes" to FieldValue.increment(1L)
                    )
                ).addOnFailureListener {
                    // Only option 1 handles failure inline by logging under TAG and showing a
                    // toast.
                    Log.d(TAG, it.message.toString())
                    Toast.makeText(
                        context,
                        "حدث خطأ!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Option 2 writes the second option's fields. Its failure is handed to
                // addVoteLambda34 together with this adapter.
                2 -> result.document_reference!!.update(
                    mapOf(
                        "users_votes2" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.1" to FieldValue.increment(1L),
                        "votes" to FieldValue.increment(1L)
                    )
                ).addOnFailureListener { addVoteLambda34(this, it) }
                // Option 3 writes the third option's fields. Its failure is handed to
                // addVoteLambda35.
                3 -> result.document_reference!!.update(
                    mapOf(
                        "users_votes3" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.2" to FieldValue.increment(1L),
                        "votes" to FieldValue.increment(1L)
                    )
                ).addOnFailureListener { addVoteLambda35(this, it) }
                // Option 4 writes the fourth option's fields. Its failure is handed to
                // addVoteLambda36.
                4 -> result.document_reference!!.update(
                    mapOf(
                        "users_votes4" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.3" to FieldValue.increment(1L),
                        "votes" to FieldValue.increment(1L)
                    )
                ).addOnFailureListener { addVoteLambda36(this, it) }
                // Option 5 writes the fifth option's fields. Its failure is handed to
                // addVoteLambda37.
                5 -> result.document_reference!!.update(
                    mapOf(
                        "users_votes5" to FieldValue.arrayUnion(auth.currentUser!!.uid),
                        "poll_votes.4" to FieldValue.increment(1L),
                        "votes" to FieldValue.increment(1L)
                    )
                ).addOnFailureListener { addVoteLambda37(this, it) }
            }
        }
    }

}
