/*
 * One comment (comments/{idComments}/comments/{id}) or reply (<comment>/replies/{id}): who wrote it,
 * its text and spoiler flag, the votes and the users behind them, and documentReference, which
 * points back at its own document. Defaults allow construction with no arguments for Firestore.
 */
package org.syrovik.Models

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference

data class Comment(
    var senderId: String = "",
    var name: String? = null,
    var username: String? = null,
    var image_path: String? = null,
    var profile_picture: String? = null,
    var token: String? = null,
    var comment: String = "",
    var spoiler: Boolean = false,
    var likes: Long = 0,
    var dislikes: Long = 0,
    var replies: Long = 0,
    var users_likes: ArrayList<String>? = null,
    var users_dislikes: ArrayList<String>? = null,
    var pinned: Boolean = false,
    var pinned_by: String? = null,
    var timestamp: Timestamp? = null,
    var documentReference: DocumentReference? = null,
)
