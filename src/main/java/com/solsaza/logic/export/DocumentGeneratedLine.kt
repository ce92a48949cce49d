/*
 * Builds a "Generated on" line from the current local date and time, using the profile's 12-hour
 * or 24-hour clock choice.
 */
package com.solsaza.logic.export

import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.WorkScheduleTime
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object DocumentGeneratedLine {
    fun format(profile: BusinessProfile): String {
        val t = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        // The month comes from the enum name, for example JANUARY becomes "January", whatever the
        // locale.
        val month = t.month.name.lowercase().replaceFirstChar { it.titlecase() }
        // Minutes since midnight, so 14:05 gives 845.
        val mins = t.hour * 60 + t.minute
        val timePart = WorkScheduleTime.formatHm(mins, profile.use24HourClock)
        return "Generated on: ${month} ${t.day}, ${t.year} · $timePart"
    }
}
