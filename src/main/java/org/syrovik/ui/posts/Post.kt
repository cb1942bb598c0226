/*
 * One forum post (a document of the posts collection): its publisher, text, counts and the users
 * behind them, its photos or poll, and its review status. document_reference points back at the
 * post's own document, which the like, vote and notification writes go through. Defaults allow
 * construction with no arguments for Firestore.
 */
package org.syrovik.ui.posts

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference

data class Post(
    var post_id: String = "",
    var publisher_id: String = "",
    var name: String = "",
    var user_picture_path: String = "",
    var user_picture_url: String = "",
    var user_token: String = "",
    var post_content: String = "",
    var crated_at: Timestamp? = null,
    var updated: String = "",
    var status: String = "",
    var type: String = "",
    var spoiler: Boolean = false,
    var comment_enabled: Boolean = true,
    var pinned: Boolean = false,
    var new_update: Boolean = false,
    var likes: Long = 0,
    var dislikes: Long = 0,
    var comments: Long = 0,
    var users_likes: ArrayList<String>? = null,
    var users_dislikes: ArrayList<String>? = null,
    var photo_url: String = "",
    var photos_url: ArrayList<String> = ArrayList(),
    var photos_path: ArrayList<String> = ArrayList(),
    var number_of_photos: Long = 0,
    var poll_options: List<String>? = null,
    var poll_votes: MutableMap<String, Any>? = null,
    var votes: Long = 0,
    var users_votes1: ArrayList<String> = ArrayList(),
    var users_votes2: ArrayList<String> = ArrayList(),
    var users_votes3: ArrayList<String> = ArrayList(),
    var users_votes4: ArrayList<String> = ArrayList(),
    var users_votes5: ArrayList<String> = ArrayList(),
    var document_reference: DocumentReference? = null,
)
