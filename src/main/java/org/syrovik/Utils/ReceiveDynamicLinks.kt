/*
 * Opens what a link that the app shared points to. The link resolves to its deep link,
 * Common.WEB_SITE + "?id=<id>+<kind>": kind 4 is a profile (code 22 with "uid"), kind 5 a post
 * (code 31 with "post_id"). A link that does not resolve opens in the browser.
 */
package org.syrovik.Utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import org.syrovik.ui.fragmentsActivity.ActivityFragment

class ReceiveDynamicLinks {

    fun receiveDynamicLinks(context: Context, intent: Intent, url: String) {
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnCompleteListener { task ->
            val deepLink = if (task.isSuccessful) task.result?.link?.toString() else null
            // The id and its kind are joined by "+", which a query value may carry as a space.
            val target = deepLink?.substringAfter("?id=", "")?.split('+', ' ')
            val screen = when (target?.getOrNull(1)) {
                "4" -> Intent(context, ActivityFragment::class.java).putExtra("fragment", 22).putExtra("uid", target[0])
                "5" -> Intent(context, ActivityFragment::class.java).putExtra("fragment", 31).putExtra("post_id", target[0])
                else -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            context.startActivity(screen)
        }
    }
}
