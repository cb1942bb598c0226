/* A push notification addressed to one device token ("to"), as the FCM send endpoint takes it. */
package org.syrovik.notification

data class PushNotification(
    val data: NotificationData,
    val to: String?,
)
