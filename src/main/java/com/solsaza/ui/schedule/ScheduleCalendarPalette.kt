/*
 * Holds the schedule colors; Browse day uses job, lead and maint for jobs, leads and other events.
 */
package com.solsaza.ui.schedule

import androidx.compose.ui.graphics.Color

data class ScheduleCalendarPalette(
    val job: Color,
    val jobMuted: Color,
    val lead: Color,
    val maint: Color,
    val open: Color,
    val off: Color,
    val nonWorkMuted: Color,
    val unavailable: Color,
)
