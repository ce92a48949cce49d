/*
 * Reads and deletes device calendar events through the Context's ContentResolver.
 * fetchDeviceAppointments turns Events rows whose DTSTART falls in an inclusive range into
 * IndAppointment values, and sets isInternal with CalendarRegistry.verifyOrigin on each
 * description. The tagged-delete method first checks both calendar permissions. It then collects
 * the ids of rows that verifyOrigin accepts in the same range and removes them one at a time
 * through deleteDeviceCalendarEventById. The count it returns is the number of successful deletes.
 */
package com.solsaza.logic.calendar

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract

import androidx.core.content.ContextCompat

import com.solsaza.logic.CalendarRegistry

class CalendarProvider(context: Any) {
    /**
     * The constructor takes Any, so a non-Context argument fails here with ClassCastException when
     * the object is built.
     */
    private val context: Context = context as Context

    fun fetchDeviceAppointments(startTime: Long, endTime: Long): List<IndAppointment> {
        val list = mutableListOf<IndAppointment>()
        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.ALL_DAY
        )
        // Only the start time is filtered, so an event that begins before startTime is left out
        // even if it runs into the range; both bounds are inclusive.
        val selection = "${CalendarContract.Events.DTSTART} >= ? AND ${CalendarContract.Events.DTSTART} <= ?"
        val selectionArgs = arrayOf(startTime.toString(), endTime.toString())

        // This path checks no permission. A null cursor gives an empty list, and use closes the
        // cursor even if mapping throws.
        context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null
        )?.use { cursor ->
            val idIdx = cursor.getColumnIndex(CalendarContract.Events._ID)
            val titleIdx = cursor.getColumnIndex(CalendarContract.Events.TITLE)
            val startIdx = cursor.getColumnIndex(CalendarContract.Events.DTSTART)
            val endIdx = cursor.getColumnIndex(CalendarContract.Events.DTEND)
            val descIdx = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)
            val allDayIdx = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)

            while (cursor.moveToNext()) {
                val desc = if (cursor.isNull(descIdx)) null else cursor.getString(descIdx)
                val start = cursor.getLong(startIdx)
                val end = cursor.getLong(endIdx)
                // A missing or non-positive length becomes one hour, e.g. start 1,000,000 and end
                // 1,000,000 give finalEnd 4,600,000.
                val finalEnd = if (end > start) end else start + (60 * 60 * 1000)
                val isInternal = CalendarRegistry.verifyOrigin(desc)
                val allDay = allDayIdx >= 0 && cursor.getInt(allDayIdx) != 0

                list.add(
                    IndAppointment(
                        title = cursor.getString(titleIdx) ?: "No Title",
                        startTime = start,
                        endTime = finalEnd,
                        isInternal = isInternal,
                        systemId = cursor.getString(idIdx) ?: "",
                        allDay = allDay
                    )
                )
            }
        }
        return list
    }

    /**
     * Removes Nivo78 Ops–tagged [CalendarContract.Events] inside [startTime]..[endTime] (inclusive),
     * using [CalendarRegistry.verifyOrigin] on the event description. Never deletes untagged events.
     */
    fun deleteSolsaZaTaggedDeviceEventsInRange(startTime: Long, endTime: Long): Int {
        // Without either permission this returns 0 before querying, so the result looks the same
        // as "nothing tagged in range".
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return 0
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return 0
        }
        val projection = arrayOf(CalendarContract.Events._ID, CalendarContract.Events.DESCRIPTION)
        val selection = "${CalendarContract.Events.DTSTART} >= ? AND ${CalendarContract.Events.DTSTART} <= ?"
        val selectionArgs = arrayOf(startTime.toString(), endTime.toString())
        val idsToDelete = ArrayList<Long>(32)
        // Query failures are ignored; whatever ids were collected are still deleted
        runCatching {
            // The query and the deletes are kept apart, so rows are never removed while the cursor
            // is still open.
            context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndex(CalendarContract.Events._ID)
                val descIdx = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)
                // If either column is missing, return@use leaves the lambda with no ids, and the
                // method returns 0.
                if (idIdx < 0 || descIdx < 0) return@use
                while (cursor.moveToNext()) {
                    val desc = if (cursor.isNull(descIdx)) null else cursor.getString(descIdx)
                    if (!CalendarRegistry.verifyOrigin(desc)) continue
                    val id = cursor.getLong(idIdx)
                    // Ids of zero or below are skipped, so they never reach the delete call.
                    if (id > 0L) idsToDelete.add(id)
                }
            }
        }
        var removed = 0
        for (id in idsToDelete) {
            // Each delete is its own provider call, and failed ones are simply not counted, so the
            // result can be less than the number of ids collected.
            if (deleteDeviceCalendarEventById(id.toString())) removed += 1
        }
        return removed
    }

    /** Removes a device-calendar event row by id. Caller must hold WRITE_CALENDAR. */
    fun deleteDeviceCalendarEventById(eventId: String): Boolean {
        // Whitespace is trimmed, so " 42 " becomes 42. Text that is not a number returns false
        // without touching the provider.
        val id = eventId.trim().toLongOrNull() ?: return false
        return try {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)
            // True only when at least one row was removed. Any exception, such as a
            // SecurityException, becomes false.
            context.contentResolver.delete(uri, null, null) > 0
        } catch (_: Exception) {
            false
        }
    }
}
