package com.solsaza.logic.calendar

import android.net.Uri
import android.provider.CalendarContract

/** Device-calendar cleanup: lists the events this app created so they can be opened in the calendar app. */
object CleanupLogic {
    /** Keeps only events carrying the app's origin tag ([IndAppointment.isInternal]). */
    fun getSolsaZaTaggedDeviceEvents(appointments: List<IndAppointment>): List<IndAppointment> =
        appointments.filter { it.isInternal }

    /** The event's content URI, for an ACTION_VIEW intent. */
    fun getUri(appointment: IndAppointment): String =
        Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, appointment.systemId.trim()).toString()
}
