/*
 * Orders Appointment values by ascending startTime via compareValues, which ranks a null before
 * any value.
 */
package com.welbelix.solsaza

import com.solsaza.logic.Appointment

private class AppointmentStartTimeComparator : Comparator<Appointment> {
    override fun compare(a: Appointment, b: Appointment): Int =
        compareValues(a.startTime, b.startTime)
}
