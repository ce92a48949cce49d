/*
 * Prefills the system calendar's new-event screen from a NewAppointmentRequest so that the user
 * saves the event in the calendar app. buildInsertIntent computes the end time, builds the
 * description, adds a normalized recurrence rule when one is present, and returns the intent only
 * if some activity resolves it. launch starts that intent and returns false both when no handler
 * exists and when starting throws.
 */
package com.solsaza.platform.android.calendar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.calendar.NewAppointmentRequest
import java.util.TimeZone

/**
 * Launches the system Calendar **insert** flow (no WRITE_CALENDAR).
 */
object CalendarInsertIntent {

    /**
     * Same insert intent [launch] uses, or null if no Activity can handle the INSERT action.
     */
    fun buildInsertIntent(context: Context, request: NewAppointmentRequest): Intent? {
        // The end is the start plus the duration in milliseconds. For example, 90 minutes from
        // 1_000_000 ends at 1_000_000 + 90 * 60_000 = 6_400_000. The Long literal keeps the
        // product in Long arithmetic.
        val end = request.startTimeMillis + request.durationMinutes * 60_000L
        // The description sent to the calendar is built from both the user text and internalId.
        val desc = CalendarRegistry.wrapDescription(request.description, request.internalId)
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, request.title)
            .putExtra(CalendarContract.Events.DESCRIPTION, desc)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, request.startTimeMillis)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
            .putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        // The RRULE extra is set only when normalization gives a non-empty string; a null or empty
        // result leaves the event non-recurring.
        val rrule = ScheduleRecurrence.normalizeOrNull(request.recurrenceRule)
        if (!rrule.isNullOrEmpty()) {
            intent.putExtra(CalendarContract.Events.RRULE, rrule)
        }
        // The new-task flag is added only after the intent resolves, and only for a non-Activity
        // context.
        return intent.takeIf { it.resolveActivity(context.packageManager) != null }?.also { refined ->
            if (context !is Activity) refined.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * @return true if the insert activity was started.
     */
    fun launch(context: Context, request: NewAppointmentRequest): Boolean {
        val intent = buildInsertIntent(context, request) ?: return false
        return try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
