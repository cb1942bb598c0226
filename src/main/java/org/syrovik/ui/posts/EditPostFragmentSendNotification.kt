/*
 * Posts a push notification through the Retrofit API from a coroutine and only logs the outcome,
 * so neither failure nor success reaches the caller.
 */
package org.syrovik.ui.posts

import android.util.Log
import org.syrovik.notification.PushNotification
import org.syrovik.notification.RetrofitInstance

internal suspend fun EditPostFragment.sendPushNotification(notification: PushNotification) {
    try {
        val response =
            RetrofitInstance.api.postNotification(notification)
        // isSuccessful holds for HTTP status codes 200 to 299.
        if (response.isSuccessful) {
            Log.e(TAG, "success")
        } else {
            Log.e(TAG, "Failed: ${response.errorBody()}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Exception: $e")
    }
}
