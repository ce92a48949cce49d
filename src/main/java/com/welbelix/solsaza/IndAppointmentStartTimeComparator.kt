/*
 * Orders IndAppointment values by ascending startTime via compareValues, which ranks a null before
 * any value.
 */
package com.welbelix.solsaza

import com.solsaza.logic.calendar.IndAppointment

private class IndAppointmentStartTimeComparator : Comparator<IndAppointment> {
    override fun compare(a: IndAppointment, b: IndAppointment): Int =
        compareValues(a.startTime, b.startTime)
}
