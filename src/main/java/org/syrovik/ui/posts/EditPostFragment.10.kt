/*
 * Handles a post's side actions from a fragment: like notifications, reporting, sharing and asking
 * the user to log in. A like sends a push notification on a background coroutine and stores a
 * matching record under the publisher's Firestore notifications. A report opens a dialog, checks
 * connectivity and input, and looks up whether this user already reported the post; only then does
 * sendProblem write the report and raise the post's report counter. Sharing opens a dialog that
 * shows a short dynamic link once Firebase returns one. All Firestore work goes through the shared
 * db instance and needs auth to hold a signed-in user.
 */
package org.syrovik.ui.posts

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.syrovik.LoginActivity
import org.syrovik.R
import org.syrovik.Utils.Common
import org.syrovik.databinding.FragmentEditPostBinding
import org.syrovik.databinding.LayoutDynamicLinkBinding
import org.syrovik.notification.NotificationData
import org.syrovik.notification.PushNotification

class EditPostFragment : Fragment() {

    /**
     * Log tag used when a report write fails.
     */
    val TAG = "EditPostFragment"
    private var _binding: FragmentEditPostBinding? = null
    /**
     * Interpolated into the long link built by createDynamicLink.
     */
    private var postId: String? = null
    private val db = FirebaseFirestore.getInstance()
    /**
     * Must be assigned before any method here reads auth.currentUser, or the lateinit access
     * throws.
     */
    private lateinit var auth: FirebaseAuth


    /**
     * Notifies the publisher of resultItems that their post was liked, both as a push message and
     * as a stored Firestore record; currentTimeStamp becomes the record's time field.
     */
    private fun sendAndSaveNotification(
        resultItems: Post,
        currentTimeStamp: FieldValue
    ) {
        // Common.name holding the literal text "null" counts as no name, so the title is built
        // without it.
        val nameNotification = if (Common.name == "null") {
            "أعجب بمشاركتك"
        } else {
            "أعجب ${Common.name} بمشاركتك"
        }
        // The push goes to the publisher's device token and carries the post text as its body.
        sendNotification(
            PushNotification(
                NotificationData(
                   nameNotification ,
                    resultItems.post_content,
                    true,
                    false
                ), resultItems.user_token
            )
        )

        // save notification in collection account
        val notificationReference = db.collection("users")
            .document(resultItems.publisher_id)// document user
            .collection("notifications") // collection notifications
            .document("liked-${resultItems.document_reference!!.id}") // document notifications

        // The record keeps both the post id and its reference, plus its own reference so a reader
        // can locate the document; an unknown name is stored as an empty string.
        val post = hashMapOf(
            "senderId" to auth.currentUser!!.uid,
            "typeNotification" to "post",
            "name" to if (Common.name == "null") "" else Common.name,
            "time" to currentTimeStamp,
            "idAnime" to "",
            "type" to "post",
            "id" to resultItems.document_reference!!.id,
            "documentReference" to resultItems.document_reference!!,
            "referenceNotification" to notificationReference
        )

        // set replaces the whole document, and the id is fixed per post, so a second like on post
        // abc overwrites users/<publisher>/notifications/liked-abc instead of adding a record.
        notificationReference.set(post)
    }

    /**
     * Runs the send in a new IO scope that is not tied to the fragment, so leaving the screen does
     * not cancel it; the returned Job is the only handle on it.
     */
    private fun sendNotification(notification: PushNotification): Job =
        CoroutineScope(Dispatchers.IO).launch {
            notification.send()
        }

    /**
     * Shows a custom dialog whose single button closes it and opens LoginActivity.
     */
    private fun showDialogLogin() {
        // Get a reference to the activity that the fragment is being hosted in
        val mactivity = requireActivity()

        val dialog: AlertDialog.Builder = AlertDialog.Builder(mactivity)
        val inflater = LayoutInflater.from(mactivity)
        val viewMors: View = inflater.inflate(R.layout.login_alert_dialog, null)
        val btnLogin = viewMors.findViewById<Button>(R.id.btn_login_dialog)
        val textLogin = viewMors.findViewById<TextView>(R.id.text_login_dialog)
        textLogin.text = "يرجى تسجيل الدخول"
        dialog.setView(viewMors)
        val createAndShow = dialog.create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        createAndShow.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        createAndShow.show()

        btnLogin.setOnClickListener {
           createAndShow.dismiss()
            startActivity(Intent(requireActivity(), LoginActivity::class.java))
        }
    }

    @SuppressLint("InflateParams")
    private fun showDialogReport(postId: String) {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val inflater = LayoutInflater.from(context)
        val viewLink: View = inflater.inflate(R.layout.layout_report, null)
        val textReport = viewLink.findViewById<TextView>(R.id.text_report)
        val btnSendReport = viewLink.findViewById<Button>(R.id.btn_send_report)
        val editTextReport = viewLink.findViewById<EditText>(R.id.ed_report)
        val progressReport = viewLink.findViewById<ProgressBar>(R.id.progress_report)
        dialog.setView(viewLink)
        textReport.text = "الإبلاغ عن هذه المشاركة"
        val createAndShow = dialog.create()
        createAndShow.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        createAndShow.show()

        btnSendReport.setOnClickListener {
            if (!Common.isInternetAvailable(requireActivity())) {
                Toast.makeText(requireActivity(), requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (editTextReport.text.toString().isEmpty() || editTextReport.text.toString().isBlank()) {
                Toast.makeText(requireActivity(), "الرجاء كتابة المشكلة", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button is swapped for the progress bar so the report cannot be sent twice while
            // the lookup runs.
            progressReport.visibility = View.VISIBLE
            btnSendReport.visibility = View.GONE

            // Looks for at most one earlier report by the current user; an empty result means this
            // is their first report on the post.
            db.collection(Common.POSTS_COLLECTION).document(postId).collection("reports")
                .whereEqualTo("uid", auth.currentUser!!.uid).limit(1).get()
                .addOnSuccessListener { document ->
                    if (document.isEmpty) {
                        val message = editTextReport.text.toString()
                        sendProblem(message, createAndShow, progressReport, btnSendReport, postId)
                    } else {
                        // A repeat report closes the dialog without writing anything.
                        createAndShow.dismiss()
                        Toast.makeText(requireActivity(),
                            "لقد قمت بإبلاغ عن هذه المشاركة من قبل!",
                            Toast.LENGTH_SHORT).show()
                    }

                }.addOnFailureListener {
                    // If the lookup itself fails, the report is still sent rather than blocking
                    // the user.
                    val message = editTextReport.text.toString()
                    sendProblem(message, createAndShow, progressReport, btnSendReport, postId)
                }
        }
    }


    /**
     * Writes one report document, then raises the post's reports counter; the dialog closes only
     * on success.
     */
    private fun sendProblem(
        message: String,
        dialog: AlertDialog,
        progressBar: ProgressBar,
        btnSend: Button,
        postId: String
    ) {
        try {
            progressBar.visibility =View.VISIBLE
            btnSend.visibility = View.GONE

            // reported_at uses the server clock, and uid lets showDialogReport detect a repeat
            // report later.
            val idReport = mapOf(
                "uid" to auth.currentUser!!.uid,
                "post_id" to postId,
                "reported_at" to FieldValue.serverTimestamp(),
                "message" to message
            )

            db.collection(Common.POSTS_COLLECTION).document(postId).collection("reports")
                .document() // يعني اي حد يبلغ ينشئ مستند باسم فريد
                .set(idReport)
                .addOnCompleteListener { task ->
                    btnSend.visibility = View.VISIBLE

                    // The button was already shown again above, so on either outcome the user can
                    // act once more.
                    if (task.isSuccessful) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(requireActivity(), "تم الارسال بنجاح",
                            Toast.LENGTH_SHORT).show()
                        // close Dialog
                        dialog.dismiss()
                        // The counter update is a separate write made only after the report is
                        // saved, e.g. a post at reports = 2 becomes 3.
                        db.collection(Common.POSTS_COLLECTION)
                            .document(postId) // اسم الوثيقة
                            .update("reports", FieldValue.increment(1L))
                    } else {
                        // On failure the dialog stays open with its message kept, so the user can
                        // retry.
                        progressBar.visibility = View.GONE
                        Log.d(TAG, "${task.exception?.message}")
                        Toast.makeText(requireActivity(), "خطأ في الارسال حاول مرة اخرى !",
                            Toast.LENGTH_SHORT).show()
                    }
                }
        } catch (e: Exception) {
            // failures are ignored
        }
    }


    /**
     * Opens a dialog that asks Firebase for a short link to the post and, once one is returned,
     * offers to copy it.
     */
    private fun createDynamicLink(item: Post) {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val bindingDynamicLink = LayoutDynamicLinkBinding.inflate(LayoutInflater.from(activity))
        dialog.setView(bindingDynamicLink.root)
        val createAndShow = dialog.create()
        val window = createAndShow.window
        val wl: WindowManager.LayoutParams? = window?.attributes
        // The custom animation style is applied through the window attributes before the dialog is
        // shown.
        wl?.windowAnimations = R.style.CustomDialogAnimation
        createAndShow.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        createAndShow.show()

        val mDomain = Common.WEB_SITE

        // The long link carries the web fallback address, the app package and a preview image
        // taken from the post author's picture.
        val shareLongLink =
            "https://links.example/?link=$mDomain?id=$postId" +
                    "+${5}" +
                    "&apn=${requireActivity().packageName}" +
                    "&afl=$mDomain&st=&sd=Animefire&si=${item.user_picture_url}"

        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLongLink(Uri.parse(shareLongLink))
            .buildShortDynamicLink()
            .addOnSuccessListener { result ->
                // Short link created
                val shortLink = result.shortLink
                val previewLink = result.previewLink
                Log.d("createDynamicLink", "$shortLink")
                Log.d("createDynamicLink2", "$previewLink")

                // On success the progress bar is hidden, and the link text and copy button are
                // made visible.
                bindingDynamicLink.tvCratingDynamicLink.text = "تم إنشاء رابط مختصر"
                bindingDynamicLink.tvDynamicLink.visibility = View.VISIBLE
                bindingDynamicLink.tvDynamicLink.text = "$shortLink"
                bindingDynamicLink.btnCopyLink.visibility = View.VISIBLE
                bindingDynamicLink.progressCratingDynamicLink.visibility = View.GONE

                // Copying places the short link on the clipboard as plain text and closes the
                // dialog; any exception is only logged.
                bindingDynamicLink.btnCopyLink.setOnClickListener {
                    try {
                        val clipboard =
                            requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("text", "$shortLink")
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(requireActivity(), "تم نسخ الرابط",
                            Toast.LENGTH_SHORT).show()
                        createAndShow.dismiss()
                    } catch (e: Exception) {
                        Log.d("createDynamicLink", "${e.message}")
                    }
                }
            }.addOnFailureListener {
                // Error
                bindingDynamicLink.tvCratingDynamicLink.text = "حدث خطأ يرجى إعادة المحاولة"
                // On failure the dialog stays open with an error message, and the link and copy
                // button are hidden.
                bindingDynamicLink.progressCratingDynamicLink.visibility = View.INVISIBLE
                bindingDynamicLink.tvDynamicLink.visibility = View.GONE
                bindingDynamicLink.btnCopyLink.visibility = View.GONE
                Log.d("createDynamicLink", "error")
                Toast.makeText(requireActivity(), "حدث خطأ في إنشاء الرابط حاول مرة اخرى", Toast.LENGTH_SHORT).show()
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding reference so the destroyed view hierarchy is not kept alive by the
        // fragment.
        _binding = null
    }

}
