/*
 * Opens an existing device calendar event, identified by its Events row id, in whichever app can
 * handle it. Both functions build the event's content URI and try two intents in a fixed order.
 * They start the first intent that resolves to an activity and return true, or return false
 * without starting anything when neither resolves.
 */
package com.solsaza.platform.android.calendar

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract

object CalendarEventOpenIntent {

    fun openInCalendarApp(context: Context, eventId: Long): Boolean {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val candidates = listOf(
            Intent(Intent.ACTION_VIEW).setData(uri),
            Intent(Intent.ACTION_EDIT).setData(uri),
        )
        for (intent in candidates) {
            if (intent.resolveActivity(context.packageManager) != null) {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
                // an Activity keeps the launch in its own task.
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return true
            }
        }
        return false
    }

    /**
     * Runs the same search with EDIT tried before VIEW, so an editor is preferred when one exists.
     */
    fun openPreferEditFirst(context: Context, eventId: Long): Boolean {
        val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
        val candidates = listOf(
            Intent(Intent.ACTION_EDIT).setData(uri),
            Intent(Intent.ACTION_VIEW).setData(uri),
        )
        for (intent in candidates) {
            if (intent.resolveActivity(context.packageManager) != null) {
                if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return true
            }
        }
        return false
    }
}
