/*
 * Shows the schedule browse panel. It has a switch that limits the list to events from this app,
 * two help buttons, and an Upcoming list of events from today to the end of the viewed month. The
 * caller owns the switch value and its help and gets changes through callbacks; the colour legend
 * dialog opens from local state. The list is built from calendarRegistry one day at a time and is
 * rebuilt only when one of its remember keys changes. Tapping a card passes that card's day to
 * onOpenDay.
 */
package com.solsaza.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.Appointment
import com.solsaza.logic.CalendarRegistry
import com.solsaza.ui.EventCard
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetDialog

import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.datetime.LocalDate

/**
 * A 22dp help outline icon tinted cobaltPrimary, whose content description is about the app-only
 * jobs filter.
 */
@Composable
fun helpJobsIcon() {
    Icon(
        Icons.AutoMirrored.Filled.HelpOutline,
        contentDescription = "Help: show only jobs from this app on Calendar",
        modifier = Modifier.size(22.dp),
        tint = cobaltPrimary,
    )
}

@Composable
fun ScheduleScreenBrowsePanel(
    viewDate: LocalDate,
    today: LocalDate,
    filterManagedOnly: Boolean,
    onFilterManagedOnlyChange: (Boolean) -> Unit,
    onShowFilterManagedHelp: () -> Unit,
    palette: ScheduleCalendarPalette,
    calendarRegistry: CalendarRegistry,
    indScheduledDates: Set<String>,
    scheduleRegistryRevision: Int,
    onOpenDay: (LocalDate) -> Unit,
) {
    // Only the legend dialog is shown from state kept here; the filter help is raised through
    // onShowFilterManagedHelp.
    var showLegendHelp by remember { mutableStateOf(false) }

    if (showLegendHelp) {
        // Dismissing the dialog and confirming it both clear the same flag, so either one closes
        // the dialog.
        SolsaZaHelpSheetDialog(
            onDismissRequest = { showLegendHelp = false },
            title = "Upcoming",
            body = buildString {
                appendLine("Job — scheduled work from N78-Ops.")
                appendLine("Lead visit — site visit for a lead.")
                appendLine("Personal — your device calendar (not managed in-app).")
                appendLine("Work day — day you normally work.")
                appendLine("Non-work day — off day in your profile.")
                append("Unavailable — blocked in scheduling settings.")
            },
            onConfirm = { showLegendHelp = false },
        )
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // The label and its help button share a weighted inner row, so the Switch keeps its
        // natural width at the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "Show only jobs from this app",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                IconButton(
                    onClick = onShowFilterManagedHelp,
                    modifier = Modifier.size(36.dp),
                ) {
                    SolsaZaLightEmoji(text = "❓", fontSize = AppTextSizes.md)
                }
            }
            Switch(
                checked = filterManagedOnly,
                onCheckedChange = onFilterManagedOnlyChange,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // This help button opens the legend dialog above by setting the local flag.
            SolsaZaHelpIconButton(
                contentDescription = "Help: schedule colors",
                onClick = { showLegendHelp = true },
                size = 20.dp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Upcoming",
            color = cobaltPrimary,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // Events from today onward in the viewed month; recomputed when the registry revision changes.
        val monthEvents = remember(
            viewDate,
            today,
            filterManagedOnly,
            indScheduledDates,
            scheduleRegistryRevision,
        ) {
            // The block reads calendarRegistry, but the registry is not a remember key, so only a
            // change to one of the listed values runs it again.
            val list = mutableListOf<Pair<LocalDate, Appointment>>()
            // Every day of viewDate's month is visited, and days before today are skipped. A month
            // wholly before today gives an empty list; a month wholly after today includes all of
            // its days.
            val days = OpsDates.daysInMonth(viewDate)
            for (day in 1..days) {
                val d = LocalDate(viewDate.year, viewDate.month, day)
                if (d < today) continue
                val key = d.toString()
                // With the filter on, managed events come first. A date listed in
                // indScheduledDates with no managed events gets one placeholder card, and any
                // other date gets nothing. With the filter off, every appointment for the date is
                // used.
                val raw = if (filterManagedOnly) {
                    val managed = calendarRegistry.getManagedEventsForDate(key)
                    if (managed.isNotEmpty()) {
                        managed
                    } else if (key in indScheduledDates) {
                        // The placeholder uses an empty id and sets startTime to the ISO date key,
                        // so each such day gets exactly one card titled "Job scheduled in this
                        // app".
                        listOf(
                            Appointment(
                                id = "",
                                title = "Job scheduled in this app",
                                startTime = key,
                                isFromApp = true,
                            ),
                        )
                    } else {
                        emptyList()
                    }
                } else {
                    calendarRegistry.getAppointmentsForDate(key)
                }
                // Each event is paired with its day, so a day with three events adds three entries
                // that share the same date.
                for (ev in raw) {
                    list.add(d to ev)
                }
            }
            // Stable chronological order.
            list.sortedWith(compareBy { it.first })
        }
        val emptyTitle = "No upcoming events."
        // An empty list shows one dim line in place of the cards, whether the filter removed every
        // event or none exist.
        if (monthEvents.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(emptyTitle, color = textDim, fontSize = AppTextSizes.sm)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Every card opens its own day, whichever event it shows.
                monthEvents.forEach { (d, apt) ->
                    EventCard(
                        date = d,
                        title = apt.title,
                        onClick = { onOpenDay(d) },
                    )
                }
            }
        }
    }
}

/** An emoji drawn as plain text at the given size, used as a light icon. */
@Composable
private fun SolsaZaLightEmoji(text: String, fontSize: TextUnit) {
    // Draws the emoji as plain Text with no colour set, at the given size.
    Text(text = text, fontSize = fontSize)
}
