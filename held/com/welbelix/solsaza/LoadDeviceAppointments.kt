/*
 * Fetches device calendar appointments from yesterday's local midnight through the end of the
 * 119th day ahead. It returns an empty list without calendar read permission and drops titles that
 * indCalendarTitleExclusion.isPersonalCalendarExclusion accepts.
 */
package com.welbelix.solsaza

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.solsaza.logic.calendar.CalendarProvider
import com.solsaza.logic.calendar.IndAppointment

import java.time.LocalDate
import java.time.ZoneId

private suspend fun loadDeviceAppointments(context: Context): List<IndAppointment> {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
        return emptyList()
    }
    val zone = ZoneId.systemDefault()
    val start = LocalDate.now().minusDays(1)
        .atStartOfDay(zone)
        .toInstant()
        .toEpochMilli()
    // Subtracting one millisecond ends the range just before day 120 begins, so that day is left
    // out.
    val end = LocalDate.now().plusDays(120)
        .atStartOfDay(zone)
        .toInstant()
        .toEpochMilli() - 1
    return CalendarProvider(context).fetchDeviceAppointments(start, end)
        .filter { !indCalendarTitleExclusion.isPersonalCalendarExclusion(it.title) }
}
