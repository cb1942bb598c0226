/* Stand-in for MPAndroidChart's ColorTemplate (see ../charts/PieChart.kt): ready sets of slice colours. */
package com.github.mikephil.charting.utils

import android.graphics.Color

object ColorTemplate {
    @JvmField
    val MATERIAL_COLORS = intArrayOf(Color.rgb(46, 204, 113), Color.rgb(241, 196, 15), Color.rgb(231, 76, 60), Color.rgb(52, 152, 219))

    @JvmField
    val VORDIPLOM_COLORS = intArrayOf(Color.rgb(192, 255, 140), Color.rgb(255, 247, 140), Color.rgb(255, 208, 140), Color.rgb(140, 234, 255), Color.rgb(255, 140, 157))
}
