/*
 * Handles taps on the fourth and fifth options of a single-choice poll attached to a Post. Each
 * handler first checks the connection and the sign-in state through the fragment's auth field, and
 * refuses a vote from the post's own publisher. It then disables the tapped option view and
 * removes the current user's uid from every other option's voter list, lowering that option's
 * count in poll_votes and the post total. The tapped option is toggled on or off. Per-option
 * changes go through removeVote and addVote, and reloadData runs last with the updated Post.
 */
package org.syrovik.ui.posts

import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import org.syrovik.R
import org.syrovik.Utils.Common

// Click handlers that toggle poll votes for options 4 and 5, check the internet
// connection and login state, then refresh the post.
class EditPostFragment : Fragment() {

    /**
     * Must be assigned before either handler runs, since reading an unset lateinit property
     * throws. Its currentUser decides both the login check and the ownership check.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Handler for option 4. users_votesN and the vote calls number options from 1, while
     * poll_votes keys count from 0, so option 4 maps to key "3". Example: a user on option 2 taps
     * option 4; key "1" goes from 3 to 2 and votes from 10 to 9, then key "3" goes from 0 to 1 and
     * votes returns to 10, so switching keeps the total unchanged.
     */
    private fun setDataLambda19(fragment: EditPostFragment, item1: Post, view: View) {
        // Offline taps stop here with a long toast, before any state is touched.
        if (!Common.isInternetAvailable(fragment.requireActivity())) {
            Toast.makeText(
                fragment.requireActivity(),
                fragment.requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (fragment.auth.currentUser == null) {
            // With no signed-in user, only the login dialog is shown and the Post is left
            // unmodified.
            fragment.showDialogLogin()
        } else {
            // The publisher may not vote on their own post, so a short toast is shown and the
            // method returns before any count changes.
            if (item1.publisher_id == fragment.auth.currentUser!!
                    .uid
            ) {
                Toast.makeText(
                    fragment.requireActivity(),
                    "لا يمكنك التصويت على مشاركتك",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Disabled before the counts change, so further taps on this option view are ignored.
            fragment.binding.linearLayoutOptionPoll4.isEnabled = false
            if (item1.users_votes1.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes1.remove(fragment.auth.currentUser!!.uid)
                // Each count is parsed via toString().toInt(), so the stored value may be any
                // numeric type, but the key must already hold an integer.
                item1.poll_votes!!["0"] = (item1.poll_votes!!["0"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(1, item1)
            }
            if (item1.users_votes2.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes2.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["1"] = (item1.poll_votes!!["1"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(2, item1)
            }
            if (item1.users_votes3.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes3.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["2"] = (item1.poll_votes!!["2"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(3, item1)
            }
            // This is the only branch that can add a vote. A second tap on option 4 removes the
            // existing vote and lowers votes by one, leaving the user with no vote at all.
            if (item1.users_votes4.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes4.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["3"] = (item1.poll_votes!!["3"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(4, item1)
            } else {
                item1.users_votes4.add(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["3"] = (item1.poll_votes!!["3"].toString()
                    .toInt() + 1)
                item1.votes++
                fragment.addVote(4, item1)
            }
            // Option 5 is cleared after option 4 is set, so the user ends up with at most one
            // option, option 4.
            if (item1.users_votes5.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes5.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["4"] = (item1.poll_votes!!["4"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(5, item1)
            }
            // Runs on every path past the ownership check, with the Post already mutated in place.
            fragment.reloadData(item1)
        }
    }

    /**
     * Same flow as the option 4 handler, but option 5 is the toggle. Options 1 through 4 are only
     * cleared here, and key "4" is the one count that can rise.
     */
    private fun setDataLambda20(fragment: EditPostFragment, item1: Post, view: View) {
        if (!Common.isInternetAvailable(fragment.requireActivity())) {
            Toast.makeText(
                fragment.requireActivity(),
                fragment.requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (fragment.auth.currentUser == null) {
            fragment.showDialogLogin()
        } else {
            if (item1.publisher_id == fragment.auth.currentUser!!
                    .uid
            ) {
                Toast.makeText(
                    fragment.requireActivity(),
                    "لا يمكنك التصويت على مشاركتك",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Here the option 5 view is disabled instead of the option 4 view.
            fragment.binding.linearLayoutOptionPoll5.isEnabled = false
            if (item1.users_votes1.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes1.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["0"] = (item1.poll_votes!!["0"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(1, item1)
            }
            if (item1.users_votes2.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes2.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["1"] = (item1.poll_votes!!["1"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(2, item1)
            }
            if (item1.users_votes3.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes3.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["2"] = (item1.poll_votes!!["2"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(3, item1)
            }
            if (item1.users_votes4.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes4.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["3"] = (item1.poll_votes!!["3"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(4, item1)
            }
            // Toggle for option 5: a user already voted here is removed, lowering key "4" and
            // votes by one. Otherwise the uid is added, and key "4" and votes each rise by one.
            if (item1.users_votes5.contains(fragment.auth.currentUser!!.uid)) {
                item1.users_votes5.remove(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["4"] = (item1.poll_votes!!["4"].toString()
                    .toInt() - 1)
                item1.votes--
                fragment.removeVote(5, item1)
            } else {
                item1.users_votes5.add(fragment.auth.currentUser!!.uid)
                item1.poll_votes!!["4"] = (item1.poll_votes!!["4"].toString()
                    .toInt() + 1)
                item1.votes++
                fragment.addVote(5, item1)
            }
            // Called with the Post after every clear and toggle has been applied.
            fragment.reloadData(item1)
        }
    }

}
