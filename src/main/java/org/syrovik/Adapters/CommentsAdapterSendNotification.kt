/*
 * Posts a push notification through the shared Retrofit API and logs the result. Every exception
 * is caught and logged, so callers never see a failure.
 */
package org.syrovik.Adapters

import android.util.Log

import org.syrovik.notification.PushNotification
import org.syrovik.notification.RetrofitInstance

suspend fun CommentsAdapter.sendNotificationRequest(notification: PushNotification) {
    try {
        val response = RetrofitInstance.api.postNotification(notification)
        if (response.isSuccessful) {
            Log.e(TAG, "success")
        } else {
            Log.e(TAG, "Failed: ${response.errorBody()}")
        }
    } catch (e: Exception) {
        Log.e(TAG, "Exception: $e")
    }
}
