package org.syrovik.ui.posts

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import org.syrovik.LoginActivity
import org.syrovik.R
import org.syrovik.Utils.Common

class ForumAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    internal val TAG: String = "ForumAdapter"
    var user_votes1 = mutableListOf<String>()

    class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        const val POST = 0
        const val AD = 1
    }

    private fun addVote(option: Int, result: Post) {
        if (auth.currentUser == null) {
            showDialogLogin()
        } else {

            when (option) {
                1 -> {
                    val userId = auth.currentUser!!.uid

                    val data = mapOf<String, Any>(
                        "users_votes1" to FieldValue.arrayUnion(userId),
                        "poll_votes.0" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )

                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
                2 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes2" to FieldValue.arrayUnion(userId),
                        "poll_votes.1" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )

                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                3 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes3" to FieldValue.arrayUnion(userId),
                        "poll_votes.2" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )

                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                4 -> {
                    val userId = auth.currentUser!!.uid

                    val data = mapOf<String, Any>(
                        "users_votes4" to FieldValue.arrayUnion(userId),
                        "poll_votes.3" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
                5 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes5" to FieldValue.arrayUnion(userId),
                        "poll_votes.4" to FieldValue.increment(1),
                        "votes" to FieldValue.increment(1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
    }


    private fun addVoteToUsersCollection(option: Int, result: Post) {
        val poll = mutableMapOf<String, Post>()
        poll[option.toString()] = result

        db.collection("users")
            .document("USER_ID_PLACEHOLDER")
            .collection("favorite_anime_poll")
            .document("poll")
            .set(poll).addOnSuccessListener {
            }.addOnFailureListener {
                Log.d(TAG, it.message.toString())
                Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
            }
    }

    private fun removeVoteToUserCollection(option: Int, result: Post) {
        db.collection("users")
            .document("13")
            .collection("favorite_anime_poll")
            .document("poll")
            .update("poll.$option", FieldValue.delete()).addOnSuccessListener {
            }.addOnFailureListener {
                Log.d(TAG, it.message.toString())
                Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
            }
    }

    private fun removeVote(option: Int, result: Post) {
        if (auth.currentUser == null) {
            showDialogLogin()
        } else {
            when (option) {
                1 -> {
                    val userId = auth.currentUser!!.uid

                    val data = mapOf<String, Any>(
                        "users_votes1" to FieldValue.arrayRemove(userId),
                        "poll_votes.0" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                2 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes2" to FieldValue.arrayRemove(userId),
                        "poll_votes.1" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )

                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                3 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes3" to FieldValue.arrayRemove(userId),
                        "poll_votes.2" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }


                }
                4 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes4" to FieldValue.arrayRemove(userId),
                        "poll_votes.3" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
                5 -> {
                    val userId = auth.currentUser!!.uid
                    val data = mapOf<String, Any>(
                        "users_votes5" to FieldValue.arrayRemove(userId),
                        "poll_votes.4" to FieldValue.increment(-1),
                        "votes" to FieldValue.increment(-1)
                    )
                    result.document_reference!!.update(data).addOnFailureListener { exception ->
                        Log.d(TAG, exception.message.toString())
                        Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
    }

    private fun calculatePercent(
        sizeOptions: Int,
        holder: ItemViewHolderForum,
        result: Post
    ) {
        //calculate percent
        if (sizeOptions > 1) {
            val percent1 = (result.poll_votes!!["0"].toString().toDouble() / result.votes) * 100
            val percent2 = (result.poll_votes!!["1"].toString().toDouble() / result.votes) * 100

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.seek_bar1.setProgress(percent1.toInt(), true)
            } else {
                holder.seek_bar1.progress = percent1.toInt()
            }
            holder.tv_percent1.text = "%" + percent1.toInt()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.seek_bar2.setProgress(percent2.toInt(), true)
            } else {
                holder.seek_bar2.progress = percent2.toInt()
            }
            holder.tv_percent2.text = "%" + percent2.toInt()

            if (sizeOptions > 2) {
                val percent3 = (result.poll_votes!!["2"].toString().toDouble() / result.votes) * 100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar3.setProgress(percent3.toInt(), true)
                } else {
                    holder.seek_bar3.progress = percent3.toInt()
                }
                holder.tv_percent3.text = "%" + percent3.toInt()
            }

            if (sizeOptions > 3) {
                val percent4 = (result.poll_votes!!["3"].toString().toDouble() / result.votes) * 100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar4.setProgress(percent4.toInt(), true)
                } else {
                    holder.seek_bar4.progress = percent4.toInt()
                }
                holder.tv_percent4.text = "%" + percent4.toInt()
            }

            if (sizeOptions > 4) {
                val percent5 = (result.poll_votes!!["4"].toString().toDouble() / result.votes) * 100
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.seek_bar5.setProgress(percent5.toInt(), true)
                } else {
                    holder.seek_bar5.progress = percent5.toInt()
                }
                holder.tv_percent5.text = "%" + percent5.toInt()
            }

        }
    }

    private fun showDialogLogin() {
        val dialogBuilder = AlertDialog.Builder(context)
        val dialogLoginView = LayoutInflater.from(context).inflate(R.layout.login_alert_dialog, null)
        val btnLogin = dialogLoginView.findViewById<Button>(R.id.btn_login_dialog)
        val textLogin = dialogLoginView.findViewById<TextView>(R.id.text_login_dialog)
        textLogin.text = "يرجى تسجيل الدخول"
        dialogBuilder.setView(dialogLoginView)
        val dialog = dialogBuilder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        btnLogin.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    private fun showDialogReport(postId: String){
        val dialogBuilder = AlertDialog.Builder(context)
        val dialogLoginView = LayoutInflater.from(context).inflate(R.layout.layout_report, null)
        val tvTitle = dialogLoginView.findViewById<TextView>(R.id.text_report)
        val btnSendReport = dialogLoginView.findViewById<Button>(R.id.btn_send_report)
        val edReport = dialogLoginView.findViewById<EditText>(R.id.ed_report)
        val pbProgressBar = dialogLoginView.findViewById<ProgressBar>(R.id.progress_report)
        dialogBuilder.setView(dialogLoginView)
        tvTitle.text = "الإبلاغ عن هذه المشاركة"
        val dialog = dialogBuilder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        btnSendReport.setOnClickListener {
            if(!Common.isInternetAvailable(context)){
                Toast.makeText(context, context.resources.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if(edReport.text.toString().isEmpty() || edReport.text.toString().isBlank()){
                Toast.makeText(context, "الرجاء كتابة المشكلة", Toast.LENGTH_SHORT).show()
            } else {
                pbProgressBar.visibility = VISIBLE
                btnSendReport.visibility = GONE
                val firebaseUser = auth.currentUser!!
                // A user may report a post only once; if the check fails, the report is sent anyway
                db.collection(Common.POSTS_COLLECTION).document(postId)
                    .collection("reports")
                    .whereEqualTo("uid", firebaseUser.uid)
                    .limit(1)
                    .get().addOnSuccessListener { reportDoc ->
                        if(reportDoc.isEmpty)    sendProblem(edReport.text.toString(), dialog, pbProgressBar, btnSendReport, postId)
                        else {
                            dialog.dismiss()
                            Toast.makeText(context, "لقد قمت بإبلاغ عن هذه المشاركة من قبل!", Toast.LENGTH_SHORT).show()
                        }
                    }.addOnFailureListener {
                        sendProblem(edReport.text.toString(), dialog, pbProgressBar, btnSendReport, postId)
                    }
            }
        }
    }

    private fun sendProblem(message: String,
                            dialog: AlertDialog,
                            progressBar: ProgressBar,
                            btnSend: Button,
                            postId: String
    ) {
        try {
            progressBar.visibility = VISIBLE
            btnSend.visibility = GONE
            val firebaseUser = auth.currentUser!!
            val report: MutableMap<String, Any> = mutableMapOf()
            report["uid"] = firebaseUser.uid
            report["post_id"] = postId
            report["reported_at"] = FieldValue.serverTimestamp()
            report["message"] = message

            // Add a new document with a generated ID
            db.collection(Common.POSTS_COLLECTION).document(postId)
                .collection("reports").document()
                .set(report)
                .addOnCompleteListener {
                     btnSend.visibility = VISIBLE
                    if (it.isSuccessful){
                      progressBar.visibility = GONE
                        Toast.makeText(context,"تم الارسال بنجاح",Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                        db.collection(Common.POSTS_COLLECTION).document(postId).update("reports", FieldValue.increment(1))
                    }else{
                       progressBar.visibility = GONE
                        Log.d(TAG, it.exception?.message.toString())
                        Toast.makeText(context,"خطأ في الارسال حاول مرة اخرى !",Toast.LENGTH_SHORT).show()
                    }
                }
        }catch (error:Exception){

        }

    }

    private fun getUserInfo(){
            db.collection("users").document(auth.currentUser!!.uid)
                .get().addOnSuccessListener {
                    Common.name = it.get("name").toString()
                    Common.username = it.get("username").toString()
                    Common.pictureUrl = it.get("profile_picture").toString()
                }
    }
}
