/* Stand-in for MPAndroidChart's PercentFormatter (see ../charts/PieChart.kt): a slice's share as "12.5 %". */
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.charts.PieChart
import java.text.DecimalFormat

class PercentFormatter(private val chart: PieChart) {
    private val format = DecimalFormat("###,###,##0.0")

    fun getFormattedValue(value: Float): String = format.format(value) + if (chart.usePercentValues) " %" else ""
}
