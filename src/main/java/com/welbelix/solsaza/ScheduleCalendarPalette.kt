/*
 * Bundles eight schedule calendar colors into one value that data-class equality and copy treat as
 * a set.
 */
package com.welbelix.solsaza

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
