/*
 * The thread of one comment (ActivityFragment code 18; the comment is Common.documentReference,
 * handed on here as documentReference, which ReplayCommentAdapter reads): the comment at the top,
 * then its replies newest first. The field below writes a reply; a reply row's button starts one
 * to its writer.
 */
package org.syrovik.ui.comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import org.syrovik.Adapters.ReplayCommentAdapter
import org.syrovik.Models.Comment
import org.syrovik.R
import org.syrovik.Utils.Common

/**
 * Shows one comment with its replies and posts new replies to it. onCreateView takes the comment
 * reference from Common, reads that comment, then reads its replies subcollection newest first,
 * and fills items so the comment comes first and its replies follow. The adapter is given that
 * list. Sending needs the comment to have loaded. It writes the reply through
 * CommentsFragment.write, then raises the comment's replies counter before the new reply goes to
 * the adapter. Tapping a reply row puts a mention of its writer in the field.
 */
class ReplyCommentFragment : Fragment() {

    companion object {
        /** The thread's main comment. */
        var documentReference: DocumentReference? = null
    }

    /**
     * Passed to the adapter; once loaded, index 0 is the main comment and the rest are replies,
     * and an empty list means the main comment never loaded.
     */
    private val items = ArrayList<Any?>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_comments, container, false)
        documentReference = Common.documentReference
        val main = documentReference
        if (main == null) {
            activity?.finish()
            return view
        }
        view.findViewById<TextView>(R.id.tvCommentsInfo).visibility = View.GONE
        val progress = view.findViewById<ProgressBar>(R.id.progressComments)
        val adapter = ReplayCommentAdapter(requireActivity(), items)
        val edit = view.findViewById<EditText>(R.id.edWriteComment)
        edit.hint = "اكتب رداً"
        adapter.onItemClickListener(object : ReplayCommentAdapter.OnItemClickListener {
            override fun onItemClick(comment: Comment?) {
                // A row with no username leaves the text as it is and only focuses the field.
                comment?.username?.let { edit.setText("@$it ") }
                edit.requestFocus()
            }
        })
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerComments)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        progress.visibility = View.VISIBLE
        // The replies are read only after the comment's read completes; if that read failed,
        // reading its result throws, so the chained task fails too.
        main.get().continueWithTask { comment ->
            comment.result.toObject(Comment::class.java)?.let { items.add(it) }
            main.collection("replies").orderBy("timestamp", Query.Direction.DESCENDING).get()
        }.addOnCompleteListener { task ->
            progress.visibility = View.GONE
            // Replies are added only behind a loaded comment, so the comment stays first; with no
            // comment the list stays empty and the error toast shows.
            if (task.isSuccessful && items.isNotEmpty()) items.addAll(task.result.toObjects(Comment::class.java))
            adapter.notifyDataSetChanged()
            if (!task.isSuccessful || items.isEmpty()) Toast.makeText(context, "حدث خطأ!", Toast.LENGTH_LONG).show()
        }
        val spoiler = view.findViewById<CheckBox>(R.id.checkboxWriteSpoiler)
        view.findViewById<Button>(R.id.btnSendComment).setOnClickListener { button ->
            val text = edit.text.toString().trim()
            // With nothing loaded there is no comment to reply to, so the tap does nothing.
            if (items.isEmpty() || !CommentsFragment.canWrite(this, text)) return@setOnClickListener
            // The button stays off until the chain ends, so another tap cannot send the same reply
            // twice meanwhile.
            button.isEnabled = false
            // The counter goes up only after the reply is written, and the chain passes on the
            // write's result rather than the update's; a failure in either step ends in the error
            // toast.
            CommentsFragment.write(main.collection("replies").document(), text, spoiler.isChecked, "replies")
                .continueWithTask { reply -> main.update("replies", FieldValue.increment(1)).continueWith { reply.result } }
                .addOnCompleteListener { task ->
                    button.isEnabled = true
                    if (!task.isSuccessful) return@addOnCompleteListener Toast.makeText(context, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
                    edit.setText("")
                    spoiler.isChecked = false
                    adapter.insertItem(task.result)
                }
        }
        return view
    }
}
