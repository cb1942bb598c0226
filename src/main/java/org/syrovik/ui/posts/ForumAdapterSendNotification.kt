/*
 * Posts a push notification for the forum adapter through the Retrofit API, logging the result.
 * Errors are caught here and never rethrown.
 */
package org.syrovik.ui.posts

import android.util.Log
import org.syrovik.notification.PushNotification
import org.syrovik.notification.RetrofitInstance

internal suspend fun ForumAdapter.sendPushNotification(notification: PushNotification) {
    try {
        val response =
            RetrofitInstance.api.postNotification(notification)
        // Only a 2xx status counts as success; other codes fall to the error branch.
        if (response.isSuccessful) {
            Log.e(TAG, "success")
        } else {
            Log.e(TAG, "Failed: ${response.errorBody()}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Exception: $e")
    }
}
