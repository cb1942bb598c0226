/* Stand-in for MPAndroidChart's pie data (see ../charts/PieChart.kt): the slices and how their values show. */
package com.github.mikephil.charting.data

import android.graphics.Color
import android.graphics.Typeface
import com.github.mikephil.charting.formatter.PercentFormatter

class PieEntry(val value: Float, val label: String)

class PieDataSet(val entries: List<PieEntry>, val label: String) {
    var colors: List<Int> = listOf(Color.GRAY)
}

class PieData(val dataSet: PieDataSet) {
    internal var drawValues = true
    internal var valueFormatter: PercentFormatter? = null
    internal var valueTextSize = 12f
    internal var valueTextColor = Color.BLACK
    internal var valueTypeface: Typeface? = null

    fun setDrawValues(enabled: Boolean) {
        drawValues = enabled
    }

    /**
     * Accepts only a PercentFormatter here; MPAndroidChart's PieData takes any ValueFormatter.
     */
    fun setValueFormatter(formatter: PercentFormatter) {
        valueFormatter = formatter
    }

    fun setValueTextSize(size: Float) {
        valueTextSize = size
    }

    fun setValueTextColor(color: Int) {
        valueTextColor = color
    }

    fun setValueTypeface(typeface: Typeface?) {
        valueTypeface = typeface
    }
}
