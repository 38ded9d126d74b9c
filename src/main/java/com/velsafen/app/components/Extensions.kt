/*
 * Turns a date into a localized plural phrase such as minutes, hours, days or years ago. The gap
 * from now is measured in whole minutes and checked against each unit in turn.
 */
package com.velsafen.app.components

import com.velsafen.app.MyApplication
import com.velsafen.app.R

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Counts are truncated: 90 minutes gives 1 hour, 800 days gives 2 years. A future date gives a
 * negative count and falls in the minutes branch.
 */
fun Date.formatDateAgo(): String {
    // This is the current moment; its .time, like this date's time, is in epoch milliseconds.
    val c = Calendar.getInstance().time
    val diffAsMinutes = TimeUnit.MILLISECONDS
        .toMinutes(c.time - time)
    // Branches run in order, so each later one sees only gaps the earlier ones refused. For
    // example, 1500 minutes is 25 hours, so the hour test fails and days gives 1.
    return when{
        // The count is passed twice: once to pick the plural form and once as the format argument.
        diffAsMinutes < 60 -> MyApplication.instance.resources
            .getQuantityString(R.plurals.minutes_ago, diffAsMinutes.toInt(), diffAsMinutes.toInt())
        TimeUnit.MINUTES.toHours(diffAsMinutes).let { it < 24 } -> MyApplication.instance.resources
            .getQuantityString(R.plurals.hours_ago, TimeUnit.MINUTES.toHours(diffAsMinutes).toInt(),
                TimeUnit.MINUTES.toHours(diffAsMinutes).toInt())
        // Years are whole days divided by 365 with no leap days, so 730 days gives 2 and 729 gives
        // 1.
        TimeUnit.HOURS.toDays(TimeUnit.MINUTES.toHours(diffAsMinutes)).let { it < 365 } ->
            MyApplication.instance.resources
                .getQuantityString(R.plurals.days_ago,
                    TimeUnit.HOURS.toDays(TimeUnit.MINUTES.toHours(diffAsMinutes)).toInt(),
                    TimeUnit.HOURS.toDays(TimeUnit.MINUTES.toHours(diffAsMinutes)).toInt())
        else -> MyApplication.instance.resources
            .getQuantityString(R.plurals.year_ago,
                TimeUnit.HOURS.toDays(TimeUnit.MINUTES.toHours(diffAsMinutes)).let { it/365 }.toInt(),
                TimeUnit.HOURS.toDays(TimeUnit.MINUTES.toHours(diffAsMinutes)).let { it/365 }.toInt()
            )
    }
}
