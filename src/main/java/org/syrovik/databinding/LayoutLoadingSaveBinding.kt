/* View binding of layout layout_loading_save, as the build tool would generate it. */
package org.syrovik.databinding

import android.view.LayoutInflater
import android.view.View
import org.syrovik.R

class LayoutLoadingSaveBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater) = LayoutLoadingSaveBinding(inflater.inflate(R.layout.layout_loading_save, null, false))
    }
}
