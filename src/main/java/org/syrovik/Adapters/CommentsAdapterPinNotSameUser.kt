/*
 * Logs the not-same-user case and shows a short generic error toast through the application
 * context.
 */
package org.syrovik.Adapters

import android.util.Log
import android.widget.Toast

fun CommentsAdapter.pinCommentNotOwner() {
    Log.d(TAG, "not same user")
    Toast.makeText(context.applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
}
