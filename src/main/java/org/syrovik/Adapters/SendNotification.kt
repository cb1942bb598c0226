/*
 * Posts a push notification through the Retrofit client and logs success, the error body or any
 * thrown exception under the adapter's TAG; failures are never rethrown, so callers continue
 * either way.
 */
package org.syrovik.Adapters

import android.util.Log

import org.syrovik.notification.PushNotification
import org.syrovik.notification.RetrofitInstance

suspend fun sendNotificationBlock(
    notification: PushNotification,
    replayCommentAdapter: ReplayCommentAdapter
) {
        try {
            val response = RetrofitInstance.api.postNotification(notification)
            if (response.isSuccessful) {
                Log.e(replayCommentAdapter.TAG,"success")
            } else {
                Log.e(replayCommentAdapter.TAG,"Failed: "+response.errorBody().toString())
            }
        } catch (e:Exception) {
            Log.e(replayCommentAdapter.TAG,"Exception: $e")
        }

}
