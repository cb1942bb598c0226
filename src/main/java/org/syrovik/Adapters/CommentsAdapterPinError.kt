/*
 * Logs the exception message from pinning and shows the same short error toast as the
 * not-same-user case.
 */
package org.syrovik.Adapters

import android.util.Log
import android.widget.Toast

fun CommentsAdapter.pinCommentFailed(e: Exception) {
    Log.d(TAG, "Exception in pinComment > CoroutineScope: ${e.message}")
    Toast.makeText(context.applicationContext, "حدث خطأ يرجى إعادة المحاولة", Toast.LENGTH_SHORT).show()
}
