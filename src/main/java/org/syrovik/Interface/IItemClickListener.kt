/*
 * Callback for a tap on a row, given the view and position.
 */
package org.syrovik.Interface

import android.view.View

interface IItemClickListener {
    fun onItemClickListener(view: View, position: Int)
}
