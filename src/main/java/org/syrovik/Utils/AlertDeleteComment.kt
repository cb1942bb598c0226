/*
 * A supervisor hides a comment or a reply ("comment" / "reply"): after a confirmation it is kept in
 * the invisible_comments collection, with who hid it and when, and removed from its place.
 */
package org.syrovik.Utils

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import org.syrovik.Models.Comment
import org.syrovik.R

object AlertDeleteComment {

    fun hideComment(context: Context, uid: String, comment: Comment, kind: String) {
        val reference = comment.documentReference ?: return
        AlertDialog.Builder(context, R.style.MyDialogTheme)
            .setTitle("إخفاء ${if (kind == "reply") "الرد" else "التعليق"}")
            .setMessage(comment.comment)
            .setPositiveButton("إخفاء") { _, _ ->
                val hidden = mapOf(
                    "kind" to kind, "hidden_by" to uid, "hidden_at" to FieldValue.serverTimestamp(),
                    "senderId" to comment.senderId, "comment" to comment.comment, "documentReference" to reference,
                )
                FirebaseFirestore.getInstance().collection(Common.INVISIBLE_COMMENT_COLLECTION).document(reference.id).set(hidden)
                    .continueWithTask { reference.delete() }
                    .addOnCompleteListener { task ->
                        Toast.makeText(context, if (task.isSuccessful) "تم الإخفاء" else "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton(R.string.close) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
