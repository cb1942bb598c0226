/*
 * Callback for a long press on a row, given view and position.
 */
package org.syrovik.Interface

import android.view.View

interface IItemLongClickListener {
    fun onItemLongClickListener(view: View, position: Int)
}
