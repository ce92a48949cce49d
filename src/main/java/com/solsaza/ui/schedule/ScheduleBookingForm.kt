/*
 * Composes the day panel's scheduling controls: the booking form, the banner shown after a move,
 * all-day chips, and two private helpers shared by the form and the banner, the duration rows and
 * the repeat menu. Nothing here stores a booking; quote choice, durations, repeat rules and the
 * booking itself go out through callbacks. The form closes only when the booking callback returns
 * true. The banner reads the moved job's or lead visit's stored day and rule once per pick, keeps
 * the rule locally and reports each change. The repeat menu builds its presets from an anchor day.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.electricCyan
import com.solsaza.ui.rememberSolsaZaHelpSheetState
import com.solsaza.ui.screens.LegalComplianceOutlinedSurface
import com.solsaza.ui.screens.ScheduleRecurrencePickerDialog
import com.solsaza.ui.screens.SchedulingDurationOutlinedRow
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.datetime.LocalDate

/**
 * Booking part of the day panel: the day's listing, the quote to book, job durations, the repeat
 * rule and Done, which books [slot] (the slot marked in the booking banner). A lead without a
 * visit date gets a visit; otherwise the selected approved quote is booked.
 */
@Composable
internal fun ScheduleBookingForm(
    date: LocalDate,
    quoteContextId: String?,
    client: BusinessClient?,
    infoList: List<String>,
    scheduleQuoteChoices: List<Quote>,
    selectedScheduleQuoteId: String?,
    onScheduleQuoteChange: (String) -> Unit,
    onSchedule: (LocalDate, String, Long, Int, String?) -> Boolean,
    onScheduleLeadVisit: (LocalDate, Long, Int, String?) -> Boolean,
    onDoneBooking: () -> Unit,
    palette: ScheduleCalendarPalette,
    showJobDurations: Boolean,
    jobDurationMinutes: Int,
    tripMinutes: Int,
    bufferMinutes: Int,
    onScheduleParamsChange: (Int, Int, Int) -> Unit,
    recurrenceRule: String?,
    onRecurrenceChange: (String?) -> Unit,
    slot: ScheduleSuggestionEngine.ScheduleSuggestion?,
) {
    // Booking needs a client.
    if (client == null) return
    // A lead with a null or blank visit date is booked as a lead visit, with no quote. Every other
    // client goes through the quote path, including a lead that already has a visit date.
    val bookLeadVisit = client.isLead && client.leadVisitDate.isNullOrBlank()
    // The caller's selection wins; without one, a single bookable quote is taken automatically.
    // With no choices, or several choices and no selection, quoteId stays null, which disables
    // Done. Example: the choices hold only quote Q7 and nothing is selected, so quoteId is Q7.
    val quoteId = selectedScheduleQuoteId ?: scheduleQuoteChoices.singleOrNull()?.quoteId
    // A repeat rule counts from the day that is booked.
    val slotDay = slot?.let { OpsDates.parseIsoOrNull(it.dayDateString) }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        infoList.forEach { line ->
            Text(line, color = Color.White.copy(alpha = 0.85f), fontSize = AppTextSizes.sm)
        }
        Spacer(Modifier.height(8.dp))
        // The picker shows only when several quotes can be booked and no quote is fixed.
        if (!bookLeadVisit && quoteContextId == null && scheduleQuoteChoices.size > 1) {
            Text(UiCopy.Schedule.schedulePickQuote, color = electricCyan, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
            // Each quote is a full-width row marked with a filled or hollow dot. A tap only
            // reports the id; the selection comes back in through selectedScheduleQuoteId.
            scheduleQuoteChoices.forEach { q ->
                val selected = q.quoteId == quoteId
                TextButton(onClick = { onScheduleQuoteChange(q.quoteId) }, modifier = Modifier.fillMaxWidth()) {
                    // A quote with a blank client name is labelled Job, e.g. "○ Job · #Q7".
                    Text(
                        (if (selected) "● " else "○ ") + q.clientName.ifBlank { "Job" } + " · #" + q.quoteId,
                        color = if (selected) palette.job else Color.White.copy(alpha = 0.85f),
                        fontSize = AppTextSizes.sm,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        } else if (!bookLeadVisit && quoteId == null) {
            // Reached when the picker is hidden and no quote resolves, so the user sees that there
            // is nothing to book.
            Text(UiCopy.Schedule.scheduleNoApprovedQuotes, color = Color.White.copy(alpha = 0.85f), fontSize = AppTextSizes.sm)
        }
        if (showJobDurations) {
            // Shown only when showJobDurations is set. The rows start from the current minutes and
            // report through onScheduleParamsChange.
            ScheduleDurationFields(jobDurationMinutes, tripMinutes, bufferMinutes, onScheduleParamsChange)
        }
        Spacer(Modifier.height(8.dp))
        // The repeat menu is anchored on the slot's day when that day parses and falls back to the
        // panel date, so its weekday and day-of-month presets follow the day being booked.
        ScheduleRepeatPicker(anchorDate = slotDay ?: date, rule = recurrenceRule, onRuleChange = onRecurrenceChange)
        // Done needs a slot whose day string parses; otherwise no button is drawn and nothing can
        // be booked from this form.
        if (slot != null && slotDay != null) {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = {
                    val booked = if (bookLeadVisit) {
                        onScheduleLeadVisit(slotDay, slot.startEpochMillis, jobDurationMinutes, recurrenceRule)
                    } else {
                        // The && short-circuits, so onSchedule is never called without a quote id;
                        // the enabled flag below already blocks that case on screen.
                        quoteId != null && onSchedule(slotDay, quoteId, slot.startEpochMillis, jobDurationMinutes, recurrenceRule)
                    }
                    // A past date waits for confirmation and returns false, so booking stays open.
                    if (booked) onDoneBooking()
                },
                enabled = bookLeadVisit || quoteId != null,
                modifier = Modifier.fillMaxWidth(),
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) {
                Text(UiCopy.Schedule.moveJobDone, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Shown after a move is committed: job durations and the repeat rule of the moved job or lead
 * visit, and Cancel.
 */
@Composable
internal fun AutoRescheduleBanner(
    pick: ScheduleMovePick,
    showJobDurations: Boolean,
    jobDurationMinutes: Int,
    tripMinutes: Int,
    bufferMinutes: Int,
    onScheduleParamsChange: (Int, Int, Int) -> Unit,
    onRecurrenceChange: (String?) -> Unit,
    onCancel: () -> Unit,
) {
    // The stored day and rule of the picked job or lead visit.
    val (storedDay, storedRule) = remember(pick) {
        // Looked up once per pick, because remember is keyed on pick. A quote job reads its
        // scheduled date and rule from the quote found by id, and a lead visit reads them from the
        // client with that id. A missing record yields (null, null).
        when (pick) {
            is ScheduleMovePick.QuoteJob ->
                ClientManager.findQuoteByQuoteId(pick.quoteId)
                    ?.let { it.scheduledDate to it.scheduleRecurrenceRule } ?: (null to null)
            is ScheduleMovePick.LeadVisit ->
                ClientManager.getAllClients().firstOrNull { it.id == pick.clientId }
                    .let { it?.leadVisitDate to it?.leadVisitRecurrenceRule }
        }
    }
    // The rule is held locally, seeded from the stored rule and reset when the pick changes,
    // because the stored values are not read again after onRecurrenceChange. Without this state
    // the menu label would keep showing the old rule.
    var rule by remember(pick) { mutableStateOf(storedRule) }
    // Only the first ten characters of the stored day, the ISO date part, are parsed, so a stored
    // date-time still yields its day. A missing or unparsable value anchors the presets on today.
    val anchor = storedDay?.let { OpsDates.parseIsoOrNull(it.trim().take(10)) } ?: OpsDates.today()
    LegalComplianceOutlinedSurface(outlineLabel = UiCopy.Schedule.rescheduleJobTitle) {
        Text(UiCopy.Schedule.moveJobRepeatAfterScheduleHint, color = electricCyan, fontSize = AppTextSizes.sm)
        if (showJobDurations) {
            ScheduleDurationFields(jobDurationMinutes, tripMinutes, bufferMinutes, onScheduleParamsChange)
        }
        Spacer(Modifier.height(6.dp))
        // Each choice first updates the local rule, so the label redraws at once, and then reports
        // the rule to the caller.
        ScheduleRepeatPicker(anchorDate = anchor, rule = rule, onRuleChange = {
            rule = it
            onRecurrenceChange(it)
        })
        Spacer(Modifier.height(6.dp))
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
            Text("Cancel", color = cobaltPrimary, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** An all-day entry of the day panel, with a remove button. */
@Composable
internal fun AllDayEventChip(
    title: String,
    accentColor: Color,
    onRemove: () -> Unit,
) {
    // The chip is tinted from the accent color, at 16% for the fill and 55% for the border. It
    // gets only start padding, because the remove TextButton brings its own padding on the end.
    Row(
        Modifier
            .background(accentColor.copy(alpha = 0.16f), RoundedCornerShape(16.dp))
            .border(1.dp, accentColor.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A long title is cut to one line, so the remove button stays visible.
        Text(title, color = Color.White, fontSize = AppTextSizes.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
        TextButton(onClick = onRemove) { Text("✕", color = accentColor, fontSize = AppTextSizes.sm) }
    }
}

/** Job length, trip each way and buffer; every change reports all three. */
@Composable
private fun ScheduleDurationFields(
    jobDurationMinutes: Int,
    tripMinutes: Int,
    bufferMinutes: Int,
    onScheduleParamsChange: (Int, Int, Int) -> Unit,
) {
    // One help sheet state serves all three rows. Each row's help button calls show on it, and the
    // host composed here displays the sheet.
    val helpSheet = rememberSolsaZaHelpSheetState()
    SolsaZaHelpSheetHost(state = helpSheet)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each row reports its own new value in its own position and passes the other two
        // unchanged. Example: with job 90, trip 20 and buffer 15, saving a trip of 30 reports (90,
        // 30, 15).
        SchedulingDurationOutlinedRow(
            label = UiCopy.Schedule.jobDurationLabel,
            initialMinutes = jobDurationMinutes,
            helpText = "How long the work itself takes. Suggested slots leave this much time free.",
            onSave = { onScheduleParamsChange(it, tripMinutes, bufferMinutes) },
            onShowHelp = helpSheet::show,
        )
        SchedulingDurationOutlinedRow(
            label = UiCopy.Schedule.tripLabel,
            initialMinutes = tripMinutes,
            helpText = "Travel time to the site and back, kept free before and after the job.",
            onSave = { onScheduleParamsChange(jobDurationMinutes, it, bufferMinutes) },
            onShowHelp = helpSheet::show,
        )
        SchedulingDurationOutlinedRow(
            label = UiCopy.Schedule.bufferBetweenJobsLabel,
            initialMinutes = bufferMinutes,
            helpText = "Extra time kept free between this job and the next one.",
            onSave = { onScheduleParamsChange(jobDurationMinutes, tripMinutes, it) },
            onShowHelp = helpSheet::show,
        )
    }
}

/**
 * Repeat menu: no repeat, weekly on the day's weekday, monthly on the same date, monthly on the
 * same nth weekday, or Custom, which opens [ScheduleRecurrencePickerDialog].
 */
@Composable
private fun ScheduleRepeatPicker(anchorDate: LocalDate, rule: String?, onRuleChange: (String?) -> Unit) {
    // Whether the menu and the custom dialog are open is local to this picker. The rule itself
    // belongs to the caller and changes only through onRuleChange.
    var expandedRecurrence by remember { mutableStateOf(false) }
    var showCustomRecurrenceDialog by remember { mutableStateOf(false) }
    val isoDay = ScheduleRecurrence.isoDayFromLocalDate(anchorDate)
    // The anchor's weekday ordinal within its month feeds the label and the rule of the
    // nth-weekday preset.
    val ordinal = ScheduleRecurrence.weekdayOrdinalInMonth(anchorDate)
    val weekday = ScheduleRecurrence.weekdayLabel(isoDay)
    val noRepeat = "Does not repeat"
    // "CUSTOM" stands for the full picker.
    val options = listOf(
        noRepeat to null,
        "Weekly on $weekday" to ScheduleRecurrence.weeklyOnWeekday(isoDay),
        "Monthly on day ${anchorDate.dayOfMonth}" to ScheduleRecurrence.monthlySameDate(),
        "Monthly on the ${ScheduleRecurrence.ordinalLabel(ordinal)} $weekday" to
            ScheduleRecurrence.monthlyOnOrdinalWeekday(isoDay, ordinal),
        "Custom…" to "CUSTOM",
    )
    Box {
        OutlinedButton(
            onClick = { expandedRecurrence = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
        ) {
            // The button shows the label ScheduleRecurrence gives for the current rule and anchor
            // day, or "Does not repeat" when that label is null.
            Text(
                "${UiCopy.Schedule.repeatLabel}: " + (ScheduleRecurrence.displayLabel(rule, anchorDate.toString()) ?: noRepeat),
                color = cobaltPrimary,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold,
            )
        }
        DropdownMenu(expanded = expandedRecurrence, onDismissRequest = { expandedRecurrence = false }) {
            // Choosing an item closes the menu first. The CUSTOM marker opens the dialog and is
            // never passed to onRuleChange; every other item reports its rule, with null meaning
            // no repeat.
            options.forEach { (label, option) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        expandedRecurrence = false
                        if (option == "CUSTOM") showCustomRecurrenceDialog = true else onRuleChange(option)
                    },
                )
            }
        }
    }
    if (showCustomRecurrenceDialog) {
        // The dialog starts from the current rule. Dismissing it leaves the rule unchanged;
        // confirming closes it and reports the chosen rule.
        ScheduleRecurrencePickerDialog(
            anchorDate = anchorDate,
            initialRule = rule,
            onDismiss = { showCustomRecurrenceDialog = false },
            onConfirm = {
                showCustomRecurrenceDialog = false
                onRuleChange(it)
            },
        )
    }
}
