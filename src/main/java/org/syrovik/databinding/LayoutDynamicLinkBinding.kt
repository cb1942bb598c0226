/*
 * View binding of layout layout_dynamic_link, as the build tool would generate it: the views of
 * the share-link dialog.
 */
package org.syrovik.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.syrovik.R

class LayoutDynamicLinkBinding private constructor(val root: View) {
    val tvCratingDynamicLink: TextView = root.findViewById(R.id.tvCratingDynamicLink)
    val tvDynamicLink: TextView = root.findViewById(R.id.tvDynamicLink)
    val btnCopyLink: Button = root.findViewById(R.id.btnCopyLink)
    val progressCratingDynamicLink: ProgressBar = root.findViewById(R.id.progressCratingDynamicLink)

    companion object {
        fun inflate(inflater: LayoutInflater) = LayoutDynamicLinkBinding(inflater.inflate(R.layout.layout_dynamic_link, null, false))
    }
}
