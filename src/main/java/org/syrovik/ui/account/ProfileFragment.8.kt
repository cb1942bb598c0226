/*
 * Handles the menu actions on another user's profile screen: blocking and unblocking that user,
 * reporting the account, sharing a profile link and turning notifications on or off, with
 * Firestore holding the results. The menu callbacks keep references to the block and notification
 * items, and the block and unblock flows later show or hide them. uid, name, thisUserToken and
 * isLoadedUserInfo describe the profile being viewed and are read here but not assigned, so they
 * must be filled in before the actions run. Every Firestore write is asynchronous, and the screen
 * only changes inside the success callbacks.
 */
package org.syrovik.ui.account

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import org.syrovik.R
import org.syrovik.Utils.Common

/**
 * Every action uses the profile's uid as the target and auth.currentUser as the person acting.
 */
class ProfileFragment : Fragment() {

    val TAG = "ProfileFragment"
    private lateinit var btnFollow : MaterialButton
    private lateinit var btnRemoveBlock : Button
    /**
     * Entry removed from the current user's subscribeNotifications tokens when they block this
     * profile.
     */
    private var thisUserToken : String? = null
    /**
     * Cleared on unblock; nothing in the menu handling reads it.
     */
    private var isBanned : Boolean = false
    private var btnBlock : MenuItem? = null
    private var notifications : MenuItem? = null
    private var notificationsActive : MenuItem? = null
    /**
     * Uid of the profile being viewed. Stays empty until it is assigned, and every block, unblock
     * and report path uses it as the target document id.
     */
    private var uid: String = ""
    private var name : String?= null
    /**
     * Link and report actions do nothing until this is true, because they depend on the profile's
     * details being loaded.
     */
    private var isLoadedUserInfo = false
    private var list: ArrayList<QuerySnapshot> = ArrayList()
    private val db = FirebaseFirestore.getInstance()


    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        Log.d(TAG, "onPrepareOptionsMenu")
        // Kept so the block and unblock callbacks can hide or show this item after their writes
        // complete.
        btnBlock = menu.findItem(R.id.banned_account)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile_menu, menu)
        // Hides blocking for signed-out users when btnBlock already points to an item.
        if (auth.currentUser == null){
            btnBlock?.isVisible = false
        }
        notifications = menu.findItem(R.id.user_notifications)
        notificationsActive = menu.findItem(R.id.user_notifications_active)
        // Called after both notification items are found, so the check can choose which one to
        // show.
        checkNotificationIsEnabled()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Every branch ends by calling super, except the early returns of true, which consume the tap
     * without doing anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){

            R.id.banned_account -> {
                if (auth.currentUser != null){
                    // A user cannot block their own profile.
                    if (auth.currentUser!!.uid != uid){
                        bannedThisAccount(uid)
                    }

                }
            }

            R.id.create_dynamic_link_user_profile -> {
                if (!isLoadedUserInfo){
                    return true
                }
                createDynamicLinkUserProfile()
            }

            R.id.report_account -> {
                if (!isLoadedUserInfo){
                    return true
                }
                // A signed-out user gets the login prompt instead of the confirmation dialog.
                if ( FirebaseAuth.getInstance().currentUser == null){
                    showDialogLogin()
                }else{
                    val dialog = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
                        .setTitle("تأكيد الإبلاغ")
                        .setMessage("تأكيد الإبلاغ عن هذا الحساب ؟")
                        .setPositiveButton("إبلاغ") { _, _ ->
                            reportAccount()
                        }
                        .setNegativeButton("لا") {dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                    dialog.show()
                }
            }
            // The plain item turns notifications on and the active item turns them off.
            R.id.user_notifications -> {
                activeNotifications(true)
            }
            R.id.user_notifications_active -> {
                activeNotifications(false)
            }
        }
        return super.onOptionsItemSelected(item)
    }



    // The block is stored on both users, then the mutual follows are removed.
    private fun bannedThisAccount(uid: String){
        // Checks connectivity first so no write starts while offline.
        if(!Common.isInternetAvailable(requireActivity())){
            Toast.makeText(
                requireActivity(),
                resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // arrayUnion adds uid only if it is missing, so blocking the same user twice leaves one
        // entry. The other user's banned_me is written only after this update succeeds, which
        // means a failure here changes nothing on either side.
        db.collection(Common.USERS_COLLECTION).document(auth.currentUser!!.uid).update("banned_them", FieldValue.arrayUnion(uid)).addOnCompleteListener { task: Task<Void> ->
            if (task.isSuccessful){
                db.collection(Common.USERS_COLLECTION).document(uid).update("banned_me", FieldValue.arrayUnion(auth.currentUser!!.uid)).addOnSuccessListener {
                    try {
                        // The safe call means the in-memory blocked list is updated only when
                        // Common.bannedThem has been set up.
                        Common.bannedThem?.add(uid)
                        btnFollow.visibility = View.GONE
                        btnRemoveBlock.visibility = View.VISIBLE
                        btnBlock?.isVisible = false
                        // Deletes the follow documents in both directions, because a block ends
                        // the follow whichever way it ran.
                        db.collection("following").document(uid).collection("myFollowing").document(auth.currentUser!!.uid).delete()
                        db.collection("following").document(auth.currentUser!!.uid).collection("myFollowing").document(uid).delete()
                        // Removes this profile's token from the current user's notification
                        // subscriptions, so the blocked user stops receiving those notifications.
                        db.collection(Common.USERS_COLLECTION).document(auth.currentUser!!.uid).collection("subscribeNotifications").document("subscribeNotifications").update("tokens", FieldValue.arrayRemove(thisUserToken))
                        Toast.makeText(requireActivity().applicationContext, "تم حظر $name", Toast.LENGTH_SHORT).show()
                    }catch (e: Exception){}
                }.addOnFailureListener { e: java.lang.Exception ->
                    Log.d(TAG, "Error in bannedThisAccount 2 : ${e.message}")
                    Toast.makeText(requireActivity().applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                }
            }else{
                Log.d(TAG, "Error in bannedThisAccount 1 : ${task.exception?.message}")
                Toast.makeText(requireActivity().applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Asks for confirmation first, and only a positive answer starts the Firestore writes.
     */
    private fun removeBannedFromThisAccount(uid: String){
        val dialog = AlertDialog.Builder(requireActivity(),R.style.MyDialogTheme)
            .setTitle("إلغاء الحظر")
            .setMessage("هل انت متأكد من إلغاء حظر \"$name\" ؟")
            .setPositiveButton("إلغاء الحظر"){_,_ ->
                confirmRemoveBanned(uid)

            }
            .setNegativeButton("إلغاء"){ dialog, _ ->
                dialog.dismiss()
            }
            .create()
        dialog.show()
    }

    private fun confirmRemoveBanned(uid: String) {
        if(!Common.isInternetAvailable(requireActivity())){
            Toast.makeText(
                requireActivity(),
                resources.getString(R.string.no_internet),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Reverses the block in the same order: first the current user's banned_them, then the
        // other user's banned_me. arrayRemove does nothing when the uid is not in the array.
        db.collection(Common.USERS_COLLECTION).document(auth.currentUser!!.uid).update("banned_them", FieldValue.arrayRemove(uid)).addOnCompleteListener { task: Task<Void> ->
            if (task.isSuccessful){
                db.collection(Common.USERS_COLLECTION).document(uid).update("banned_me", FieldValue.arrayRemove(auth.currentUser!!.uid)).addOnSuccessListener {
                    Common.bannedThem?.remove(uid)
                    btnRemoveBlock.visibility = View.GONE
                    btnFollow.visibility = View.VISIBLE
                    btnBlock?.isVisible = true
                    // Updated only after both documents have changed.
                    isBanned = false
                    Toast.makeText(requireActivity().applicationContext, "تم إلغاء حظر $name", Toast.LENGTH_SHORT).show()
                }.addOnFailureListener { e: java.lang.Exception ->
                    Log.d(TAG, "Error in bannedThisAccount 2 : ${e.message}")
                    Toast.makeText(requireActivity().applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                }
            }else{
                Log.d(TAG, "Error in bannedThisAccount 1 : ${task.exception?.message}")
                Toast.makeText(requireActivity().applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun reportAccount(){
        if (!Common.isInternetAvailable(requireActivity())){
            Toast.makeText(requireActivity(), requireActivity().resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }
        // This local uid is the reporter. It shadows the field, so this.uid is used below for the
        // reported profile.
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // Each reported profile has one document under data/account_reports/account_reports, with
        // the profile's uid as its document id.
        db.collection("data").document("account_reports")
            .collection("account_reports").document(this.uid).get()
            .addOnSuccessListener { result: DocumentSnapshot ->
                if(result.exists()){
                    val reports = result.get("reports_by") as ArrayList<Any?>?
                    if (reports != null && reports.contains(uid)){
                        Toast.makeText(requireActivity(), "لقد قمت بإبلاغ عن هذا الحساب من قبل!", Toast.LENGTH_LONG).show()
                    }else{
                        // Example: a document with reports 3 goes to 4. increment and arrayUnion
                        // are applied on the server, so reports from different users at the same
                        // moment are not lost.
                        val map = mapOf("reports" to FieldValue.increment(1), "last_reported_at" to FieldValue.serverTimestamp(), "reports_by" to FieldValue.arrayUnion(uid) )
                        db.collection("data").document("account_reports")
                            .collection("account_reports").document(this.uid).update(map).addOnCompleteListener {
                                task1: Task<Void> ->
                                if (task1.isSuccessful){
                                    Toast.makeText(requireActivity(), "تم الإبلاغ عن هذا الحساب بنجاح", Toast.LENGTH_SHORT).show()
                                }else{
                                    Toast.makeText(activity, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                                }
                            }
                    }
                }else{
                    // First report: set creates the document with a count of 1 and reported_at.
                    // Later reports change last_reported_at instead.
                    val map = mapOf("uid" to this.uid, "reports" to 1, "reported_at" to FieldValue.serverTimestamp(),"reports_by" to FieldValue.arrayUnion(uid) )
                    db.collection("data").document("account_reports")
                        .collection("account_reports").document(this.uid).set(map).addOnCompleteListener {
                            task1: Task<Void> ->
                            if (task1.isSuccessful){
                                Toast.makeText(requireActivity(), "تم الإبلاغ عن هذا الحساب بنجاح", Toast.LENGTH_SHORT).show()
                            }else{
                                Toast.makeText(activity, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                            }
                        }
                }

            }.addOnFailureListener {
                Toast.makeText(activity, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
            }
    }


    private fun showDialogLogin(){
        val builder = AlertDialog.Builder(requireActivity())
        val dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.login_alert_dialog, null)
        val btnLogin: Button =dialogView.findViewById(R.id.btn_login_dialog)
        dialogView.findViewById<TextView>(R.id.text_login_dialog).text = "يجب عليك تسجيل الدخول"
        builder.setView(dialogView)
        val alertDialog = builder.create()
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        // The listener is attached after show(). It passes the dialog, the fragment and the tapped
        // view so the login handler can close the dialog and continue.
        btnLogin.setOnClickListener { onLoginDialogButtonClick(alertDialog, this, it) }
    }
}
