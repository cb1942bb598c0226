/*
 * Handles the interactive parts of one post: revealing content hidden behind a spoiler, opening
 * the publisher's page, the overflow menu and voting on the first poll option. Each handler reads
 * the shared FirebaseAuth instance to decide whether the current user may act. When nobody is
 * signed in, it falls back to the login dialog. Storage and sharing are left to deletePost,
 * showDialogReport, createDynamicLink, addVote, removeVote and reloadData, and the vote handler
 * changes the in-memory Post before calling them.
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
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.ui.fragmentsActivity.ActivityFragment

// Click handlers for the post's spoiler toggle, publisher links, overflow menu,
// delete confirmation and poll options.
class EditPostFragment : Fragment() {
    // region == PRIVATES ==

    private lateinit var auth: FirebaseAuth

    /**
     * Swaps the spoiler cover for the real content by changing visibility on two views already
     * held by binding, so nothing is loaded here.
     */
    private fun showPostContent(view: View) {
        binding.linearPostContentSpoiler.visibility = View.GONE
        binding.linearPostContent.visibility = View.VISIBLE

    }

    /**
     * Starts ActivityFragment with fragment code 22 plus the publisher's uid and display name.
     * openPublisherFromName builds the same Intent, so tapping the post or the name leads to the
     * same screen.
     */
    private fun openPublisherFromPost(post: Post, view: View) {
        val i = Intent(requireActivity(), ActivityFragment::class.java)
        i.putExtra("fragment", 22)
        i.putExtra("uid", post.publisher_id)
        i.putExtra("name", post.name)
        startActivity(i)
    }

    private fun openPublisherFromName(post: Post, view: View) {
        val i = Intent(requireActivity(), ActivityFragment::class.java)
        i.putExtra("fragment", 22)
        i.putExtra("uid", post.publisher_id)
        i.putExtra("name", post.name)
        startActivity(i)
    }

    private fun showPostMenu(post: Post, view: View) {
        val popupMenu = PopupMenu(requireActivity(), view)
        popupMenu.inflate(R.menu.post_menu)
        popupMenu.show()
        // Delete is offered only when a user is signed in and owns the post, while edit is always
        // hidden and copy always shown, whoever opens the menu.
        popupMenu.menu.findItem(R.id.delete_post).isVisible =
            auth.currentUser != null && auth.currentUser!!.uid == post.publisher_id
        popupMenu.menu.findItem(R.id.edit_post).isVisible = false
        popupMenu.menu.findItem(R.id.copy_post).isVisible = true

        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Copies post_content as plain text. Any exception while reaching the clipboard is
                // only logged under copy_post, and the click still counts as handled.
                R.id.copy_post -> {
                    try {
                        val clipboard =
                            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE)
                                    as ClipboardManager
                        val clip = ClipData.newPlainText("text", post.post_content)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(context, "تم نسخ النص", Toast.LENGTH_SHORT).show()
                    } catch (ex: Exception) {
                        Log.d("copy_post", ex.message.toString())
                    }
                    true
                }

                R.id.delete_post -> {
                    // Ownership is checked again when the item is clicked, not only when the menu
                    // is built, and the post is deleted only from the dialog's positive button.
                    if (auth.currentUser != null && auth.currentUser!!.uid == post.publisher_id) {
                        val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
                            .setTitle(R.string.title_confirm_delete)
                            .setMessage(R.string.message_confirm_delete_post)
                            .setPositiveButton(R.string.delete) { _, _ ->
                                deletePost(post)
                            }
                            .setNegativeButton(R.string.close) { dialog, _ ->
                                // Respond to negative button press
                                dialog.dismiss()
                            }.create()
                        dialog.show()
                    } else {
                        showDialogLogin()
                        Toast.makeText(
                            requireActivity(),
                            "يرجى تسجيل الدخول", Toast.LENGTH_SHORT
                        ).show()
                    }
                    true
                }

                R.id.report_post -> {
                    // Reporting needs any signed-in user rather than the owner, and guests get the
                    // login dialog plus a toast instead.
                    if (auth.currentUser != null) {
                        showDialogReport(post.post_id)
                    } else {
                        showDialogLogin()
                        Toast.makeText(
                            requireActivity(),
                            "يرجى تسجيل الدخول", Toast.LENGTH_SHORT
                        ).show()
                    }
                    true
                }

                R.id.share_post -> {
                    // Sharing has no login or ownership check, so guests can share too.
                    createDynamicLink(post)
                    true
                }

                else -> false
            }
        }
    }

    private fun onPollOptionClick(post: Post, view: View) {
        // The guards run in order: with no network, a toast is shown and the handler stops before
        // the login check, and a guest then gets the login dialog without a toast.
        if (!Common.isInternetAvailable(requireActivity())) {
            Toast.makeText(
                requireActivity(),
                requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        } else if (auth.currentUser == null) {
            showDialogLogin()
            return
        }

        // Publishers cannot vote on their own poll; the toast is shown and no counts change.
        if (post.publisher_id == auth.currentUser!!.uid) {
            Toast.makeText(requireActivity(), "لا يمكنك التصويت على مشاركتك", Toast.LENGTH_SHORT)
                .show()
            return
        }

        binding.linearLayoutOptionPoll1.isEnabled = false

        // Tapping option 1 toggles it. A voter already in users_votes1 is removed, and both
        // poll_votes["0"] and votes drop by one. Otherwise the voter is added, both rise by one,
        // and addVote or removeVote mirrors the change.
        if (post.users_votes1.contains(auth.currentUser!!.uid)) {
            post.users_votes1.remove(auth.currentUser!!.uid)
            // Counts are read through toString() and then toInt(), so a stored Long or Int value
            // both parse to the same number.
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() - 1
            post.votes -= 1
            removeVote(1, post)
        } else {
            post.users_votes1.add(auth.currentUser!!.uid)
            post.poll_votes!!["0"] = post.poll_votes!!["0"].toString().toInt() + 1
            post.votes += 1
            addVote(1, post)
        }

        // Options 2 to 5 are then cleared for this user, so a voter holds at most one option. For
        // example, moving from option 3 to option 1 adds one to poll_votes["0"], subtracts one
        // from poll_votes["2"] and leaves votes unchanged.
        if (post.users_votes2.contains(auth.currentUser!!.uid)) {
            post.users_votes2.remove(auth.currentUser!!.uid)
            post.poll_votes!!["1"] = post.poll_votes!!["1"].toString().toInt() - 1
            post.votes -= 1
            removeVote(2, post)
        }

        if (post.users_votes3.contains(auth.currentUser!!.uid)) {
            post.users_votes3.remove(auth.currentUser!!.uid)
            post.poll_votes!!["2"] = post.poll_votes!!["2"].toString().toInt() - 1
            post.votes -= 1
            removeVote(3, post)
        }

        if (post.users_votes4.contains(auth.currentUser!!.uid)) {
            post.users_votes4.remove(auth.currentUser!!.uid)
            post.poll_votes!!["3"] = post.poll_votes!!["3"].toString().toInt() - 1
            post.votes -= 1
            removeVote(4, post)
        }

        if (post.users_votes5.contains(auth.currentUser!!.uid)) {
            post.users_votes5.remove(auth.currentUser!!.uid)
            post.poll_votes!!["4"] = post.poll_votes!!["4"].toString().toInt() - 1
            post.votes -= 1
            removeVote(5, post)
        }

        // Buscar todos os dados novamente
        reloadData(post)
    }


    // endregion

}
