/*
 * Deletes a device calendar event by sid and reports the outcome by toast. Success closes the
 * dialog and then calls onDeleted, while failure leaves the dialog open for a retry.
 */
package com.welbelix.solsaza

import android.content.Context
import android.widget.Toast

import com.solsaza.logic.calendar.CalendarProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun confirmOrphanCalendarEventDelete(
    context: Context,
    onDismissDialog: () -> Unit,
    onDeleted: () -> Unit,
    provider: CalendarProvider,
    sid: String,
) {
    // Only the delete runs on IO, and the toasts that follow resume on the caller's context.
    val ok = withContext(Dispatchers.IO) { provider.deleteDeviceCalendarEventById(sid) }
    if (ok) {
        Toast.makeText(context, "Calendar event deleted", Toast.LENGTH_SHORT).show()
        onDismissDialog()
        onDeleted()
    } else {
        Toast.makeText(
            context,
            "Couldn\u2019t delete that event. Open it in your calendar app or check account sync, then try again.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
