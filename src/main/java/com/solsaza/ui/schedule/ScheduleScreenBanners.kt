/*
 * Builds the schedule screen's banners for booking or moving a job. One shared action banner holds
 * the accept, next-slot, remove, duration-toggle and cancel buttons, and a day-slot banner lists
 * one day's open times as buttons. The booking and move banners only choose the labels, the help
 * text and which buttons show, then hand off to the action banner; the two slot banners hand off
 * to the private day-slot banner. The caller keeps all state: each banner takes flags, an active
 * index and callbacks and reports taps back, so the caller must change activeIndex or
 * showJobDurations for the view to change. currentMoveInstruction gives the matching line of text
 * for a move on a given date.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.logic.schedule.ScheduleMoveSession
import com.solsaza.ui.AppTimeFormat
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.SolsaZaHelpSheetState
import com.solsaza.ui.UiCopy

import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.electricCyan
import com.solsaza.ui.rememberSolsaZaHelpSheetState
import com.solsaza.ui.screens.LegalComplianceOutlinedSurface
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber

/** Button label for hiding the job durations. */
@Composable
fun RowScope.hideJobDurationsLabel() {
    Text(
        text = "Hide job durations",
        color = cobaltPrimary,
        fontSize = AppTextSizes.sm,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 2,
    )
}

/**
 * Lays out four parts from top to bottom: an optional context line, a row with Accept and Next, a
 * row with an optional Remove button and the duration toggle, and a full-width cancel button.
 * Every button in a row has weight 1f, so the buttons shown share the width equally. When Remove
 * is hidden, the duration toggle fills its row alone.
 */
@Composable
internal fun ScheduleSlotActionBanner(
    helpBody: String,
    nextSuggestionAvailable: Boolean,
    acceptSlotEnabled: Boolean,
    showJobDurations: Boolean,
    showRemoveButton: Boolean,
    cancelLabel: String,
    contextLine: String? = null,
    onAcceptSlot: () -> Unit,
    onNextSuggestion: () -> Unit,
    onToggleJobDurations: () -> Unit,
    onCancel: () -> Unit,
    onRequestRemove: (() -> Unit)? = null,
) {
    // The help sheet state is remembered across recompositions. The host gets the same state
    // object that the help icon's click writes its title and body into.
    val helpSheet = rememberSolsaZaHelpSheetState()
    SolsaZaHelpSheetHost(state = helpSheet)
    LegalComplianceOutlinedSurface(
        outlineLabel = "Scheduling options",
        labelTrailing = {
            SolsaZaHelpIconButton(
                contentDescription = "Help: scheduling options",
                onClick = { helpSheet.show("Scheduling options", helpBody) },
            )
        },
    ) {
        // A null contextLine skips both the text and its spacer, so the first button row sits
        // right under the outline label.
        if (contextLine != null) {
            Text(
                text = contextLine,
                modifier = Modifier.fillMaxWidth(),
                color = electricCyan,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Accept and Next take separate enabled flags, so the caller can disable one without
            // the other, for example while no slot is marked.
            ScheduleMoveBannerButton(
                label = "Accept this slot",
                onClick = onAcceptSlot,
                modifier = Modifier.weight(1f),
                enabled = acceptSlotEnabled,
            )
            ScheduleMoveBannerButton(
                label = "Next available slot",
                onClick = onNextSuggestion,
                modifier = Modifier.weight(1f),
                enabled = nextSuggestionAvailable,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The button appears only when the flag is true and a callback is given. The null
            // check also lets onRequestRemove be passed where a non-null lambda is needed.
            if (showRemoveButton && onRequestRemove != null) {
                ScheduleMoveBannerButton(
                    label = "Remove from schedule",
                    onClick = onRequestRemove,
                    modifier = Modifier.weight(1f),
                )
            }
            // Both branches call the same onToggleJobDurations, so the label flips only after the
            // caller flips showJobDurations. While durations are shown, the button is outlined and
            // offers to hide them; otherwise it is a filled "Adjust job duration" button.
            if (showJobDurations) {
                OutlinedButton(
                    onClick = onToggleJobDurations,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = UiCopy.Schedule.hideJobDurationsButton,
                        color = cobaltPrimary,
                        fontSize = AppTextSizes.sm,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                }
            } else {
                ScheduleMoveBannerButton(
                    label = "Adjust job duration",
                    onClick = onToggleJobDurations,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The cancel button spans the full width on its own line, apart from the action rows, and
        // shows the label the caller passes in.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp),
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        ) {
            Text(
                text = cancelLabel,
                color = cobaltPrimary,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Booking variant with no Remove button. A non-null focusQuoteId changes the cancel label to "Done
 * browsing" and adds a context line built from the quote id. A null focusQuoteId gives "Cancel"
 * and no context line.
 */
@Composable
internal fun ScheduleBookingJobBanner(
    focusQuoteId: String?,
    nextSuggestionAvailable: Boolean,
    acceptSlotEnabled: Boolean,
    showJobDurations: Boolean,
    onAcceptSlot: () -> Unit,
    onNextSuggestion: () -> Unit,
    onToggleJobDurations: () -> Unit,
    onCancel: () -> Unit,
) {
    ScheduleSlotActionBanner(
        helpBody = "Use Next available slot for the next open day or time, then Accept this slot. Tap a work day on the calendar to jump to that date.",
        nextSuggestionAvailable = nextSuggestionAvailable,
        acceptSlotEnabled = acceptSlotEnabled,
        showJobDurations = showJobDurations,
        showRemoveButton = false,
        cancelLabel = if (focusQuoteId != null) {
            "Done browsing"
        } else {
            "Cancel"
        },
        contextLine = focusQuoteId?.let { UiCopy.Schedule.bookingQuoteLine(it) },
        onAcceptSlot = onAcceptSlot,
        onNextSuggestion = onNextSuggestion,
        onToggleJobDurations = onToggleJobDurations,
        onCancel = onCancel,
    )
}

/**
 * Move variant: Remove is requested (showRemoveButton is true) and wired to
 * onRequestUnscheduleFromMove. The cancel label is always "Cancel", and no context line is passed.
 */
@Composable
internal fun ScheduleMoveJobBanner(
    scheduleMovePick: ScheduleMovePick?,
    scheduleMoveSession: ScheduleMoveSession?,
    nextSuggestionAvailable: Boolean,
    scheduleThisSlotEnabled: Boolean,
    showJobDurations: Boolean,
    onScheduleThisSlot: () -> Unit,
    onRequestUnscheduleFromMove: () -> Unit,
    onNextSuggestion: () -> Unit,
    onToggleJobDurations: () -> Unit,
    onCancelMovePick: () -> Unit,
) {
    // The two help texts differ only in "a work day" versus "another work day". Which one is used
    // depends on whether a move pick is present.
    val helpBody = if (scheduleMovePick != null) {
        "Use Next available slot for the next open day or time, then Accept this slot. Tap a work day on the calendar to jump to that date."
    } else {
        "Use Next available slot for the next open day or time, then Accept this slot. Tap another work day on the calendar to jump to that date."
    }
    ScheduleSlotActionBanner(
        helpBody = helpBody,
        nextSuggestionAvailable = nextSuggestionAvailable,
        acceptSlotEnabled = scheduleThisSlotEnabled,
        showJobDurations = showJobDurations,
        showRemoveButton = true,
        cancelLabel = "Cancel",
        onAcceptSlot = onScheduleThisSlot,
        onNextSuggestion = onNextSuggestion,
        onToggleJobDurations = onToggleJobDurations,
        onCancel = onCancelMovePick,
        onRequestRemove = onRequestUnscheduleFromMove,
    )
}

/**
 * Filled primary button shared by the action rows and the marked time slot. Its minimum height is
 * 40dp, and its label may wrap to two centred lines; nothing is shown past the second line.
 */
@Composable
private fun ScheduleMoveBannerButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = SolsaZaFilledPrimaryButtonColors(),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
    ) {
        Text(
            text = label,
            color = solsaZaStandardBrandWhite,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

/**
 * Pinned banner of a job move: the open times of [selectedDate] from the move's slot list. The
 * marked time is the one Accept this slot books; a tap marks another.
 */
@Composable
internal fun MovePinnedSlotCalendarBanner(
    session: ScheduleMoveSession?,
    activeIndex: Int,
    onIndexChange: (Int) -> Unit,
    workDays: Set<Int>,
    suggestions: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    selectedDate: LocalDate,
    use24HourClock: Boolean,
) {
    // Only session's pick is read here: a LeadVisit pick gives "Move lead visit", and a null
    // session or any other pick gives "Move job".
    ScheduleDaySlotBanner(
        outlineLabel = if (session?.pick is ScheduleMovePick.LeadVisit) "Move lead visit" else "Move job",
        activeIndex = activeIndex,
        onIndexChange = onIndexChange,
        workDays = workDays,
        suggestions = suggestions,
        selectedDate = selectedDate,
        use24HourClock = use24HourClock,
    )
}

/** Booking banner with the open times of [selectedDate]; the marked one is booked. */
@Composable
internal fun AvailableSlotScheduleBanner(
    activeIndex: Int,
    onIndexChange: (Int) -> Unit,
    workDays: Set<Int>,
    suggestions: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    selectedDate: LocalDate,
) {
    // The clock style is read from ProfileManager.profile when this composes, not passed in by the
    // caller as the move banner's is.
    ScheduleDaySlotBanner(
        outlineLabel = UiCopy.Schedule.proposedTimeSlotLabel,
        activeIndex = activeIndex,
        onIndexChange = onIndexChange,
        workDays = workDays,
        suggestions = suggestions,
        selectedDate = selectedDate,
        use24HourClock = ProfileManager.profile.use24HourClock,
    )
}

/** The instruction under the move banner for [date]. */
internal fun currentMoveInstruction(session: ScheduleMoveSession, date: LocalDate): String {
    // A LeadVisit pick names the item "lead visit"; any other pick names it "job".
    val what = if (session.pick is ScheduleMovePick.LeadVisit) "lead visit" else "job"
    // A match means some slot's dayDateString equals the ISO text of date. Only slots for that
    // exact day count, so the message points the user to open times when there are some and to
    // another day or Next available slot when there are none.
    return if (session.slots.any { it.dayDateString == date.toString() }) {
        "Tap one of the open times above, then Accept this slot to move the $what there."
    } else {
        "No open time for this $what on ${OpsDates.longWeekdayDateTitle(date)}. Tap another work day or use Next available slot."
    }
}

/**
 * Indexes are positions in the whole [suggestions] list, which can run past [selectedDate]; only
 * that day's slots are shown.
 */
@Composable
private fun ScheduleDaySlotBanner(
    outlineLabel: String,
    activeIndex: Int,
    onIndexChange: (Int) -> Unit,
    workDays: Set<Int>,
    suggestions: List<ScheduleSuggestionEngine.ScheduleSuggestion>,
    selectedDate: LocalDate,
    use24HourClock: Boolean,
) {
    // Start and end times of each slot are formatted in the device's current time zone.
    val zone = OpsDates.systemTimeZone()
    // withIndex runs before the filter, so each kept slot keeps its position in the full list. For
    // example, if slots 2 and 3 of five fall on selectedDate, only those two buttons show, and
    // tapping the second reports 3.
    val daySlots = suggestions.withIndex().filter { it.value.dayDateString == selectedDate.toString() }
    LegalComplianceOutlinedSurface(outlineLabel = outlineLabel) {
        when {
            // isoDayNumber counts Monday as 1 through Sunday as 7. A day not in workDays shows the
            // non-work notice even when slots exist for that date, because this check comes first.
            selectedDate.dayOfWeek.isoDayNumber !in workDays ->
                Text(UiCopy.Schedule.nonWorkDayNotice, color = electricCyan, fontSize = AppTextSizes.sm)
            // A work day with no slot on selectedDate shows the no-slots notice in place of an
            // empty row.
            daySlots.isEmpty() ->
                Text(UiCopy.Schedule.moveJobNoSlotsThatDay, color = electricCyan, fontSize = AppTextSizes.sm)
            else -> Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The row scrolls sideways, so a day with many slots stays on one line instead of
                // squeezing the buttons.
                for ((index, slot) in daySlots) {
                    // Each label reads "start – end". For example, start and end millis one hour
                    // apart at nine in the morning show as "09:00 – 10:00" when use24HourClock is
                    // true.
                    val label = AppTimeFormat.formatInstantTime(slot.startEpochMillis, zone, use24HourClock) +
                        " – " + AppTimeFormat.formatInstantTime(slot.endEpochMillis, zone, use24HourClock)
                    // Only the slot at activeIndex is drawn filled. If activeIndex points to a
                    // slot on another day, or past the list, every button on this day is outlined.
                    if (index == activeIndex) {
                        ScheduleMoveBannerButton(label = label, onClick = { onIndexChange(index) })
                    } else {
                        OutlinedButton(
                            onClick = { onIndexChange(index) },
                            modifier = Modifier.heightIn(min = 40.dp),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                        ) {
                            Text(label, color = cobaltPrimary, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
