/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks), whose short links need
 * Google's servers: a long link becomes a short link of https://app-links.example here, kept in
 * memory, and a short link made here resolves back to the deep link ("link") of its long link.
 */
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.completeLater
import java.util.UUID

class FirebaseDynamicLinks private constructor() {

    private val longLinks = HashMap<String, Uri>()

    inner class Builder internal constructor() {
        private var longLink: Uri? = null

        fun setLongLink(longLink: Uri) = apply { this.longLink = longLink }

        fun buildShortDynamicLink(): Task<ShortDynamicLink> = completeLater {
            val long = requireNotNull(longLink) { "No long link" }
            val short = Uri.parse("$SHORT_HOST/" + UUID.randomUUID().toString().take(8))
            longLinks[short.toString()] = long
            ShortDynamicLink(short, short.buildUpon().appendQueryParameter("d", "1").build())
        }
    }

    fun createDynamicLink() = Builder()

    /** The deep link of a short link made here (the intent's data), or null for any other link. */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> = completeLater {
        longLinks[intent.data.toString()]?.getQueryParameter("link")?.let { PendingDynamicLinkData(Uri.parse(it)) }
    }

    companion object {
        private const val SHORT_HOST = "https://app-links.example"
        private val singleton by lazy { FirebaseDynamicLinks() }

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = singleton
    }
}

class ShortDynamicLink internal constructor(val shortLink: Uri?, val previewLink: Uri?)

class PendingDynamicLinkData internal constructor(val link: Uri?)
