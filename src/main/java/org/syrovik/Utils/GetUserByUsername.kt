/* Opens the profile of a user known by username (an @mention): ActivityFragment code 22 with "username". */
package org.syrovik.Utils

import android.content.Context
import android.content.Intent
import org.syrovik.ui.fragmentsActivity.ActivityFragment

object GetUserByUsername {
    fun getUsername(username: String, context: Context) {
        context.startActivity(Intent(context, ActivityFragment::class.java).putExtra("fragment", 22).putExtra("username", username))
    }
}
