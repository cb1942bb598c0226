/*
 * Private helpers of a RecyclerView adapter over listItems that handle reactions to forum posts
 * and sharing them. Each reaction method first changes the counter TextView on screen. It then
 * sends one Firestore update that changes the post's count and adds or removes the current user's
 * uid in the matching array. On success it copies the change into listItems, and on failure it
 * restores the counter and the LikeButton. A successful like can also call
 * sendAndSaveNotification. createDynamicLink works on its own: it opens a dialog and fills it in
 * once Firebase returns a short link.
 */
package org.syrovik.ui.posts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.like.LikeButton

import java.text.NumberFormat
import java.util.Locale
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.databinding.LayoutDynamicLinkBinding
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification

// The like and dislike toggles update Firestore and the counters on screen, posts can be
// shared as short dynamic links, and a like saves a notification for the publisher.
class ForumAdapter(
    private val context: Context,
    private var listItems: List<Any>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every write below reads auth.currentUser!!.uid, so these methods need a signed-in user.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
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


}
