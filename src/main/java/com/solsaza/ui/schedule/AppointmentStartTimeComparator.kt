/*
 * Orders appointments by ascending start time using compareValues on startTime.
 */
package com.solsaza.ui.schedule

import com.solsaza.logic.Appointment

class AppointmentStartTimeComparator<T> : Comparator<Appointment> {
    override fun compare(
        a: Appointment,
        b: Appointment,
    ): Int = compareValues(a.startTime, b.startTime)
}
