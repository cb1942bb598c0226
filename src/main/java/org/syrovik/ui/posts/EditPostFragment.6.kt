/*
 * Handles the actions a user can take on one Post in the edit screen: opening links and @mentions
 * in the post text, opening comments, opening the photo viewer and submitting an edit. The photo
 * handlers pass their data through the shared fields Common.currentPostPhotos and
 * Common.currentPostPhotoPosition. Those fields must be set before startActivity opens
 * ActivityFragment. The comment handler passes its data as intent extras instead. Each handler
 * receives the fragment as f and reads auth and binding through it, so auth must be initialized
 * before onEditClicked runs.
 */
package org.syrovik.ui.posts

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.google.firebase.auth.FirebaseAuth
import java.util.regex.Pattern
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.GetUserByUsername
import org.syrovik.Utils.ReceiveDynamicLinks
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class EditPostFragment : Fragment() {

    /**
     * Used only by onEditClicked, which compares the signed-in user's uid with the post's
     * publisher_id. As a lateinit field, reading it before assignment throws.
     */
    private lateinit var auth: FirebaseAuth

    private fun onLinkClicked(f: EditPostFragment, type: LinkType, content: String, selfContent: String) {
        if (type == LinkType.LINK_TYPE) {
            try {
                // This is a substring match, so the marker can appear anywhere in the URL.
                // Matching links are handed to ReceiveDynamicLinks instead of being opened
                // directly.
                if (content.contains("dynamiclinks.example")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
                    val links = ReceiveDynamicLinks()
                    links.receiveDynamicLinks(f.requireActivity(), intent, content)
                } else {
                    // Any other link goes to whichever app handles ACTION_VIEW. If no app can
                    // handle it, the exception is swallowed by the catch below.
                    f.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content)))
                }
            } catch (e: Exception) {
                // links that cannot be opened are ignored
            }
        } else if (type == LinkType.MENTION_TYPE) {
            try {
                // This removes every "@" in the text, not only the leading one. For example,
                // "@user_1" becomes "user_1".
                val username = content.replace("@", "")
                val pattern = Pattern.compile("[a-zA-Z0-9_]+")
                val matcher = pattern.matcher(username)
                // matches() requires the whole string to fit the pattern. "user_1" passes, while
                // "ali.k" and an empty result from a lone "@" fail, and no lookup happens for
                // them.
                if (matcher.matches()) {
                    GetUserByUsername.getUsername(username, f.requireActivity())
                }
            } catch (e: Exception) {
                // mentions that cannot be resolved are ignored
            }
        }
    }

    private fun openComments(item: Post, f: EditPostFragment, it: View) {
        // The global switch is checked before the post's own comment_enabled flag. If either is
        // off, a toast is shown and nothing opens.
        if (!Common.COMMENTS_ENABLED) {
            Toast.makeText(f.context, "التعليقات مغلقة مؤقتاً", Toast.LENGTH_SHORT)
                .show()
            return
        }

        if (!item.comment_enabled) {
            Toast.makeText(f.context, "ميزة التعليقات غير مفعّلة", Toast.LENGTH_SHORT)
                .show()
            return
        }

        // The comment thread id is built from the post id. For example, post_id "abc" gives
        // "post-abc".
        val idComments = "post-${item.post_id}"
        val intent = Intent(f.context, ActivityFragment::class.java).apply {
            putExtra("fragment", 17)
            putExtra("idComments", idComments)
            putExtra("idAnime", item.post_id)
            putExtra("type", "post")
            putExtra("info", "هذا التعليق على مشاركة")
            putExtra(Common.KEY_POST_PUBLISHER_ID, item.publisher_id)
            putExtra(Common.KEY_POST_PUBLISHER_TOKEN, item.user_token)
        }
        f.startActivity(intent)
    }

    private fun openPhoto0(item: Post, f: EditPostFragment, it: View) {
        // The openPhotoN methods differ only in this index. Each sets the starting photo before
        // the shared list is filled and the viewer is started.
        Common.currentPostPhotoPosition = 0

        // If photos_url is empty, the viewer gets a one-element list holding photo_url instead.
        if (item.photos_url.size > 0) {
            Common.currentPostPhotos = item.photos_url
        } else {
            Common.currentPostPhotos = arrayListOf(item.photo_url)
        }
        val intent = Intent(f.context, ActivityFragment::class.java)
        intent.putExtra(
            "fragment",
            37
        )
        f.startActivity(intent)
    }

    private fun openPhoto1(item: Post, f: EditPostFragment, it: View) {
        Common.currentPostPhotoPosition = 1

        if (item.photos_url.size > 0) {
            Common.currentPostPhotos = item.photos_url
        } else {
            Common.currentPostPhotos = arrayListOf(item.photo_url)
        }
        val intent = Intent(f.context, ActivityFragment::class.java)
        intent.putExtra(
            "fragment",
            37
        )
        f.startActivity(intent)
    }

    private fun openPhoto2(item: Post, f: EditPostFragment, it: View) {
        Common.currentPostPhotoPosition = 2

        if (item.photos_url.size > 0) {
            Common.currentPostPhotos = item.photos_url
        } else {
            Common.currentPostPhotos = arrayListOf(item.photo_url)
        }
        val intent = Intent(f.context, ActivityFragment::class.java)
        intent.putExtra(
            "fragment",
            37
        )
        f.startActivity(intent)
    }

    private fun openPhoto3(item: Post, f: EditPostFragment, it: View) {
        Common.currentPostPhotoPosition = 3

        if (item.photos_url.size > 0) {
            Common.currentPostPhotos = item.photos_url
        } else {
            Common.currentPostPhotos = arrayListOf(item.photo_url)
        }
        val intent = Intent(f.context, ActivityFragment::class.java)
        intent.putExtra(
            "fragment",
            37
        )
        f.startActivity(intent)
    }

    private fun onEditClicked(f: EditPostFragment, post: Post, it: View) {
        // The connectivity check runs first, so no comparison or dialog happens while offline.
        if (!Common.isInternetAvailable(f.requireActivity())) {
            Toast.makeText(
                f.requireActivity(),
                f.requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Only the publisher continues. For anyone else, or when no user is signed in, the method
        // ends without a message.
        if (f.auth.currentUser != null && f.auth.currentUser!!.uid == post.publisher_id) {
            // If the text and both checkboxes all equal the stored Post, a toast reports that
            // nothing changed and the method stops.
            if (post.post_content == f.binding.edMessageContent.text.toString() && post.spoiler == f.binding.checkboxSpoilerPost.isChecked && post.comment_enabled == f.binding.checkboxCommentEnabled.isChecked) {
                Toast.makeText(
                    f.context,
                    "لم تقم بتعديل المشاركة!",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Whitespace-only text such as "   " fails this test, so it is rejected with the
            // empty-content toast.
            if (f.binding.edMessageContent.text.toString().isNotEmpty() && !f.binding.edMessageContent.text.toString().isBlank()) {
                val dialogBuilder = AlertDialog.Builder(f.requireActivity(), R.style.MyDialogTheme)
                    .setTitle(R.string.title_confirm_edit_post)
                    .setMessage(R.string.message_confirm_edit_post)
                    .setPositiveButton(R.string.edit) { dialog, _ ->
                        if (post.post_content == f.binding.edMessageContent.text.toString() && post.spoiler == f.binding.checkboxSpoilerPost.isChecked && post.comment_enabled != f.binding.checkboxCommentEnabled.isChecked) {
                            f.showLoading()
                            f.updateCommentsEnabled(f.binding.checkboxCommentEnabled.isChecked, true)
                        } else {
                            f.showLoading()
                            f.updatePost(post)
                        }
                    }
                    .setNegativeButton(R.string.close) { dialog, _ ->
                        dialog.dismiss()
                    }
                val alertDialog = dialogBuilder.create()
                alertDialog.show()
            } else {
                Toast.makeText(
                    f.context,
                    "محتوى المشاركة فارغ!",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }
    }
}
