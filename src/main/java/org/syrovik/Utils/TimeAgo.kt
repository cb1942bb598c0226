/*
 * Turns a past moment (epoch milliseconds) into the app's Arabic "time ago" text, from "منذ لحظات"
 * (under a minute) through minutes, hours, days and months to years.
 */
package org.syrovik.Utils

import java.util.concurrent.TimeUnit

class TimeAgo {

    fun covertTimeToText(time: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - time).coerceAtLeast(0)
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        return when {
            minutes < 1 -> "منذ لحظات"
            hours < 1 -> "منذ $minutes دقيقة"
            days < 1 -> "منذ $hours ساعة"
            days < 30 -> "منذ $days يوم"
            days < 365 -> "منذ ${days / 30} شهر"
            else -> "منذ ${days / 365} سنة"
        }
    }
}
