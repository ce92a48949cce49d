/*
 * Names the three modes a recurrence editor can be in.
 */
package com.solsaza.ui.screens

internal enum class RecurrenceEditorMode {
    WEEKLY_ON_WEEKDAY,
    MONTHLY_NTH_WEEKDAY,
    ADVANCED_RRULE,
}
