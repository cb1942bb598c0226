/*
 * A user as the popular-users cards show it. Defaults allow construction with no arguments for
 * Firestore.
 */
package org.syrovik.Models

data class User(
    var uid: String? = null,
    var name: String? = null,
    var profile_picture: String? = null,
    var profile_cover: String = "",
)
