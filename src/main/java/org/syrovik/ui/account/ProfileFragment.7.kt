/*
 * Shows a user profile screen's list data, builds a share link for the profile, and subscribes or
 * unsubscribes the current device to that profile's notifications, all through Firebase. The list
 * arrives through callback and is handed to GroupListUserAdapter. checkNotificationIsEnabled reads
 * the profile's subscribeNotifications document and shows one of two menu items, notifications or
 * notificationsActive. activeNotifications then adds or removes Common.token in that document's
 * tokens array and swaps the same items. uid selects the profile document in every query, and the
 * boolean flags stop loads and writes from repeating or overlapping.
 */
package org.syrovik.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.syrovik.AdaptersUser.GroupListUserAdapter
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.databinding.LayoutDynamicLinkBinding
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification

class ProfileFragment : Fragment() {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Id of the profile being shown; checkNotificationIsEnabled compares it with the signed-in
     * user's uid to skip the user's own profile.
     */
    private var uid: String = ""
    private var name: String? = null
    private var profilePicture: String? = null
    /**
     * Gates activeNotifications: while false, a dialog asks the user to follow first and nothing
     * is written.
     */
    private var isFollowed = false
    private lateinit var recyclerView: RecyclerView
    private var isLoadedList = false
    private lateinit var progressBarList: ProgressBar
    private lateinit var textNoteProfile: TextView
    /**
     * Lateinit, so it must be assigned before callback runs, or add throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var list: ArrayList<QuerySnapshot>
    /**
     * True while a tokens update is in flight; activeNotifications returns at once so repeated
     * taps cannot start overlapping writes.
     */
    private var changingNotification = false
    private var isLoadedUsersTokens = false
    /**
     * Set when the subscribeNotifications document was found missing, which lets a failed
     * arrayUnion fall back to creating the document with set.
     */
    private var isNotExistsDocNotificationsTokens = false
    private var followersMessageFollow: String? = null
    private var userToken: String? = null
    private var tokens: ArrayList<String>? = null
    /**
     * notifications is shown when this device is not subscribed and notificationsActive when it
     * is; they are always toggled as an opposite pair, and the safe calls make toggles do nothing
     * before the menu exists.
     */
    private var notifications: MenuItem? = null
    private var notificationsActive: MenuItem? = null
    internal val TAG = "ProfileFragment"

    /**
     * Receives the results of a combined task as List<Any?> and casts each one to QuerySnapshot;
     * the cast runs outside the try, so a non-snapshot element throws ClassCastException. Results
     * are appended without clearing list first.
     */
    private val callback = OnSuccessListener<List<Any?>> { snapshot ->
        Log.d(TAG, "loadList success")
        for (value in snapshot)
            list.add(value as QuerySnapshot)

        try {
            // Needs at least seven snapshots: fewer makes list[i] throw IndexOutOfBoundsException,
            // which is caught and logged and leaves the progress bar showing. If all seven are
            // empty, the empty-list note is shown; if even one has documents, the whole list goes
            // to the adapter.
            if (list[0].isEmpty && list[1].isEmpty && list[2].isEmpty && list[3].isEmpty && list[4].isEmpty && list[5].isEmpty && list[6].isEmpty) {
                progressBarList.visibility = View.GONE
                textNoteProfile.text = "القائمة فارغة"
                textNoteProfile.visibility = View.VISIBLE
            } else {
                textNoteProfile.visibility = View.GONE
                val animation =
                    AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_alpha)
                val groupListUserAdapter =
                    GroupListUserAdapter(requireActivity(), list, uid)
                recyclerView.adapter = groupListUserAdapter
                // The layout animation is set after the adapter and then scheduled, so items
                // animate in on their first layout.
                recyclerView.layoutAnimation = animation
                recyclerView.scheduleLayoutAnimation()
                groupListUserAdapter.notifyDataSetChanged()
                isLoadedList = true
                progressBarList.visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.d(TAG, "error: " + e.message)
        }

    }

    /**
     * Only logs the error, so the progress bar stays visible and isLoadedList stays false.
     */
    private val loadListFailureRef = OnFailureListener { e ->
        Log.d(
            TAG, "addOnFailureListener: " + e.message
        )

    }


    /**
     * Builds a notification whose body shows followersMessageFollow, addressed to userToken. It
     * stops only when userToken is the literal string "null".
     */
    private fun pushNotification(title: String) {
        if (userToken == "null")
            return

        val notification = PushNotification(
            NotificationData(
                title,
                "عدد متابعينك: $followersMessageFollow",
                false, true
            ),
            userToken
        )
         sendNotification(notification)
    }

    /**
     * Launches in a new IO scope that is not tied to the fragment lifecycle, so the request keeps
     * running after the fragment is gone; returns the Job.
     */
    private fun sendNotification(notification: PushNotification) =
        CoroutineScope(Dispatchers.IO).launch {
           sendNotificationRequest(notification,this@ProfileFragment)
        }

    /**
     * Shows the dialog first so its progress view is visible during the network call. The dialog
     * is then filled in by the shortening result: on success it shows the link and a copy button,
     * on failure an error text plus a toast.
     */
    private fun createDynamicLinkUserProfile() {
        val builder = AlertDialog.Builder(requireActivity())
        val binding = LayoutDynamicLinkBinding.inflate(LayoutInflater.from(activity))
        builder.setView(binding.root)
        val dialog = builder.create()
        dialog.window?.attributes?.windowAnimations = R.style.CustomDialogAnimation
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

        // The long link carries uid, the app package name and profilePicture as query values,
        // concatenated as-is.
        val link =
            "https://share-links.example/?link=" + Common.WEB_SITE + "?id=" + uid + "+4&apn=" + requireActivity().packageName + "&afl=" + Common.WEB_SITE + "&st=&sd=Animefire&si=" + profilePicture
        FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(Uri.parse(link))
            .buildShortDynamicLink().addOnSuccessListener {

                val shortLink = it.shortLink
                // previewLink is only logged.
                val flowChartLink = it.previewLink
                Log.d("createDynamicLink", shortLink.toString())
                Log.d("createDynamicLink2", flowChartLink.toString())
                binding.let {
                    it.tvCratingDynamicLink.text = "تم إنشاء رابط مختصر"
                    it.tvDynamicLink.visibility = View.VISIBLE
                    it.tvDynamicLink.text = shortLink.toString()
                    it.btnCopyLink.visibility = View.VISIBLE
                    it.progressCratingDynamicLink.visibility = View.GONE
                    // Copies the short link, confirms with a toast and closes the dialog.
                    // Exceptions are logged, for example the IllegalStateException from
                    // requireActivity when the fragment is detached.
                    it.btnCopyLink.setOnClickListener {
                        try {
                            val clipboardManager =
                                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clipData = ClipData.newPlainText("text", shortLink.toString())
                            clipboardManager.setPrimaryClip(clipData)
                            Toast.makeText(requireActivity(), "تم نسخ الرابط", Toast.LENGTH_SHORT)
                                .show()
                            dialog.dismiss()
                        } catch (e: Exception) {
                            Log.d("createDynamicLink", e.message.toString())
                        }
                    }
                }

            }.addOnFailureListener {
                // On failure the dialog stays open and shows the error text, and the progress view
                // is hidden.
                binding.let {
                    it.tvCratingDynamicLink.text = "حدث خطأ يرجى إعادة المحاولة"
                    it.progressCratingDynamicLink.visibility = View.INVISIBLE
                    it.tvDynamicLink.visibility = View.GONE
                    it.btnCopyLink.visibility = View.GONE
                    Log.d("createDynamicLink", "error")
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "حدث خطأ في إنشاء الرابط حاول مرة اخرى",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    /**
     * Skips the user's own profile and signed-out users. After the first successful read, later
     * calls return at once; activeNotifications then keeps the menu in step by itself.
     */
    private fun checkNotificationIsEnabled() {
        if (getAuth().currentUser != null && getAuth().currentUser!!.uid == uid)
            return
        if (getAuth().currentUser == null)
            return
        if (isLoadedUsersTokens) return
        db.collection(Common.USERS_COLLECTION).document(uid).collection("subscribeNotifications")
            .document("subscribeNotifications").get()
            .addOnSuccessListener { tokensDoc ->
                if (!tokensDoc.exists())
                    isNotExistsDocNotificationsTokens = true

                // Set on any successful read, even when the document is missing, so the query is
                // not repeated.
                isLoadedUsersTokens = true
                val listTokens = tokensDoc.get("tokens")
                // No tokens field, or no document at all, means this device is not subscribed, so
                // the plain notifications item is shown.
                if (listTokens == null) {
                    notificationsActive?.isVisible = false
                    notifications?.isVisible = true
                    return@addOnSuccessListener
                }
                // Unchecked cast of the Firestore array value.
                tokens = listTokens as ArrayList<String>
                // When Common.token is the string "null", the menu is left as it was.
                if (Common.token == "null")
                    return@addOnSuccessListener
                // Example: tokens ["a","b"] and Common.token "b" shows notificationsActive; with
                // Common.token "c" it shows notifications.
                if (tokens!!.contains(Common.token)) {
                    notifications?.isVisible = false
                    notificationsActive?.isVisible = true
                } else {
                    notificationsActive?.isVisible = false
                    notifications?.isVisible = true
                }
            }
    }

    /**
     * Checks run in this order: a write already in flight, no internet, the permission request on
     * Android 13 and above, and the follow requirement. Only after all of them pass is the token
     * written.
     */
    private fun activeNotifications(active: Boolean) {
        if (changingNotification) return
        if (!Common.isInternetAvailable(requireActivity())) {
            Toast.makeText(
                requireActivity(),
                requireActivity().resources.getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
            return
        }



        // Runs before the follow check, so it is called even when the dialog below then stops the
        // change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            askNotificationPermission()


        if (!isFollowed) {
            val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
                .setTitle("تفعيل الإشعارات")
                .setMessage("لتلقّي إشعارات عند نشر مشاركة بواسطة \"$name\"  يجب عليك متابعة الحساب اولًا , ثم قم بتفعيل الإشعارات")
                .setPositiveButton("فهمت") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
            dialog.show()
            return
        }
        // Set just before the write and cleared first in each completion listener, so a failed
        // write does not block later taps.
        changingNotification = true
        if (active) {
            // arrayUnion adds the token only if it is absent, so activating twice does not store a
            // duplicate; update fails when the document does not exist.
            db.collection(Common.USERS_COLLECTION).document(uid).collection("subscribeNotifications")
                .document("subscribeNotifications").update("tokens",
                    FieldValue.arrayUnion(Common.token)).addOnCompleteListener { updateTask ->
                    changingNotification = false
                    if (updateTask.isSuccessful) {
                        Toast.makeText(
                            requireActivity().applicationContext,
                            "تم تفعيل الإشعارات لـ $name",
                            Toast.LENGTH_SHORT
                        ).show()
                        notifications?.isVisible = false
                        notificationsActive?.isVisible = true

                    } else {
                        Log.d(TAG, updateTask.exception?.message.toString())
                        // Fallback for a missing document: create it with a one-token list through
                        // set. The menu flips without waiting for the set result. If
                        // checkNotificationIsEnabled never saw the missing document, the flag is
                        // false and the error toast is shown instead.
                        if (isNotExistsDocNotificationsTokens) {
                            val tokensList = arrayListOf<String?>()
                            tokensList.add(Common.token)
                            db.collection(Common.USERS_COLLECTION).document(uid)
                                .collection("subscribeNotifications")
                                .document("subscribeNotifications").set(
                                    mapOf(
                                        "tokens" to tokensList
                                    )
                                )
                            notifications?.isVisible = false
                            notificationsActive?.isVisible = true
                        } else {
                            Toast.makeText(
                                requireActivity().applicationContext,
                                "حدث خطأ يرجى إعادة المحاولة",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    }
                }
        } else {
            // arrayRemove removes every copy of the token and does nothing if it is absent; on
            // failure only a toast is shown and the menu is left unchanged.
            db.collection(Common.USERS_COLLECTION).document(uid).collection("subscribeNotifications")
                .document("subscribeNotifications").update("tokens",
                    FieldValue.arrayRemove(Common.token)).addOnCompleteListener { updateTask ->
                    changingNotification = false
                    if (updateTask.isSuccessful) {
                        Toast.makeText(
                            requireActivity().applicationContext,
                            "تم تعطيل الإشعارات لـ $name",
                            Toast.LENGTH_SHORT
                        ).show()
                        notificationsActive?.isVisible = false
                        notifications?.isVisible = true
                    } else {
                        Toast.makeText(
                            requireActivity().applicationContext,
                            "حدث خطأ يرجى إعادة المحاولة",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
        }
    }

}
