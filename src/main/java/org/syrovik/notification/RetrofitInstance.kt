/*
 * The Retrofit client of the FCM send endpoint. Its base URL is a setting: the system property
 * "fcm.base_url", else FCM's own. Requests carry the server key (Common.API_KEY) once it is set.
 */
package org.syrovik.notification

import okhttp3.OkHttpClient
import org.syrovik.Utils.Common
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {
    private val BASE_URL = System.getProperty("fcm.base_url") ?: "https://fcm.googleapis.com/"

    val api: NotificationAPI by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            Common.API_KEY?.let { request.header("Authorization", "key=$it") }
            chain.proceed(request.build())
        }.build()
        Retrofit.Builder().baseUrl(BASE_URL).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(NotificationAPI::class.java)
    }
}
