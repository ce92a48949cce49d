/*
 * Renders the inline detail card for a tapped calendar day, where the user picks a job or quote,
 * steps through suggested open slots and books, moves or cancels visits. Suggestions come from
 * ScheduleSuggestionEngine, fed with the profile's clamped job, trip and buffer minutes plus
 * device-calendar busy slots; a local index walks through them, and the day of the current
 * suggestion is reported back through onDetailDateChange. The card holds only its own remembered
 * UI state and hands every change upward through callbacks: onSchedule or onScheduleLeadVisit to
 * book, the move and remove callbacks to edit visits. An active ScheduleMoveSession adds confirm
 * or cancel actions and a "Moving" banner. In browse mode no suggestions are built and the card
 * ends after the job picker.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.AppTimeFormat
import com.welbelix.solsaza.ui.cardElevated
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleSuggestionEngine
import java.time.LocalDate
import java.util.Locale
import kotlin.collections.emptyList
import kotlin.ranges.coerceIn
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toKotlinLocalDate

/**
 * Stateless toward the caller apart from remembered UI state: it reads the registries and profile,
 * and every booking, move, removal or date change leaves through a callback. The revision Int
 * parameters take part in recomposition, and scheduleRegistryRevision is also a remember key that
 * forces the day's appointment list to be rebuilt when the registry changes in place.
 */
@Composable
fun dayDetailInlineContent(


    date: LocalDate,


    workDays: Set<Int>,


    unavailableIsoDates: Set<String>,


    use24HourClock: Boolean,


    quoteContextId: String,


    browseOnly: Boolean,


    calendarRegistry: CalendarRegistry,


    deviceCalendarBusy: List<ScheduleSuggestionEngine.BusySlot>,


    onDetailDateChange: (LocalDate) -> Unit,


    scheduleRegistryRevision: Int,


    hiddenDeviceCalendarEventRevision: Int,


    onHiddenDeviceCalendarEvent: () -> Unit,


    onQuoteScheduleClearedOnDay: (ScheduleMoveSession, BusinessClient) -> Unit,


    scheduleDeviceCalendarRegistry: RegistryManager,


    inAppScheduleRevision: Int,


    palette: ScheduleCalendarPalette,


    onRequestScheduleMoveQuote: (Appointment, BusinessClient) -> Unit,


    onRequestScheduleMoveLead: (Appointment) -> Unit,


    activeMoveSession: ScheduleMoveSession?,


    activeMoveSlotIndex: Int,


    client: BusinessClient,


    scheduleQuoteChoices: List<BusinessClient>,


    selectedScheduleQuoteId: String,


    onSchedule: (Long, String, Int, Int, Boolean) -> Unit,


    onDoneBooking: () -> Unit,


    onScheduleLeadVisit: (String, Long, String, Int) -> Unit,
    infoList: List<String>,


    onScheduleQuoteChange: (String) -> Unit,


    onLeadVisitScheduleClearedOnDay: (VisitSchedule, VisitSchedule) -> Unit,


    requestRemove: (Appointment) -> Unit,


) {


    val context = LocalContext.current
    val pendingInAppBookingUnschedule = remember { mutableStateOf<Appointment?>(null) }
    // The ISO day number runs Monday = 1 to Sunday = 7, so workDays must hold ISO numbers; a
    // tapped Wednesday gives 3 and is a work day only if 3 is in the set.
    val tappedIsoDow = date.toKotlinLocalDate().dayOfWeek.isoDayNumber
    val isWorkDay = tappedIsoDow in workDays
    // LocalDate.toString() yields the ISO-8601 year-month-day text, so unavailableIsoDates must
    // use that exact form for the membership test to match.
    val dayUnavailable = date.toString() in unavailableIsoDates
    // Jobs can be booked only on a work day that is not also marked unavailable; this flag gates
    // the confirm actions, both booking buttons and the site label further down.
    val canScheduleJobs = isWorkDay && !dayUnavailable
    val profile = ProfileManager.profile
    // Rebuilt only when the 12/24-hour setting flips, so the formatter is not recreated on every
    // recomposition.
    val timeFmt =
        remember(use24HourClock) { AppTimeFormat.timeFormatter(use24HourClock) }
    val zone = remember { java.time.ZoneId.systemDefault() }
    // Keyed on date, so picking another day resets the edited value to the profile default.
    // Defaults are clamped: a stored job length of 0 becomes 1 and 2000 becomes 1440, the length
    // of a full day.
    val jobMinutes = remember(date) { mutableStateOf(profile.defaultJobDurationMinutes.coerceIn(1, 1440)) }
    // Trip minutes each way are clamped to 0..480, so a negative default becomes 0 and 600 becomes
    // 480.
    val tripMinutes = remember(date) { mutableStateOf(profile.defaultTripMinutesEachWay.coerceIn(0, 480)) }
    val bufferMinutes = remember(date) { mutableStateOf(profile.interimBufferMinutes.coerceIn(0, 480)) }
    // Index into suggestions for the slot currently shown. It is not keyed, so the two
    // LaunchedEffects below are what pull it back to 0.
    val suggestionIndex = remember { mutableIntStateOf(0) }
    val recurrence = remember { mutableStateOf<ScheduleRecurrence?>(null) }
    val showCustomRecurrence = remember { mutableStateOf(false) }
    // Keyed on both the quote context and the date, so the duration controls fold away whenever
    // either changes.
    val showJobDurationControls = remember(quoteContextId, date) { mutableStateOf(false) }

    // Every input of the engine is a key, so editing job, trip or buffer minutes through
    // InteriorSchedulingControls rebuilds the list right away. In browse mode it stays empty,
    // which leaves currentSuggestion null and hides the whole booking block.
    val suggestions = remember(
        browseOnly,
        date,
        workDays,
        calendarRegistry,
        profile,
        jobMinutes.value,
        tripMinutes.value,
        bufferMinutes.value,
        deviceCalendarBusy,
        unavailableIsoDates,
    ) {
        if (browseOnly) {
            emptyList()
        } else {
            // The search starts from the first work day found by the engine from the tapped date
            // rather than from the tapped date itself, so a suggestion can fall on a later day
            // than the one tapped.
            val anchor = ScheduleSuggestionEngine.firstAnchorWorkDay(
                date.toKotlinLocalDate(),
                workDays,
            )
            ScheduleSuggestionEngine.generateSuggestions(
                anchor,
                workDays,
                calendarRegistry,
                profile,
                jobMinutes.value,
                tripMinutes.value,
                bufferMinutes.value,
                deviceCalendarBusy,
                unavailableIsoDates,
                emptyList(),
            )
        }
    }
    // Any edit to the durations, or a new date, sends the user back to the first suggestion,
    // because the old index points into a list that has been rebuilt.
    LaunchedEffect(jobMinutes.value, tripMinutes.value, bufferMinutes.value, date) {
        suggestionIndex.intValue = 0
    }
    // Covers the list shrinking under the current index: with index 3 and a new size of 2, the
    // index returns to 0. An empty list is left alone, since getOrNull already gives null there.
    LaunchedEffect(suggestions.size) {
        if (suggestions.isNotEmpty() && suggestionIndex.intValue >= suggestions.size) {
            suggestionIndex.intValue = 0
        }
    }
    val currentSuggestion = suggestions.getOrNull(suggestionIndex.intValue)
    // Falls back to the tapped date when there is no suggestion, so the outer calendar still has a
    // day to highlight.
    val previewDate =
        currentSuggestion?.dayDateString?.let { LocalDate.parse(it) } ?: date
    // Reports the previewed day to the parent each time it or the tapped date changes, which keeps
    // the outer calendar on the day of the suggestion being shown.
    LaunchedEffect(previewDate, date) {
        onDetailDateChange(previewDate)
    }
    // The appointments are taken from the suggestion's day, not the tapped day, and sorted by the
    // text of timeString. With no suggestion the list is empty.
    val dayAppointments =
        remember(currentSuggestion, scheduleRegistryRevision, calendarRegistry) {
            currentSuggestion?.let { s ->
                calendarRegistry.getAppointmentsForDate(s.dayDateString).sortedBy { it.timeString }
            } ?: emptyList()
        }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cardElevated,
    ) {
        Column(Modifier.padding(16.dp)) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(date.accessibleDayHeadline(Locale.getDefault()), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                    // The "Today" badge appears only when the current suggestion falls on the
                    // tapped date itself.
                    if (currentSuggestion?.dayDateString == date.toString()) Surface(shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),) {
                        Text("Today", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.primary,)
                    }
                }

                when { browseOnly -> {}

                    // This branch runs only when a quote is in context and any active move is not
                    // a lead-visit move. myMove is the session only when it moves this same
                    // quote's appointment; otherwise nothing is shown here.
                    quoteContextId.isNotEmpty() && activeMoveSession?.isLeadVisitMove != true -> { val myMove =
                        activeMoveSession?.takeIf {
                                    !it.isLeadVisitMove && it.appointmentId == quoteContextId
                        }

                        when { myMove == null -> {}

                            activeMoveSlotIndex == 2 -> {}

                            // On a bookable day the confirm actions are shown. Their cancel first
                            // removes the device-calendar mapping, but only when the client has
                            // both a non-blank scheduled date and a non-blank job number, and then
                            // always reports the cleared schedule through
                            // onQuoteScheduleClearedOnDay.
                            canScheduleJobs -> { quoteScheduleDay(myMove, date)

                                ScheduleSlotConfirmActions(context = context,
                                    onCancel = { client.scheduledDateString?.trim()?.takeIf { it.isNotEmpty() }?.let {
                                                // Inside this lambda `it` is still the trimmed
                                                // scheduled date from the outer let, because the
                                                // inner let names its parameter jobNum. The mapping
                                                // purpose is built for the next visit ordinal, the
                                                // current visit count plus one.
                                                client.jobNumber.trim().takeIf { it.isNotEmpty() }?.let { jobNum ->
                                                    val purpose = visitCalendarPurpose(currentVisit = null,
                                                        requestedLineItemIndex = null,
                                                        requestedLeadVisitId = null,
                                                        nextOrdinal = client.scheduledVisits.size + 1,)
                                                    scheduleDeviceCalendarRegistry.removeExternalMapping(it, jobNum, purpose,)
                                        }
                                    }
                                    onQuoteScheduleClearedOnDay(myMove, client)
                                })
                            }

                            else -> { ScheduleSlotActions.CancelMove(context) {
                                        ScheduleMovePrefs.clear(context)
                                    }
                                BookingClosedDayFallback.ClosedDayPickAnotherHint()
                            } }
                    }

                    else -> {}
                }

            // The banner is shown for any active move, lead visit or quote, independently of the
            // confirm block above.
            activeMoveSession?.let { session ->
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Moving: ${session.clientName}",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                buildString {
                                    if (session.jobNumber.isNotBlank()) {
                                        append("Job ")
                                        append(session.jobNumber)
                                        append(" · ")
                                    }
                                    if (session.fromDateString.isNotBlank()) {
                                        append("From ")
                                        // When the stored date parses, it is shown as the
                                        // accessible day headline; when it does not, the raw
                                        // stored text is shown instead.
                                        append(
                                            calDayUtil.parseLocalDateFromDbOrNull(session.fromDateString)
                                                ?.accessibleDayHeadline(Locale.getDefault())
                                                ?: session.fromDateString,
                                        )
                                        append(" · ")
                                    } else {
                                        append("Scheduled ")
                                        append(session.displayDateString)
                                        append(" · ")
                                    }
                                    append("Drag or tap a new slot")
                                    if (session.isLeadVisitMove) {
                                        append(" · Lead visit ")
                                        append(session.slotIndex + 1)
                                    } else {
                                        append(" · Visit ")
                                        append(session.slotIndex + 1)
                                    }
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        ScheduleSlotActions.CancelMove(context) {
                            ScheduleMovePrefs.clear(context)
                        }
                        // Navigation uses the original date of the move when there is one and
                        // otherwise the display date; no time is passed.
                        MapsNavigateButton(context = context,
                            scheduledDateString = session.fromDateString.takeIf { it.isNotBlank() }
                                ?: session.displayDateString,
                            scheduledTimeHm = null,
                            destinationAddress = session.destinationAddress,
                            modifier = Modifier)
                    }
            }

            // Holds all of the client's scheduled visits, sorted by appointmentDateComparator,
            // whenever a quote is in context, and is empty otherwise.
            val visitsForDay =
            if (quoteContextId.isEmpty())
                emptyList() else client.scheduledVisits
                .sortedWith(appointmentDateComparator())

        // With no quote in context visitsForDay is always empty, so this prompt depends only on
        // quoteContextId being empty.
        if (
                quoteContextId.isEmpty() &&
                    visitsForDay.isEmpty()
            ) {
                Text(
                    "Choose a job / quote to book visits from this view.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            if (quoteContextId.isNotEmpty() &&
                    visitsForDay.isNotEmpty()
            ) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    visitsForDay.forEach { apt ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .border(
                                    1.dp,
                                    MaterialTheme.colorScheme.outlineVariant,
                                    RoundedCornerShape(10.dp),
                                )
                                .background(
                                    palette.appointmentBg,
                                    RoundedCornerShape(10.dp),
                                )
                                .padding(10.dp),
                        ) {
                            // The visit number is the one-based position in the sorted list, found
                            // by indexOf on each pass.
                            val n = visitsForDay.indexOf(apt) + 1
                            Text(
                                "Visit $n · ${apt.clientName}",
                            )
                            // The dash stands for a missing time and is tested below so that the
                            // time part is left out. For example, a blank address with a time of
                            // 09:30 reads "No address · 09:30", and a blank time leaves only the
                            // address.
                            val t =
                                apt.timeString.ifBlank { "—" }
                            Text(
                            modifier = Modifier.align(Alignment.End),
                                text = apt.address.ifBlank { "No address" } + if (t != "—") " · $t" else "",
                                style = MaterialTheme.typography.bodySmall,
                                color = palette.appointmentSub,
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                modifier = Modifier.align(Alignment.End),
                            ) {
                                MapsNavigateButton(apt, context)
                                // Move does not change anything here; it passes the appointment
                                // and client up to start a move session.
                                TextButton(
                                    onClick = { onRequestScheduleMoveQuote(apt, client) },
                                ) {
                                    Text("Move")
                                }
                                TextButton(
                                    onClick = { requestRemove(apt) },
                                ) {
                                    Text("Cancel")
                                }
                            }
                        }
                    }
                }
            }

            when {
                // The job picker is offered only when there are choices, the view is not
                // browse-only and no quote is already in context.
                scheduleQuoteChoices.isNotEmpty() && !browseOnly && quoteContextId.isEmpty() -> {
                    Text(
                        "Choose what you are scheduling",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                    )
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        scheduleQuoteChoices.forEach { q ->
                            val selected = q.id == selectedScheduleQuoteId
                            Button(
                                onClick = { onScheduleQuoteChange(q.id) },
                                modifier = Modifier.fillMaxWidth(),
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor =
                                            if (selected) {
                                                MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                                            } else {
                                                MaterialTheme.colorScheme.surface
                                            },
                                        contentColor = MaterialTheme.colorScheme.onSurface,
                                    ),
                            ) {
                                Text(
                                    q.clientName.ifBlank { "Job" },
                                )
                                // The browse-only branch cannot show here, because the picker is
                                // only reached when browseOnly is false.
                                Text(
                                    if (browseOnly) {
                                        "View · ${LeadSchedulingKind.labelFor(q)}"
                                    } else {
                                        if (selected) {
                                            "Selected · ${LeadSchedulingKind.labelFor(q)}"
                                        } else {
                                            "Schedule · ${LeadSchedulingKind.labelFor(q)}"
                                        }
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }

            // Browse mode ends the column here: the scheduling controls, suggestions, booking
            // buttons and the closing messages below are never drawn.
            if (browseOnly) {
                return@Column
            }

            // The controls write straight into the remembered duration states, which are keys of
            // suggestions, so every edit rebuilds the list. The lambda clears the chosen
            // recurrence.
            InteriorSchedulingControls(
                profile,
                jobMinutes,
                tripMinutes,
                bufferMinutes,
                { recurrence.value = null },
                showCustomRecurrence,
                showJobDurationControls,
            )

            // A match among the choices wins. If none matches, the client in context is used only
            // when nothing is selected or its id is the one selected. For example, a selected id
            // of "q2" that is not among the choices, with a client id of "q1", gives null.
            val selectedScheduleQuote =
                scheduleQuoteChoices.find { it.id == selectedScheduleQuoteId }
                    ?: client
                    .takeIf { selectedScheduleQuoteId.isEmpty() || it.id == selectedScheduleQuoteId }

            if (currentSuggestion != null) {
                // This is the tapped date, not the suggestion's day; the lead-visit branch of Add
                // Job compares the quote's scheduled date against it.
                val selectedScheduleDateString = date.toString()
                // A selected quote whose isEligibleForScheduling is false disables both booking
                // buttons and, when there is no suggestion, selects the "cannot be booked yet"
                // message.
                val ineligibleLeadSelected =
                    selectedScheduleQuote != null &&
                        !selectedScheduleQuote.isEligibleForScheduling
                        Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        when {
                            // Existing appointments on the suggested day take priority over the
                            // gap wording, so a gap on a busy day still reads "You already have
                            // job(s) this day".
                            dayAppointments.isNotEmpty() ->
                                "You already have job(s) this day"
                            currentSuggestion.isGap ->
                                currentSuggestion.gapAfterTime?.let { a ->
                                    "Gap in your day after $a"
                                } ?: "Next open block"
                            else ->
                                "First appointment this day"
                        },
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Spacer(
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    // Once a choice list exists, the prompt to choose replaces the slot
                    // description until selectedScheduleQuote resolves. Gaps are labelled from
                    // their surrounding times, and other slots get the engine's rich label built
                    // from the formatter, zone and durations.
                    Text(
                        if (scheduleQuoteChoices.isNotEmpty() &&
                                !browseOnly &&
                                selectedScheduleQuote == null) {
                            "Choose a job / quote above to schedule a visit"
                        } else if (currentSuggestion.isGap) {
                            ScheduleGapFill.formatGapSuggestion(gapAfterHm = currentSuggestion.gapAfterTime, gapBeforeHm = currentSuggestion.gapBeforeTime)
                        } else {
                            ScheduleSuggestionEngine.ScheduleSuggestion.buildRichLabel(timeFmt, zone, currentSuggestion, profile, jobMinutes.value, tripMinutes.value)
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        if (currentSuggestion.isGap) {
                            "Gaps between visits use your pay-from-first-stop road default. Adjust job length and buffer above to refine."
                        } else {
                            "Suggested times follow business hours and road pay. Use the job length fields to refine duration or travel windows."
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier =
                            Modifier.padding(top = 3.dp, bottom = 6.dp),
                    )
                    // The warning strip appears only when the engine attaches a road segment
                    // warning to this suggestion.
                    if (currentSuggestion.roadSegmentWarning != null) Text(
                        modifier =
                            Modifier.background(
                                MaterialTheme.colorScheme.tertiary.copy(alpha = 0.2f),
                                RoundedCornerShape(8.dp),
                            ).padding(6.dp),
                        text = "Route: ${currentSuggestion.roadSegmentWarning} — trip budgets may be off. Use Edit business defaults or adjust trip minutes.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onTertiary,
                    )
                    dayAppointments.forEach { apt ->
                        Text(
                            buildString {
                                append(apt.timeString.ifBlank { "—" })
                                append(" · ")
                                append(apt.clientName)
                            },
                            style = MaterialTheme.typography.bodySmall,
                            modifier =
                                Modifier.fillMaxWidth()
                                    .padding(vertical = 2.dp),
                        )
                    }
                    when {
                        // Without a quote in context no booking buttons are offered, only the
                        // description of the slot.
                        quoteContextId.isEmpty() -> {}
                        // The gap button's enabled test works like Add Job's. On a closed day it
                        // is false. With more than one choice and no quote in context it needs an
                        // eligible selection. Otherwise it is off when the selection is
                        // ineligible, or when the context is blank and nothing is selected. Unlike
                        // Add Job, its click does not call onDoneBooking.
                        currentSuggestion.isGap -> {
                            Text(
                                "Scheduling?",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight =
                                    FontWeight.Medium,
                                modifier =
                                    Modifier.padding(top = 4.dp, bottom = 6.dp),
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // The gap button books the gap's start using the effective
                                // durations and recurrence. It applies the same day, eligibility
                                // and selection checks as Add Job.
                                Button(
                                    modifier =
                                        Modifier.weight(1f),
                                    enabled = if (canScheduleJobs) { if (scheduleQuoteChoices.size > 1 && quoteContextId.isEmpty()) selectedScheduleQuote != null && !ineligibleLeadSelected else !(ineligibleLeadSelected || quoteContextId.trim().isEmpty() && selectedScheduleQuote == null) } else false,
                                    onClick = { if (!canScheduleJobs || ineligibleLeadSelected || (selectedScheduleQuote == null && scheduleQuoteChoices.size > 1)) return@Button
                                        onSchedule(
                                            currentSuggestion.startMillis,
                                            currentSuggestion.effectiveScheduledTimeHm(),
                                            effectiveJobMinutes(currentSuggestion, profile),
                                            effectiveTripMinutes(
                                                currentSuggestion,
                                                profile,
                                            ),
                                            effectiveRepeatWeekly(
                                                recurrence.value,
                                            ),)},) {
                                    Text(
                                        when {
                                            activeMoveSession != null -> "Move job here"
                                            scheduleQuoteChoices.size > 1 ->
                                                "Schedule selected"
                                            else ->
                                                "Add visit"
                                        },
                                    )
                                }
                            }
                        }
                        else -> {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The click repeats the guard of the enabled test for ineligible
                                // or missing selections, then picks one of three paths: a move
                                // always books through onSchedule; a quote that
                                // needsDifferentSlotThanLead and is already scheduled on the
                                // tapped date books a lead visit of JOB_VISIT_MINUTES; anything
                                // else books through onSchedule with the effective durations and
                                // weekly repeat.
                                Button(
                                    onClick = {
                                        if (ineligibleLeadSelected ||          (selectedScheduleQuote == null &&
                                                scheduleQuoteChoices.size > 1)
                                        ) {
                                            return@Button
                                        }
                                        val timeHm =
                                            currentSuggestion.effectiveScheduledTimeHm()
                                        when {
                                            activeMoveSession != null ->
                                                onSchedule(
                                                    currentSuggestion.startMillis,
                                                    timeHm,
                                                    effectiveJobMinutes(
                                                        currentSuggestion,
                                                        profile,
                                                    ),
                                                    effectiveTripMinutes(
                                                        currentSuggestion,
                                                        profile,
                                                    ),
                                                    effectiveRepeatWeekly(
                                                        recurrence.value,
                                                    ),
                                                )
                                            selectedScheduleQuote != null &&
                                                needsDifferentSlotThanLead(selectedScheduleQuote) &&
                                                selectedScheduleQuote.scheduledDateString?.trim() ==
                                                    selectedScheduleDateString ->
                                                onScheduleLeadVisit(
                                                    selectedScheduleQuote.id,
                                                    currentSuggestion.startMillis,
                                                    currentSuggestion.dayDateString,
                                                    BusinessClient.JOB_VISIT_MINUTES,
                                                )
                                            else ->
                                                onSchedule(
                                                    currentSuggestion.startMillis,
                                                    timeHm,
                                                    effectiveJobMinutes(
                                                        currentSuggestion,
                                                        profile,
                                                    ),
                                                    effectiveTripMinutes(
                                                        currentSuggestion,
                                                        profile,
                                                    ),
                                                    effectiveRepeatWeekly(recurrence.value),
                                                )
                                        }
                                        if (activeMoveSession == null) onDoneBooking()
                                    },
                                    modifier =
                                        Modifier
                                            .weight(1f)
                                            .testTag("add_visit"),
                                    enabled =
                                        if (canScheduleJobs) { if (scheduleQuoteChoices.size > 1 && quoteContextId.isEmpty()) selectedScheduleQuote != null && !ineligibleLeadSelected else if (ineligibleLeadSelected || quoteContextId.trim().isEmpty() && selectedScheduleQuote == null) false else true }
                                        else {
                                            false
                                        },
                                ) {
                                    Text(
                                        text = if (canScheduleJobs) "Add Job" else "Can't be scheduled on this day")
                                }
                            }
                        }
                    }
                    // Site labels longer than 40 characters are truncated, and "Area?" is shown
                    // when there is no selected quote or it has no site label.
                    if (canScheduleJobs) Text(
                        text = "${selectedScheduleQuote?.siteLabel?.take(40) ?: "Area?"}",
                        style =
                            MaterialTheme.typography.labelSmall,
                        color =
                            androidx.compose.ui.graphics.Color.DarkGray,
                        modifier =
                            Modifier.padding(top = 4.dp) )
                    // The dialog is drawn whenever a pending booking is held. Confirm clears the
                    // pending value before calling unscheduleInAppCalendarBooking, so the dialog
                    // closes at once; the success and error callbacks passed to it do nothing.
                    pendingInAppBookingUnschedule.value?.let { imm ->
                        AlertDialog(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            onDismissRequest = { pendingInAppBookingUnschedule.value = null },
                            title = {
                                Text(
                                    text = "Unschedule this in-app booking?",
                                    style = MaterialTheme.typography.titleMedium)
                            },
                            text = {
                                Text(
                                    "This visit was created in Fieldbook (${imm.clientName}). It will be removed from the open quote, then deleted from the calendar."
                                )
                            },
                            confirmButton = {
                                TextButton(
                                    modifier = Modifier.height(44.dp),
                                    onClick = {
                                        val target = imm
                                        pendingInAppBookingUnschedule.value =
                                            null
                                        unscheduleInAppCalendarBooking(context, target, { }, { _: String? -> })
                                    },) {
                                    Text(
                                        "Unschedule",
                                    )
                                }
                            },
                            dismissButton = {
                                TextButton(
                                    modifier = Modifier.height(48.dp),
                                    onClick = { pendingInAppBookingUnschedule.value = null },
                                ) {
                                    Text(
                                        "Keep booking",
                                    )
                                }
                            },)
                    }
                    // The link appears only when a later suggestion exists. Tapping it advances
                    // the index by one, which moves the preview and reports the new day through
                    // onDetailDateChange.
                    suggestions.getOrNull(suggestionIndex.intValue + 1)?.let { next ->
                        TextButton(
                            modifier =
                                Modifier
                                    .align(Alignment.CenterHorizontally)
                                    .padding(top = 6.dp),
                            onClick = { suggestionIndex.intValue++ },
                        ) {
                            Text(
                                "Not looking for something? Try ${next.dayOfWeek.replaceFirstChar { it.uppercase() }} ${next.dayDateString}",
                            )
                        }
                    }
                }
            }
                    when {
                        // With no suggestion, an ineligible selected quote gets a specific reason
                        // instead of the generic message about having no open slot.
                        currentSuggestion == null &&
                            selectedScheduleQuote != null &&
                            !selectedScheduleQuote.isEligibleForScheduling ->
                            Text( "${LeadSchedulingKind.labelFor(selectedScheduleQuote)} cannot be booked yet. Switch to Quoted above.",
                                style =
                                    MaterialTheme.typography.bodySmall,
                                color =
                                    MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier =
                                    Modifier.padding( top = 8.dp,),)
                        currentSuggestion == null ->
                            Text("No open slot in the next few weeks.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding( top = 8.dp,),
                            )
                    }
                }
            }
    }
}
