/*
 * Logs the pin-limit case and shows a long toast through the application context.
 */
package org.syrovik.Adapters

import android.util.Log
import android.widget.Toast

fun CommentsAdapter.pinCommentOverLimit() {
    Log.d(TAG, "pinned size is 2")
    Toast.makeText(context.applicationContext, "يسمح لك بتثبيت 2 تعليق كحد أقصى. يرجى إلغاء التثبيت السابق", Toast.LENGTH_LONG).show()
}
