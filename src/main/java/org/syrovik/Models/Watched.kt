/*
 * One title of a user's watch lists (MyList/{uid}/myList, flagged watching_now, would_like_watch_it,
 * watched_done or complete_it_later). Defaults allow construction with no arguments for Firestore.
 */
package org.syrovik.Models

data class Watched(
    var id: Long = 0,
    var name: String? = null,
    var type: String? = null,
    var genres: String? = null,
    var image_url: String = "",
)
