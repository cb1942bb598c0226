/*
 * One news item: its card (title, time, image) and what the news screens open with. A link other
 * than "null" opens the link screen; image_url1 "null" shows image_url on the card. Defaults allow
 * construction with no arguments for Firestore.
 */
package org.syrovik.Models

import com.google.firebase.Timestamp

data class News(
    var id: String = "",
    var title: String? = null,
    var added_at: Timestamp? = null,
    var text: String? = null,
    var text2: String? = null,
    var link: String = "null",
    var image_url: String = "",
    var image_url1: String = "null",
    var image_url2: String? = null,
    var image_url3: String? = null,
    var image_url_centerCrop2: String? = null,
    var image_url_centerCrop3: String? = null,
    var youtube_url: String? = null,
    var youtube_url2: String? = null,
    var commentsEnabled: Boolean = true,
)
