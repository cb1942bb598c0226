/*
 * A push notification as the app sends it through FCM: its title and text, and whether it is about
 * a post or comment (isPost) or about a new follower (isFollow).
 */
package org.syrovik.notification

data class NotificationData(
    val title: String,
    val message: String?,
    val isPost: Boolean,
    val isFollow: Boolean,
)
