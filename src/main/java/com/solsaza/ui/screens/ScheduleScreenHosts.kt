package com.solsaza.ui.screens

import androidx.compose.runtime.Composable
import com.solsaza.logic.ClientManager
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.calendar.NewAppointmentRequest

/**
 * Named, typed bundle of schedule screen callbacks.
 */
data class ScheduleScreenHosts(
    /** Opaque platform context object. */
    val platformContext: Any,

    /** Short status/toast line for schedule actions. */
    val showToast: (String) -> Unit = {},

    /** Requests READ_CALENDAR. */
    val requestReadCalendarPermission: () -> Unit = {},

    /** Whether READ_CALENDAR is granted. */
    val hasReadCalendarPermission: () -> Boolean = { false },

    /** Launch Android Calendar insert UI for the configured request. */
    val launchCalendarInsert: (NewAppointmentRequest) -> Boolean = { false },

    /** Open one Android Calendar event by event id. */
    val openCalendarEvent: (String) -> Boolean = { false },

    /** Register system Back while this screen is shown. */
    val systemBackHandler: @Composable (Boolean, () -> Unit) -> Unit = { _, _ -> },

    /** Confirmation UI for deleting a calendar event that is no longer backed by the calendar. */
    val orphanCalendarEventDeleteDialog: @Composable (String?, () -> Unit, () -> Unit) -> Unit = { _, _, _ -> },

    /** Supplies the registry manager; defaults to [ClientManager.registryManager]. */
    val ensureRegistryManager: () -> RegistryManager? = { ClientManager.registryManager }
)
