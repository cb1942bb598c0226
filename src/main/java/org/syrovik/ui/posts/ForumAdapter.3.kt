/*
 * Handles taps on the last three poll options of a forum post so that each user holds at most one
 * vote per poll. Each handler runs the same sequence. It first bails out when there is no
 * connection, no signed-in user, or the post is the user's own. It then walks options one to five,
 * withdrawing the user's vote from every other option and toggling it on the tapped one. Every
 * change is mirrored across the post's per-option user lists, the poll_votes count map, the votes
 * total and a removeVote or addVote call, and then the row is redrawn.
 */
package org.syrovik.ui.posts

import android.content.Context
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import org.syrovik.R
import org.syrovik.Utils.Common

// Click handlers for the poll option buttons 3, 4 and 5, which toggle the user's votes on a post.
class ForumAdapter(
    private val context: Context,
    private var listItems: MutableList<Any>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by all handlers; currentUser is read fresh on every click, so signing in or out
     * between taps is picked up.
     */
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()

    // Toggles the vote on option 3 and withdraws any vote on the other options
    private fun onPollOption3Clicked(result: Post, holder: ItemViewHolderForum) {
        // Checked first so that no local counts change when the matching remote update could not
        // be sent.
        if (!Common.isInternetAvailable(context)) {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        // Must come before every currentUser!! below; past this return the user is known to be
        // non-null.
        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }
        // Authors are refused before any state is touched, so the counts on their own poll never
        // move from their taps.
        if (result.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(context, "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
            return
        }
        // Disables the tapped option before the counts change, so a repeated tap on it is not
        // acted on while it stays disabled.
        holder.linearLayoutOptionPoll3.isEnabled = false
        // The post is looked up by the holder's current position instead of using result, so the
        // edits land on the list entry this adapter binds from. The result parameter still feeds
        // the author check and the remote calls.
        val post = listItems[holder.bindingAdapterPosition] as Post
        if (post.users_votes1.contains(auth.currentUser!!.uid)) {
            post.users_votes1.remove(auth.currentUser!!.uid)
            // The poll_votes keys start at "0" while the option numbers and users_votes lists
            // start at one, so option 1 maps to "0". The stored value is read through
            // toString().toInt(), which accepts whichever numeric type the map holds.
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(1, result)
        }
        if (post.users_votes2.contains(auth.currentUser!!.uid)) {
            post.users_votes2.remove(auth.currentUser!!.uid)
            post.poll_votes!!["1"] = post.poll_votes!!["1"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(2, result)
        }
        // Only the tapped option uses if/else. Example: poll_votes {"0":4,"2":1}, votes 5, user
        // listed under option 1. Tapping option 3 drops "0" to 3 and votes to 4, then adds the
        // user, raising "2" to 2 and votes back to 5. Tapping option 3 again removes that vote,
        // leaving votes at 4.
        if (post.users_votes3.contains(auth.currentUser!!.uid)) {
            post.users_votes3.remove(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(3, result)
        } else {
            post.users_votes3.add(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() + 1
            post.votes = post.votes + 1L
            addVote(3, result)
        }
        if (post.users_votes4.contains(auth.currentUser!!.uid)) {
            post.users_votes4.remove(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(4, result)
        }
        if (post.users_votes5.contains(auth.currentUser!!.uid)) {
            post.users_votes5.remove(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(5, result)
        }
        // Rebinds only this row so the new counts and the user's selection show.
        notifyItemChanged(holder.bindingAdapterPosition)
    }

    // Toggles the vote on option 4 and withdraws any vote on the other options
    private fun onPollOption4Clicked(result: Post, holder: ItemViewHolderForum) {
        if (!Common.isInternetAvailable(context)) {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }
        if (result.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(context, "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
            return
        }
        // Same guards and sequence as option 3, but the toggle sits on users_votes4 and key "3".
        holder.linearLayoutOptionPoll4.isEnabled = false
        val post = listItems[holder.bindingAdapterPosition] as Post
        if (post.users_votes1.contains(auth.currentUser!!.uid)) {
            post.users_votes1.remove(auth.currentUser!!.uid)
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(1, result)
        }
        if (post.users_votes2.contains(auth.currentUser!!.uid)) {
            post.users_votes2.remove(auth.currentUser!!.uid)
            post.poll_votes!!["1"] = post.poll_votes!!["1"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(2, result)
        }
        if (post.users_votes3.contains(auth.currentUser!!.uid)) {
            post.users_votes3.remove(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(3, result)
        }
        // An existing vote on option 4 is withdrawn; otherwise the user is added and counted under
        // key "3".
        if (post.users_votes4.contains(auth.currentUser!!.uid)) {
            post.users_votes4.remove(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(4, result)
        } else {
            post.users_votes4.add(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() + 1
            post.votes = post.votes + 1L
            addVote(4, result)
        }
        if (post.users_votes5.contains(auth.currentUser!!.uid)) {
            post.users_votes5.remove(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(5, result)
        }
        // The position is read again after the edits, so the row redrawn is the list entry that
        // was changed.
        notifyItemChanged(holder.bindingAdapterPosition)
    }

    // Toggles the vote on option 5 and withdraws any vote on the other options
    private fun onPollOption5Clicked(result: Post, holder: ItemViewHolderForum) {
        if (!Common.isInternetAvailable(context)) {
            Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        if (auth.currentUser == null) {
            showDialogLogin()
            return
        }
        if (result.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(context, "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
            return
        }
        // In this variant the toggle comes last, so all four other options are cleared before it
        // runs.
        holder.linearLayoutOptionPoll5.isEnabled = false
        val post = listItems[holder.bindingAdapterPosition] as Post
        if (post.users_votes1.contains(auth.currentUser!!.uid)) {
            post.users_votes1.remove(auth.currentUser!!.uid)
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(1, result)
        }
        if (post.users_votes2.contains(auth.currentUser!!.uid)) {
            post.users_votes2.remove(auth.currentUser!!.uid)
            post.poll_votes!!["1"] = post.poll_votes!!["1"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(2, result)
        }
        if (post.users_votes3.contains(auth.currentUser!!.uid)) {
            post.users_votes3.remove(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(3, result)
        }
        if (post.users_votes4.contains(auth.currentUser!!.uid)) {
            post.users_votes4.remove(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(4, result)
        }
        // Toggles option 5 on key "4", the last key of the zero-based poll_votes map.
        if (post.users_votes5.contains(auth.currentUser!!.uid)) {
            post.users_votes5.remove(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() - 1
            post.votes = post.votes - 1L
            removeVote(5, result)
        } else {
            post.users_votes5.add(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() + 1
            post.votes = post.votes + 1L
            addVote(5, result)
        }
        notifyItemChanged(holder.bindingAdapterPosition)
    }

}
