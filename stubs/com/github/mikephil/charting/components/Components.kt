/* Stand-in for MPAndroidChart's chart components (see ../charts/PieChart.kt): the legend and the description. */
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.Typeface

class Description {
    var isEnabled = true
}

class Legend {
    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    enum class LegendOrientation { HORIZONTAL, VERTICAL }

    /**
     * This stub's PieChart ignores these, unlike MPAndroidChart, which places the legend by them.
     */
    var verticalAlignment = LegendVerticalAlignment.BOTTOM
    var horizontalAlignment = LegendHorizontalAlignment.LEFT
    var orientation = LegendOrientation.HORIZONTAL
    var isEnabled = true
    var textColor = Color.BLACK
    var typeface: Typeface? = null
    internal var drawInside = false

    fun setDrawInside(drawInside: Boolean) {
        this.drawInside = drawInside
    }
}
