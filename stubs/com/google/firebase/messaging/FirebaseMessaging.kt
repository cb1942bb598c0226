/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), whose token needs Google's
 * servers: one token generated per installation (per process here).
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.completeLater
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val installationToken by lazy { UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "") }

    val token: Task<String> get() = completeLater { installationToken }

    companion object {
        private val singleton by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = singleton
    }
}
