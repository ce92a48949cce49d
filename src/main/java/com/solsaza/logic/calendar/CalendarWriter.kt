/*
 * Inserts and moves device calendar events directly through the ContentResolver. The ERROR
 * deprecation level makes any Kotlin call to it fail to compile. saveToSystemCalendar builds one
 * Events row whose description is wrapped together with the request's internal id, and returns the
 * new row id. updateEventTime moves an existing row by id. Both turn every exception into null or
 * false instead of throwing.
 */
package com.solsaza.logic.calendar

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract

import com.solsaza.logic.CalendarRegistry

import java.util.TimeZone

/**
 * Main-flow writes use [CalendarInsertIntent]. This legacy ContentResolver path is not wired to UX;
 * calling it is a compile error.
 */
@Deprecated(message = "Do not wire into UX; use CalendarInsertIntent for creates.", level = DeprecationLevel.ERROR)
class CalendarWriter(context: Any) {
    /**
     * A non-Context argument throws ClassCastException at construction.
     */
    private val context: Context = context as Context

    /**
     * Returns the system ID of the inserted event, or null if the insert failed.
     */
    fun saveToSystemCalendar(request: NewAppointmentRequest): String? {
        val resolver = context.contentResolver
        val finalDescription = CalendarRegistry.wrapDescription(request.description, request.internalId)

        val values = ContentValues().apply {
            put(CalendarContract.Events.DTSTART, request.startTimeMillis)
            // DTEND is computed from the duration in minutes, e.g. 30 minutes adds 1,800,000 ms to
            // the start.
            put(CalendarContract.Events.DTEND, request.startTimeMillis + (request.durationMinutes * 60 * 1000L))
            put(CalendarContract.Events.TITLE, request.title)
            put(CalendarContract.Events.DESCRIPTION, finalDescription)
            // Every insert goes into the calendar whose row id is 1.
            put(CalendarContract.Events.CALENDAR_ID, 1) // Fixed calendar id
            // Uses the device's current default zone id when the row is inserted.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)

            // Attach the recurrence rule ONLY if it exists
            request.recurrenceRule?.let {
                put(CalendarContract.Events.RRULE, it)
            }
        }

        return try {
            val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values)
            // The last path segment of the returned URI is the new row id as text; a null URI
            // gives null.
            uri?.lastPathSegment
        } catch (e: Exception) {
            null
        }
    }

    fun updateEventTime(systemId: String, newStartTime: Long): Boolean {
        return try {
            val resolver = context.contentResolver
            // A non-numeric systemId makes toLong throw NumberFormatException, which the catch
            // turns into false.
            val updateUri = android.content.ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, systemId.toLong()
            )

            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, newStartTime)
                // The new end is always two hours (7,200,000 ms) after the new start, whatever the
                // event's previous length.
                put(CalendarContract.Events.DTEND, newStartTime + (2 * 60 * 60 * 1000))
            }

            val rowsUpdated = resolver.update(updateUri, values, null, null)
            rowsUpdated > 0
        } catch (e: Exception) {
            false
        }
    }
}
