/*
 * Lists the three modes for editing a schedule's recurrence.
 */
package com.welbelix.solsaza.ui.schedule

internal enum class RecurrenceEditorMode {
    WEEKLY_ON_WEEKDAY,
    MONTHLY_NTH_WEEKDAY,
    ADVANCED_RRULE,
}
