/*
 * Handles taps on a post's poll options so that each signed-in user holds at most one vote. Each
 * handler runs its checks in a fixed order: connectivity, then sign-in, then that the voter is not
 * the post's publisher. Only after all three pass does it edit the Post in memory. The tapped
 * option is toggled, and every other option whose voter list holds the user's id loses it. Each
 * list change is mirrored in poll_votes, in the total votes and by a removeVote or addVote call,
 * and reloadData then redraws from the edited Post.
 */
package org.syrovik.ui.posts

import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import org.syrovik.R
import org.syrovik.Utils.Common

class EditPostFragment : Fragment() {

    /**
     * Read by every handler for the current user. It must be assigned before any tap arrives,
     * because reading an unassigned lateinit property throws.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * The handlers live in the companion, which has no fragment instance, so they take the
     * fragment as a parameter and reach its private members through it.
     */
    companion object {

        // Poll option 2: toggles the user's vote on it and drops any vote on another option.
        private fun setDataLambda17(fragment: EditPostFragment, item: Post, view: View) {
            // Connectivity is checked first, so an offline tap leaves the Post and the counts
            // untouched.
            if (!Common.isInternetAvailable(fragment.requireActivity())) {
                Toast.makeText(fragment.requireActivity(), fragment.requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
                return
            }
            // A signed-out user gets the login dialog, and nothing is changed.
            if (fragment.auth.currentUser == null) {
                fragment.showDialogLogin()
                return
            }
            // A publisher may not vote on their own post; the tap ends with a short toast.
            if (item.publisher_id == fragment.auth.currentUser!!.uid) {
                Toast.makeText(fragment.requireActivity(), "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
                return
            } else {
                // The row is disabled before any counts change, so a disabled row ignores further
                // taps during this update.
                fragment.binding.linearLayoutOptionPoll2.isEnabled = false
                // Options are checked in order 1 to 5. poll_votes uses zero-based string keys "0"
                // to "4", while removeVote and addVote take the one-based option number.
                if (item.users_votes1.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes1.remove(fragment.auth.currentUser!!.uid)
                    // The stored count is read through its text form, so an integer of any boxed
                    // type or a digit string both become an Int before the decrement.
                    item.poll_votes!!["0"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["0"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(1, item)
                }
                // This is the tapped option, so it toggles. Suppose the user had voted option 1
                // and taps option 2: option 1 loses the id and votes drops by one, then option 2
                // gains it and votes rises by one. The net total is unchanged. A second tap on
                // option 2 removes that vote and leaves the user with none.
                if (item.users_votes2.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes2.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["1"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["1"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(2, item)
                } else {
                    item.users_votes2.add(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["1"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["1"])) + 1
                    item.votes = item.votes + 1
                    fragment.addVote(2, item)
                }
                if (item.users_votes3.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes3.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["2"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["2"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(3, item)
                }
                if (item.users_votes4.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes4.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["3"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["3"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(4, item)
                }
                if (item.users_votes5.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes5.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["4"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["4"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(5, item)
                }
                // This runs after every list and count edit, so the redraw shows the final local
                // state.
                fragment.reloadData(item)
                return
            }
        }

        // Poll option 3: toggles the user's vote on it and drops any vote on another option.
        private fun setDataLambda18(fragment: EditPostFragment, item: Post, view: View) {
            if (!Common.isInternetAvailable(fragment.requireActivity())) {
                Toast.makeText(fragment.requireActivity(), fragment.requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
                return
            }
            if (fragment.auth.currentUser == null) {
                fragment.showDialogLogin()
                return
            }
            if (item.publisher_id == fragment.auth.currentUser!!.uid) {
                Toast.makeText(fragment.requireActivity(), "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT).show()
                return
            } else {
                // Same flow as the option 2 handler, but the toggle sits on option 3, key "2".
                fragment.binding.linearLayoutOptionPoll3.isEnabled = false
                if (item.users_votes1.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes1.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["0"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["0"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(1, item)
                }
                if (item.users_votes2.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes2.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["1"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["1"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(2, item)
                }
                // Tapped option: a vote already present is withdrawn, and otherwise it is added
                // with poll_votes["2"] and votes each raised by one.
                if (item.users_votes3.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes3.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["2"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["2"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(3, item)
                } else {
                    item.users_votes3.add(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["2"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["2"])) + 1
                    item.votes = item.votes + 1
                    fragment.addVote(3, item)
                }
                if (item.users_votes4.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes4.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["3"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["3"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(4, item)
                }
                if (item.users_votes5.contains(fragment.auth.currentUser!!.uid)) {
                    item.users_votes5.remove(fragment.auth.currentUser!!.uid)
                    item.poll_votes!!["4"] = Integer.parseInt(java.lang.String.valueOf(item.poll_votes!!["4"])) - 1
                    item.votes = item.votes - 1
                    fragment.removeVote(5, item)
                }
                // The redraw comes last, after any vote on options 1, 2, 4 or 5 has been cleared.
                fragment.reloadData(item)
                return
            }
        }
    }
}
