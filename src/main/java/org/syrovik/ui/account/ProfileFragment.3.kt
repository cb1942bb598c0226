/*
 * Handles the profile screen's taps and scrolling and keeps the follow button in step with
 * Firestore. A follow tap first asks checkFollow to read this user's document under
 * following/{currentUid}/myFollowing/{uid}, which sets isCheckedFollow and isFollowed. Later taps
 * either write that document in addFollow or delete it in removeFollow after a confirmation
 * dialog. Each write swaps the button for a spinner through showAndHideProgress, and
 * changeButtonFollow redraws the button once the result is known.
 */
package org.syrovik.ui.account

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.ctetin.expandabletextviewlibrary.app.LinkType
import com.google.android.material.button.MaterialButton
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.regex.Pattern
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.Utils.GetUserByUsername
import org.syrovik.Utils.ReceiveDynamicLinks
import org.syrovik.ui.fragmentsActivity.ActivityFragment

// This file is an excerpt of the ProfileFragment class. It holds the click and scroll
// handlers, the follow and unfollow logic, and the follow button's state and display.
// The other parts of the class are not shown here. Members used from those parts:
//   fun getAuth(): FirebaseAuth
//   private fun getUserInfo()
//   private fun getUserInfoByUsername()
//   private fun pushNotification(title: String)
//   private fun removeBannedFromThisAccount(uid: String)
//   private fun showDialogLogin()
class ProfileFragment : Fragment(
) {

    private val db = FirebaseFirestore.getInstance()
    private lateinit var progressFollowButton: ProgressBar
    /**
     * Starts empty; the click handlers treat only the literal string "null" as "no profile user",
     * so an empty uid passes those checks.
     */
    private var uid: String = ""
    private var username: String? = null
    private var name: String? = null
    private lateinit var nestedScrollViewProfileUser: NestedScrollView
    /**
     * Becomes true only in a successful checkFollow read and is never reset here, so until then
     * every follow tap just triggers another read.
     */
    private var isCheckedFollow = false
    private var isFollowed = false
    private var disabledAccount = false
    private var isBanned = false
    /**
     * Copied into the follow document and passed to the picture screen as is, so it may be null.
     */
    private var profilePicture: String? = null
    private var profilePicturePath: String? = null
    private lateinit var btnFollow: MaterialButton
    private lateinit var toolbarAccountFragment: Toolbar

    // Opens links from the bio: app dynamic links are handled in-app, others in the browser;
    // @mentions open the mentioned user's profile.
    private fun onLinkClick(type: LinkType, content: String, selfContent: String?) {
        if (type == LinkType.LINK_TYPE) {
            try {
                // The match is a plain substring test on the whole URL, not a host comparison.
                if (content.contains("app-links.example")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content))
                    ReceiveDynamicLinks().receiveDynamicLinks(requireActivity(), intent, content)
                } else {
                    // Any failure here, such as no app able to open the URL, is swallowed by the
                    // catch below and the tap does nothing.
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content)))
                }
            } catch (e: Exception) {
            }
        }
        if (type == LinkType.MENTION_TYPE) {
            try {
                // Removes every "@", not only the leading one, before the whole remaining string
                // is tested.
                val mentionedUsername = content.replace("@", "")
                val pattern = Pattern.compile("[a-zA-Z0-9_]+")
                val matcher = pattern.matcher(mentionedUsername)
                // matches() needs the entire name to fit: "@anime_fan" gives "anime_fan" and opens
                // that profile, while "@user.name" fails on the dot and the tap is ignored.
                if (matcher.matches()) {
                    GetUserByUsername.getUsername(mentionedUsername, requireActivity())
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun onRetryClick(view: View) {
        // With no uid but a known username the profile is loaded by name; every other case,
        // including both being "null", reloads by uid.
        if (uid == "null" && username != "null") {
            getUserInfoByUsername()
        } else {
            getUserInfo()
        }
    }

    private fun onFollowClick(view: View) {
        if (!Common.isInternetAvailable(requireActivity())) {
            Toast.makeText(requireActivity(), resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        // A signed-out user, or a profile without a uid, falls through to the login dialog at the
        // end.
        if (auth.currentUser != null && uid != "null") {
            if (auth.currentUser!!.uid == uid) {
                Toast.makeText(requireActivity(), "لا يمكنك متابعة حسابك.", Toast.LENGTH_SHORT).show()
                return
            }
            // The follow state must be known before following or unfollowing.
            if (!isCheckedFollow) {
                // The tap only starts the read and returns, so the user must tap again once the
                // button has been redrawn.
                checkFollow()
                return
            }
            if (isFollowed) {
                confirmAlertRemoveFollow()
            } else {
                // Unfollowing is still allowed for a disabled account; only a new follow is
                // refused.
                if (disabledAccount) {
                    Toast.makeText(requireActivity(), "لا يمكنك متابعة هذا الحساب.", Toast.LENGTH_SHORT).show()
                    return
                }
                addFollow()
            }
            return
        }
        showDialogLogin()
    }

    private fun onRemoveBanClick(view: View) {
        if (auth.currentUser != null && uid != "null") {
            removeBannedFromThisAccount(uid)
            return
        }
        showDialogLogin()
    }

    private fun onUserListClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        // The same extras are sent by onUserListMoreClick, so both taps open the same screen.
        intent.putExtra("fragment", 34)
        intent.putExtra("uid", uid)
        intent.putExtra("name", name)
        startActivity(intent)
    }

    private fun onFollowingClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        // Shares the fragment value with onFollowersClick; the two differ only in the "type"
        // extra.
        intent.putExtra("fragment", 35)
        intent.putExtra("uid", uid)
        intent.putExtra("type", "following")
        startActivity(intent)
    }

    private fun onFollowersClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        intent.putExtra("fragment", 35)
        intent.putExtra("uid", uid)
        intent.putExtra("type", "followers")
        startActivity(intent)
    }

    private fun onUserListMoreClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        intent.putExtra("fragment", 34)
        intent.putExtra("uid", uid)
        intent.putExtra("name", name)
        startActivity(intent)
    }

    private fun onProfilePictureClick(view: View) {
        val intent = Intent(requireActivity(), ActivityFragment::class.java)
        intent.putExtra("fragment", 36)
        intent.putExtra("profilePicture", profilePicture)
        startActivity(intent)
    }

    override fun onStart() {
        super.onStart()

        // The toolbar fades from transparent to black over the first 256 pixels of scrolling.
        nestedScrollViewProfileUser.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            val scroll = if (scrollY < 256) scrollY.shl(24) or 0x000000 else -0x1000000
            toolbarAccountFragment.setBackgroundColor(scroll)
        })
    }


    private fun addFollow() {
        // Returns without a message or a spinner, so the button simply does nothing for a banned
        // state.
        if (this.isBanned) return

        showAndHideProgress(true)
        // A copy of the current user's cached profile from Common is stored inside the follow
        // document next to the followed user's details.
        val myInfo = mapOf(
            "name" to Common.name,
            "username" to Common.username,
            "profile_picture" to Common.pictureUrl,
            "image_path" to Common.image_path
        )
        // set() replaces the whole document, so following twice overwrites it rather than adding a
        // duplicate.
        db.collection("following").document(auth.currentUser!!.uid).collection("myFollowing")
            .document(uid)
            .set(mapOf("uid" to uid,"followed_at" to FieldValue.serverTimestamp(),
                "name" to name,"username" to username,
                "profile_picture" to profilePicture, "image_path" to profilePicturePath,"my_info" to myInfo))
            .addOnCompleteListener {
                // The spinner is hidden on both success and failure, before the result is checked.
                showAndHideProgress(false)
                if (it.isSuccessful) {
                    this.isFollowed = true
                    changeButtonFollow()
                    Toast.makeText(
                        requireActivity().applicationContext, "تم متابعة " + this.name,
                        Toast.LENGTH_SHORT
                    ).show()
                    // Common.lastFollow remembers the last followed uid, so unfollowing and
                    // following the same user again does not send a second notification.
                    if (Common.lastFollow != uid) {
                         pushNotification("تم متابعتك بواسطة " + Common.name
                        )
                        Common.lastFollow = uid
                    }
                } else {
                    Toast.makeText(
                        requireActivity().applicationContext, "حدث خطأ! يرجى المحاولة مرة أخرى",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }
    /**
     * There is no isBanned check here; only the confirmation dialog stands before the delete.
     */
    private fun removeFollow() {
        showAndHideProgress(true)
        db.collection("following").document(auth.currentUser!!.uid).collection("myFollowing")
            .document(uid)
            .delete()
            .addOnCompleteListener {
                showAndHideProgress(false)
                if (it.isSuccessful) {
                    this.isFollowed = false
                    changeButtonFollow()
                    Toast.makeText(
                        requireActivity().applicationContext, "تم إلغاء متابعة " + this.name,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    // The current device token is removed from the profile owner's notification
                    // list only after the delete succeeds. Nothing waits for or checks this
                    // update, and the toast and button already show the unfollow.
                    db.collection(Common.USERS_COLLECTION).document(uid)
                        .collection("subscribeNotifications")
                        .document("subscribeNotifications")
                        .update("tokens", FieldValue.arrayRemove(Common.token))

                } else {
                    Toast.makeText(
                        requireActivity().applicationContext, "حدث خطأ! يرجى المحاولة مرة أخرى",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }

    }
    /**
     * Only the positive button reaches removeFollow; the negative one just closes the dialog.
     */
    private fun confirmAlertRemoveFollow() {
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
            .setTitle("تأكيد إلغاء المتابعة")
            .setMessage("هل انت متأكد من إلغاء متابعة " + this.name + " ؟")
            .setPositiveButton("إلغاء المتابعة") { _, _ ->
                removeFollow()
            }.
            setNegativeButton(
                "إلغاء"
            ) { dialog, _ ->
                dialog.dismiss()
            }.create()
        alertDialog.show()
    }

    private fun checkFollow() {
        // Repeats the network check from onFollowClick because this read can also be reached on
        // its own.
        if(!Common.isInternetAvailable(requireActivity()) ){
            Toast.makeText(requireActivity(), resources.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            return
        }
        if(auth.currentUser == null || uid == "null"){
            // The button is drawn as "follow" even though nothing is read and isCheckedFollow
            // stays false.
            btnFollow.backgroundTintList = ColorStateList.valueOf(Color.WHITE);
            btnFollow.strokeWidth = 0
            btnFollow.setTextColor(ColorStateList.valueOf(Color.BLACK));
            btnFollow.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_person_add)
            btnFollow.text = "متابعة"
        }else{
            db.collection("following").document(auth.currentUser!!.uid).collection("myFollowing")
                .document(uid)
                .get().addOnSuccessListener {
                    this.isCheckedFollow = true
                    if (it.exists()) {
                        this.isFollowed = true
                        changeButtonFollow()
                    } else {
                        this.isFollowed = false
                        // An unfollowed disabled account keeps its button as it is, so it is never
                        // drawn as followable.
                        if (!this.disabledAccount) {
                            changeButtonFollow()
                        }
                    }
                }
        }
    }


    private fun changeButtonFollow() {
        // Exceptions are swallowed, so a callback that arrives after the fragment has left its
        // activity, where requireActivity() throws, skips the redraw.
        try {
            if (isFollowed == true) {
                btnFollow.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT);
                btnFollow.setStrokeColor(ColorStateList.valueOf(Color.WHITE));
                // A 4-pixel white outline on a transparent fill marks the followed state; the
                // follow state removes the stroke and uses a white fill instead.
                btnFollow.setStrokeWidth(4)
                btnFollow.setTextColor(ColorStateList.valueOf(Color.WHITE));
                btnFollow.icon = null
                btnFollow.text = "إلغاء المتابعة"
            } else {
                btnFollow.backgroundTintList = ColorStateList.valueOf(Color.WHITE);
                btnFollow.strokeWidth = 0
                btnFollow.setTextColor(ColorStateList.valueOf(Color.BLACK));
                btnFollow.icon = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_person_add)
                btnFollow.text = "متابعة"
            }
        } catch (e: Exception) {
        }
    }


    private fun showAndHideProgress(isVisibleProgress: Boolean) {
        if (isVisibleProgress) {
            // INVISIBLE keeps the button's space in the layout, so swapping it with the spinner
            // does not move nearby views.
            btnFollow.visibility = View.INVISIBLE
            progressFollowButton.visibility = View.VISIBLE
        } else {
            progressFollowButton.visibility = View.INVISIBLE
            btnFollow.visibility = View.VISIBLE
        }
    }

}
