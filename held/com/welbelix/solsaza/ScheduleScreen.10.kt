package com.welbelix.solsaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solsaza.logic.Appointment
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.SafetyActionOrchestrator
import java.time.LocalDate

// This part of ScheduleScreen.kt shows the DayDetailInline composable, which lays out the
// day detail and the remove-from-schedule confirmation. The rest of the file holds its other members.
// Used here, declared in other parts:
//   @Composable private fun dayDetailInlineContent(date: LocalDate, workDays: Set<Int>, unavailableIsoDates: Set<String>, use24HourClock: Boolean, quoteContextId: String?, browseOnly: Boolean, calendarRegistry: CalendarRegistry, deviceCalendarBusy: List<IndAppointment>, onDetailDateChange: ((LocalDate) -> Unit)?, scheduleRegistryRevision: Int, hiddenDeviceCalendarEventRevision: Int, onHiddenDeviceCalendarEvent: () -> Unit, onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit, scheduleDeviceCalendarRegistry: RegistryManager, inAppScheduleRevision: Int, palette: ScheduleCalendarPalette, onRequestScheduleMoveQuote: ((String, String) -> Unit)?, onRequestScheduleMoveLead: ((String) -> Unit)?, activeMoveSession: ScheduleMoveSession?, activeMoveSlotIndex: Int, client: BusinessClient, scheduleQuoteChoices: List<Quote>, selectedScheduleQuoteId: String, onSchedule: (LocalDate, String, Long, Int, String) -> Boolean, onDoneBooking: () -> Unit, onScheduleLeadVisit: (LocalDate, Long, Int, String) -> Boolean, infoList: List<String>, onScheduleQuoteChange: (String) -> Unit, onLeadVisitScheduleClearedOnDay: (LocalDate, String) -> Unit, requestRemove: (Pair<LocalDate, Appointment>) -> Unit)

@Composable
private fun DayDetailInline(
    date: LocalDate,
    today: LocalDate,
    quoteContextId: String? = null,
    client: BusinessClient,
    browseOnly: Boolean = false,
    workDays: Set<Int>,
    unavailableIsoDates: Set<String> = emptySet(),
    inAppScheduleRevision: Int = 0,
    infoList: List<String>,
    scheduleQuoteChoices: List<Quote>,
    selectedScheduleQuoteId: String,
    onScheduleQuoteChange: (String) -> Unit,
    onSchedule: (LocalDate, String, Long, Int, String) -> Boolean,
    onScheduleLeadVisit: (LocalDate, Long, Int, String) -> Boolean,
    palette: ScheduleCalendarPalette,
    onDoneBooking: () -> Unit,
    calendarRegistry: CalendarRegistry,
    scheduleRegistryRevision: Int = 0,
    onRemoveScheduleListing: (LocalDate, Appointment) -> Unit = { _, _ -> },
    deviceCalendarBusy: List<IndAppointment> = emptyList(),
    onLeadVisitScheduleClearedOnDay: (LocalDate, String) -> Unit = { _, _ -> },
    onQuoteScheduleClearedOnDay: (LocalDate, String) -> Unit = { _, _ -> },
    use24HourClock: Boolean = false,
    weekStartsOnMonday: Boolean = false,
    onDetailDateChange: ((LocalDate) -> Unit)? = null,
    hiddenDeviceCalendarEventRevision: Int = 0,
    onHiddenDeviceCalendarEvent: () -> Unit = {},
    scheduleDeviceCalendarRegistry: RegistryManager,
    onRequestScheduleMoveQuote: ((String, String) -> Unit)? = null,
    onRequestScheduleMoveLead: ((String) -> Unit)? = null,
    activeMoveSession: ScheduleMoveSession? = null,
    activeMoveSlotIndex: Int = 0,
) {
    // Remembered per onRemoveScheduleListing, so the same lambda instance is handed to
    // SafetyActionOrchestrator across recompositions, and a new one is built when the caller
    // supplies a different callback, so a replaced callback is never left stale. It unpacks the
    // (date, appointment) pair into the two-argument callback. With the default no-op, confirming
    // a removal changes nothing.
    val removeCallback = remember(onRemoveScheduleListing) {
        { candidate: Pair<LocalDate, Appointment> ->
            onRemoveScheduleListing(candidate.first, candidate.second)
        }
    }
    // The content never receives onRemoveScheduleListing itself. It only gets requestRemove from
    // this wrapper, so every removal goes through the confirmation titled below. The content call
    // passes its arguments by position in the declared order. Several neighbours share a type,
    // such as the Int revisions and the two (LocalDate, String) cleared-on-day callbacks. Swapping
    // any of them would still compile but would wire the wrong value.
    SafetyActionOrchestrator(
        requestAction = removeCallback,
        title = "Remove from schedule?",
        bodyText = {
            "Remove this event from the internal schedule? This does not delete device calendar events."
        },
    ) { requestRemove ->
        dayDetailInlineContent(
            date, workDays, unavailableIsoDates, use24HourClock, quoteContextId, browseOnly,
            calendarRegistry, deviceCalendarBusy, onDetailDateChange, scheduleRegistryRevision,
            hiddenDeviceCalendarEventRevision, onHiddenDeviceCalendarEvent, onQuoteScheduleClearedOnDay,
            scheduleDeviceCalendarRegistry, inAppScheduleRevision, palette, onRequestScheduleMoveQuote,
            onRequestScheduleMoveLead, activeMoveSession, activeMoveSlotIndex, client, scheduleQuoteChoices,
            selectedScheduleQuoteId, onSchedule, onDoneBooking, onScheduleLeadVisit, infoList,
            onScheduleQuoteChange, onLeadVisitScheduleClearedOnDay, requestRemove
        )
    }
}
