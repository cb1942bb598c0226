/*
 * One favourite title of a user (MyList/{uid}/favoriteTV or favoriteMovies), as the list rows show
 * it. Defaults allow construction with no arguments for Firestore.
 */
package org.syrovik.Models

data class MyList(
    var id: Long = 0,
    var name: String? = null,
    var type: String? = null,
    var genres: String? = null,
    var image_url: String = "",
)
