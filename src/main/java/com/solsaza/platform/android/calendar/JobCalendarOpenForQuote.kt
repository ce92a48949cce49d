/*
 * Finds the device calendar event for a scheduled job quote and opens it, editor first, so the
 * user can remove it. resolveMatchingEventId limits a CalendarProvider query to one local day. It
 * then picks the first internal event whose JOB: title parses back to the quote id.
 * tryOpenMatchingEventForRemoval hands that id to CalendarEventOpenIntent.openPreferEditFirst. A
 * missing input, a denied permission, a failed parse or no match gives false.
 */
package com.solsaza.platform.android.calendar

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.calendar.CalendarProvider
import java.time.LocalDate
import java.time.ZoneId

object JobCalendarOpenForQuote {

    private fun resolveMatchingEventId(context: Context, quoteId: String, scheduleDayIso: String?): Long? {
        // Only the first ten characters are parsed as a yyyy-MM-dd date, so any trailing time part
        // is ignored; shorter or unparsable values give null.
        val day = scheduleDayIso?.trim()?.takeIf { it.length >= 10 } ?: return null
        val qid = quoteId.trim()
        if (qid.isEmpty()) return null
        // Without READ_CALENDAR the query is skipped and the result is null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val zone = ZoneId.systemDefault()
        val localDate = runCatching { LocalDate.parse(day.substring(0, 10)) }.getOrNull() ?: return null
        val startMillis = localDate.atStartOfDay(zone).toInstant().toEpochMilli()
        // The window runs from local midnight to one millisecond before the next local midnight in
        // the system zone, so a 23- or 25-hour day is still covered whole.
        val endMillis = localDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L
        val provider = CalendarProvider(context)
        val appts = provider.fetchDeviceAppointments(startMillis, endMillis)
        // If several events that day carry the same quote id, only the first returned is used.
        val match = appts.firstOrNull {
            it.isInternal &&
                it.title.trim().startsWith("JOB:") &&
                JobScheduleRules.parseQuoteIdFromJobTitle(it.title.trim()) == qid
        } ?: return null
        // systemId is text, so a non-numeric value gives null and nothing is opened.
        return match.systemId.trim().toLongOrNull()
    }

    /**
     * When a schedule day and quote id match an internal JOB event on the device, open that event
     * in Calendar, preferring EDIT over VIEW.
     *
     * @return true if an activity was started.
     */
    fun tryOpenMatchingEventForRemoval(
        context: Context,
        quoteId: String,
        scheduleDayIso: String?,
    ): Boolean {
        val id = resolveMatchingEventId(context, quoteId, scheduleDayIso) ?: return false
        return CalendarEventOpenIntent.openPreferEditFirst(context, id)
    }
}
