/*
 * Backs a RecyclerView list of forum posts and handles the actions on each row. Row taps open a
 * publisher profile or a post editor by starting ActivityFragment with a numeric "fragment" extra
 * plus ids, and the popup menu routes copy, edit, report and share. The two vote handlers follow
 * one pattern: they check connectivity, sign-in and authorship, then change the Post held in
 * listItems in place, mirror each change with addVote or removeVote, and finally call
 * notifyItemChanged so the row redraws from the new counts. The FirebaseAuth current user is read
 * on every call rather than kept, so sign-in state is checked fresh each time.
 */
package org.syrovik.ui.posts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.fragmentsActivity.ActivityFragment

/**
 * Items are held as List<Any>, so every vote handler casts the element at the holder's position to
 * Post before touching it.
 */
class ForumAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder?> {
    /**
     * Used as the Intent source for every startActivity call and for toasts, popup menus and the
     * clipboard service.
     */
    private val context: Context
    /**
     * Read by position in the vote handlers; its Post elements are changed in place, so whatever
     * rebinds the rows sees the new counts.
     */
    private var listItems: List<Any>
    /**
     * Queried on every action; a null currentUser means signed out and blocks voting, editing and
     * reporting.
     */
    private val auth: FirebaseAuth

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
    private fun votePoll1(view: View, post: Post, holder: ItemViewHolderForum) {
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
    private fun votePoll2(view: View, post: Post, holder: ItemViewHolderForum) {
        // Same guards in the same order as votePoll1; only the toggled option differs.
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
        // Disables option 2's layout, as votePoll1 does for option 1.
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


        // Options 3 to 5 are withdrawn exactly as in votePoll1.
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
}
