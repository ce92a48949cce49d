package com.solsaza.ui.schedule

import com.solsaza.logic.calendar.NewAppointmentRequest

/** Calendar request waiting to be handed off, with a callback for when it is done. */
internal data class PendingCalendarHandoff(
    val onDone: () -> Unit,
    val request: NewAppointmentRequest,
)
