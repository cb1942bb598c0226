/*
 * Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting), which no registry serves:
 * a view that draws one slice per entry of its data, sized by the entry's share of the total and
 * coloured from the data set's colours, with an optional hole, the values (as percentages when
 * asked) and a legend of the entries' labels. animateY grows the slices from nothing.
 */
package com.github.mikephil.charting.charts

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var isDrawHoleEnabled = true
    var data: PieData? = null
    /**
     * This stub never draws the description, while MPAndroidChart draws an enabled description in
     * a corner of the chart.
     */
    val description = Description()
    val legend = Legend()
    internal var usePercentValues = false
    private var entryLabelTextSize = 13f
    private var centerTextSize = 12f
    private var centerTextColor = Color.BLACK
    private var holeColor = Color.WHITE
    /**
     * This is stored but never read in this stub, whereas MPAndroidChart draws each entry's label
     * on its slice while it is true, its default.
     */
    private var drawEntryLabels = true
    private var phase = 1f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    fun setUsePercentValues(enabled: Boolean) {
        usePercentValues = enabled
    }

    fun setEntryLabelTextSize(size: Float) {
        entryLabelTextSize = size
    }

    fun setCenterTextSize(size: Float) {
        centerTextSize = size
    }

    fun setCenterTextColor(color: Int) {
        centerTextColor = color
    }

    fun setHoleColor(color: Int) {
        holeColor = color
    }

    fun setDrawEntryLabels(enabled: Boolean) {
        drawEntryLabels = enabled
    }

    fun animateY(durationMillis: Int, easing: Easing.EasingFunction) {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMillis.toLong()
            setInterpolator { easing.getInterpolation(it) }
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pieData = data ?: return
        val entries = pieData.dataSet.entries
        val total = entries.sumOf { it.value.toDouble() }.toFloat()
        val legendWidth = if (legend.isEnabled) width * 0.45f else 0f
        val size = min(width - legendWidth, height.toFloat()) - 8 * density
        if (size <= 0) return
        val box = RectF(4 * density, (height - size) / 2, 4 * density + size, (height + size) / 2)
        val colors = pieData.dataSet.colors
        var start = -90f
        paint.textSize = pieData.valueTextSize * density
        paint.typeface = pieData.valueTypeface
        entries.forEachIndexed { index, entry ->
            val sweep = if (total > 0) 360f * entry.value / total * phase else 0f
            paint.style = Paint.Style.FILL
            paint.color = colors[index % colors.size]
            canvas.drawArc(box, start, sweep, true, paint)
            if (pieData.drawValues && entry.value > 0) {
                val middle = Math.toRadians((start + sweep / 2).toDouble())
                val radius = size * 0.38f
                val value = if (usePercentValues) 100f * entry.value / total else entry.value
                paint.color = pieData.valueTextColor
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(pieData.valueFormatter?.getFormattedValue(value) ?: value.toString(),
                    box.centerX() + radius * cos(middle).toFloat(), box.centerY() + radius * sin(middle).toFloat(), paint)
            }
            start += sweep
        }
        if (isDrawHoleEnabled) {
            paint.color = holeColor
            canvas.drawCircle(box.centerX(), box.centerY(), size * 0.25f, paint)
        }
        // The legend always sits as a vertical list on the right 45% of the view, whatever its
        // alignment and orientation; MPAndroidChart lays it out by those settings.
        if (legend.isEnabled) {
            paint.textSize = entryLabelTextSize * density
            paint.typeface = legend.typeface
            paint.textAlign = Paint.Align.LEFT
            val line = paint.textSize * 1.6f
            var y = height / 2f - line * (entries.size - 1) / 2
            entries.forEachIndexed { index, entry ->
                paint.color = colors[index % colors.size]
                canvas.drawCircle(width - legendWidth + 6 * density, y - paint.textSize / 3, 4 * density, paint)
                paint.color = legend.textColor
                canvas.drawText(entry.label, width - legendWidth + 14 * density, y, paint)
                y += line
            }
        }
    }
}
