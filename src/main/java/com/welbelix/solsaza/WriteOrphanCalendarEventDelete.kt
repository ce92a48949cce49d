/*
 * Deletes a device calendar event by id on the IO dispatcher and toasts the result. Only a
 * successful delete calls onDeleted, and unlike confirmOrphanCalendarEventDelete no dialog
 * callback is involved.
 */
package com.welbelix.solsaza

import android.content.Context
import android.widget.Toast

import com.solsaza.logic.calendar.CalendarProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun writeOrphanCalendarEventDelete(
    context: Context,
    onDeleted: () -> Unit,
    provider: CalendarProvider,
    id: String,
) {
    val ok = withContext(Dispatchers.IO) { provider.deleteDeviceCalendarEventById(id) }
    if (ok) {
        Toast.makeText(context, "Calendar event deleted", Toast.LENGTH_SHORT).show()
        onDeleted()
    } else {
        Toast.makeText(
            context,
            "Couldn\u2019t delete that event. Open it in your calendar app or check account sync, then try again.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
