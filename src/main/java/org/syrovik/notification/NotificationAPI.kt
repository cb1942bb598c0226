/* The FCM send endpoint. */
package org.syrovik.notification

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * "fcm/send" is resolved against Retrofit's base URL. Because the call is a suspend function,
 * callers need a coroutine, and error statuses come back inside the Response instead of being
 * thrown.
 */
interface NotificationAPI {
    @Headers("Content-Type: application/json")
    @POST("fcm/send")
    suspend fun postNotification(@Body notification: PushNotification): Response<ResponseBody>
}
