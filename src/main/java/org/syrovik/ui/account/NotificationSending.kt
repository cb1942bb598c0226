/*
 * Posts a push notification through the Retrofit API on a new IO coroutine and returns the
 * launched Job at once. Success, HTTP failure with its error body and any thrown exception are
 * only logged under TAG, never rethrown.
 */
package org.syrovik.ui.account

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.syrovik.notification.PushNotification
import org.syrovik.notification.RetrofitInstance

suspend fun ProfileFragment.sendPushNotification(notification: PushNotification) = CoroutineScope(Dispatchers.IO).launch(){
    try {
        val response = RetrofitInstance.api.postNotification(notification = notification)
        if (response.isSuccessful){
            Log.e(TAG, "success")
        } else {
            Log.e(TAG, "Failed: ${response.errorBody()}")
        }
    } catch (e: Exception){
        Log.e(TAG, "Exception: ${e}")
    }
}
