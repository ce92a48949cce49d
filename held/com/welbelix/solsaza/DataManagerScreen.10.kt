/*
 * Declares the private pieces of a data manager screen: a marker for which export an
 * unencrypted-export warning is pending on, a stored preference key, a loading/error/success state
 * that wraps a list of files, a month-calendar dialog for picking accountant-export days, a
 * danger-styled radio row and a preview. The calendar dialog does not keep the selected days
 * itself. The caller passes the current set in, each tap or bulk button hands a new set back
 * through onAccountantExportSelectedDaysChange, and the grid only changes after the caller feeds
 * that set back. The only state the dialog owns is which month is on screen. onConfirm and
 * onDismiss just report the button pressed, so the caller must already hold the final set when
 * Avanti is tapped.
 */
package com.welbelix.solsaza

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbelix.solsaza.ui.GraphiteText
import com.welbelix.solsaza.ui.ThemeBridgeColors
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.export.AccountantExportDateRange
import com.solsaza.ui.theme.AppTextSizes
import java.io.File
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.io.writeText
import kotlin.text.Charsets

/**
 * Records which export the unencrypted-export warning is currently shown for; NONE means no
 * warning is pending.
 */
private enum class DataManagerEncryptedExportPrompt {
    NONE,
    /**
     * Each entry other than NONE names one export that the warning can refer to. Holding one enum
     * value, rather than several flags, lets a single variable say whether a warning is pending
     * and for which export.
     */
    REGISTRY_BACKUP,
    CSV,
    ACCOUNTANT_ZIP,
}

/**
 * This text is the key that the stored value lives under, so changing it means any value saved
 * under the old key is no longer found.
 */
private const val PREF_DATA_MANAGER_AUTO_PRUNE_BACKUPS = "data_manager_auto_prune_backups"

/**
 * The single payload of the Success state. Its only field is the file list, so the screen's loaded
 * data is just those files.
 */
private data class DataManagerScreenData(
    val files: List<File>
)

/**
 * Because the interface is sealed, a when over these three states can cover all of them without an
 * else branch.
 */
private sealed interface DataManagerUiState {
    data object Loading : DataManagerUiState
    /**
     * Error carries only a message string and no file list, so nothing from a failed load is kept
     * alongside it.
     */
    data class Error(val message: String) : DataManagerUiState
    /**
     * Success wraps the screen data object rather than the list itself, so more loaded fields
     * could join DataManagerScreenData without changing this state.
     */
    data class Success(val data: DataManagerScreenData) : DataManagerUiState
}

/**
 * Month calendar inside an AlertDialog that toggles ISO-date keys in a set the caller owns, marks
 * days that carry flight data with a dot, and offers clear-all and select-month shortcuts.
 */
@Composable
private fun AccountantSelectedPeriodSheet(
    selectedYear: Int,
    selectedMonth: Int,
    mainDraftsList: List<FlightDraft>,
    accountantExportSelectedStalePrefs: Boolean,
    accountantExportSelectedDays: Set<String>,
    onAccountantExportSelectedDaysChange: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Keyed on year and month, so the browsed month snaps back whenever the Data Manager selection
    // changes; the arrows move only this local anchor. YearMonth.of throws if selectedMonth is
    // outside 1..12.
    var monthAnchor by remember(selectedYear, selectedMonth) {
        // Holds a LocalDate rather than a YearMonth. The grid and the select-month button both
        // build dates from it with withDayOfMonth.
        mutableStateOf(
            java.time.YearMonth.of(selectedYear, selectedMonth).atDay(1)
        )
    }

    // Tapping outside the dialog and Annulla both call onDismiss, so the caller cannot tell the
    // two apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Includi voli da compilare") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
            ) {
                // Fixed Italian text. The month title further down uses the device locale instead.
                Text(
                    "Per il periodo manuale N78-Ops usa sempre il mese selezionato in Data Manager. Scegli qui i calendario i giorni con poleairo/takeoffs da comprimere oltre a fogli matched + file con timestamp in quei giorni.",
                    style = AppTextSizes.caption,
                    color = ThemeBridgeColors.GraphiteText,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(12.dp))

                // SpaceBetween pushes the two arrows to the edges and leaves the month title
                // between them.
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // There is no lower limit. minusMonths carries across years, so January 2025
                    // goes back to December 2024.
                    IconButton(
                        onClick = {
                            monthAnchor = monthAnchor.minusMonths(1)
                        }
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                            contentDescription = "Mese precedente",
                            tint = Color(0xFF003087)
                        )
                    }
                    // The "MMMM yyyy" pattern with the device locale gives the full month name and
                    // the year, for example "febbraio 2024" on an Italian device. The weekday
                    // headers below stay in Italian whatever the locale.
                    Text(
                        monthAnchor.format(
                            DateTimeFormatter.ofPattern(
                                "MMMM yyyy",
                                Locale.getDefault()
                            )
                        ),
                        fontWeight = FontWeight.Medium,
                        color = ThemeBridgeColors.GraphiteText
                    )
                    // There is no upper limit. plusMonths turns December 2024 into January 2025.
                    IconButton(
                        onClick = {
                            monthAnchor = monthAnchor.plusMonths(1)
                        }
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "Mese successivo",
                            tint = Color(0xFF003087)
                        )
                    }
                }

                // monthAnchor always holds day 1, since it starts there and only moves by whole
                // months.
                val firstOfDisplayed = monthAnchor.withDayOfMonth(1)
                // lengthOfMonth accounts for leap years: it is 29 for February 2024 and 28 for
                // February 2023. It bounds both the grid and the select-month range.
                val last = firstOfDisplayed.lengthOfMonth()
                // ISO dayOfWeek runs from Monday=1 to Sunday=7, so this is the number of blank
                // cells before day 1 in a Monday-first grid that matches the lun…dom header. A
                // month starting on Wednesday gets 2.
                val leading = firstOfDisplayed.dayOfWeek.value - 1

                Column(
                    Modifier.padding(horizontal = 8.dp)
                ) {
                    // Each header label has weight 1f, the same as every day cell, so each weekday
                    // sits over its column.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        for (dow in listOf(
                            "lun",
                            "mar",
                            "mer",
                            "gio",
                            "ven",
                            "sab",
                            "dom"
                        )
                        ) {
                            Text(
                                dow,
                                modifier = Modifier.weight(1f),
                                textAlign = TextAlign.Center,
                                style = AppTextSizes.labelSmall,
                                color = ThemeBridgeColors.SilverMuted
                            )
                        }
                    }
                    // ptr counts grid cells from 1, so after each row it points at the first cell
                    // of the next row.
                    var ptr = 1
                    // Each pass draws one Monday-to-Sunday row. ptr - leading is the day number in
                    // the row's first cell, so rows continue while that cell still falls inside
                    // the month. For a 31-day month starting on Sunday (leading 6), the first
                    // cells are -5, 2, 9, 16, 23 and 30, which gives six rows; the loop stops at
                    // 37.
                    while (ptr - leading <= last) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly
                        ) {
                            // Seven cells per row, with col 0 under lun and col 6 under dom.
                            for (col in 0..6) {
                                // This turns the cell position into a day number. For a month
                                // starting on Wednesday (leading 2), the first row gives -1, 0, 1,
                                // …, 5, so day 1 lands in the mer column.
                                val slot = ptr + col - leading
                                // Cells outside the month are empty boxes with the same weight and
                                // height, so the day columns stay under their headers.
                                if (slot !in 1..last) {
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(40.dp)
                                    )
                                } else {
                                    // withDayOfMonth cannot throw here, because this branch only
                                    // runs when slot is in 1..last.
                                    val day = firstOfDisplayed.withDayOfMonth(slot)
                                    // Days are keyed as ISO yyyy-MM-dd strings. The selection set
                                    // and FlightDraft.date are compared as text, so both must use
                                    // this form.
                                    val ymd = day.format(
                                        DateTimeFormatter.ISO_LOCAL_DATE
                                    )
                                    // This is a plain set lookup, so a key picked while browsing
                                    // another month stays selected when that month is shown again.
                                    val sel =
                                        accountantExportSelectedDays.contains(ymd)
                                    // When the stale-prefs flag is set, no day gets a dot.
                                    // Otherwise a day is marked if any draft dated that day has a
                                    // non-blank poleair or takeoffs value.
                                    val flightBearing = mainDraftsList.any {
                                        !accountantExportSelectedStalePrefs &&
                                                it.date == ymd &&
                                                (it.poleair.isNotBlank() ||
                                                        it.takeoffs.isNotBlank())
                                    }
                                    // The click area covers the whole cell, both the number and
                                    // the dot row under it.
                                    Column(
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(vertical = 2.dp)
                                            .clickable {
                                                // The sheet keeps no selection of its own. A tap
                                                // sends the toggled set up, and the cell only
                                                // changes once the caller passes that set back.
                                                onAccountantExportSelectedDaysChange(
                                                    if (sel) {
                                                        // Set minus returns a new set and leaves the one
                                                        // passed in unchanged. This is what lets the
                                                        // caller's state see a new value.
                                                        accountantExportSelectedDays - ymd
                                                    } else {
                                                        // sel is false on this branch, so ymd is not yet in
                                                        // the set and the result grows by exactly one key.
                                                        accountantExportSelectedDays + ymd
                                                    }
                                                )
                                            },
                                        horizontalAlignment =
                                            Alignment.CenterHorizontally
                                    ) {
                                        // A selected day gets a filled background, a colour that
                                        // contrasts with it and bold weight. The other days keep a
                                        // transparent background.
                                        Text(
                                            "$slot",
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .background(
                                                    if (sel) Color(0xFF003087)
                                                    else Color.Transparent
                                                )
                                                .padding(vertical = 8.dp),
                                            textAlign = TextAlign.Center,
                                            color = if (sel) {
                                                ThemeBridgeColors.SurfaceWhite
                                            } else {
                                                ThemeBridgeColors.GraphiteText
                                            },
                                            fontWeight = if (sel) FontWeight.Bold
                                            else FontWeight.Medium
                                        )
                                        // The dot row keeps a fixed 14.dp height even when it is
                                        // empty, so days with and without a dot stay the same
                                        // height.
                                        Row(
                                            Modifier
                                                .height(14.dp)
                                                .padding(top = 2.dp),
                                            verticalAlignment =
                                                Alignment.CenterVertically
                                        ) {
                                            if (flightBearing) {
                                                // A 6.dp circle marks days that have drafts with
                                                // poleair or takeoffs. It changes nothing about
                                                // whether the day can be selected.
                                                Box(
                                                    Modifier
                                                        .size(6.dp)
                                                        .background(
                                                            Color(0xFF00A651),
                                                            CircleShape
                                                        )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Moves to the next week. This is what makes the while condition fail
                        // after the last row that holds a day of the month.
                        ptr += 7
                    }
                }

                Spacer(Modifier.height(8.dp))
                // The two bulk-selection buttons each take weight 1f, so they split the row evenly
                // with an 8.dp gap.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Empties the selection across all months, not only the one displayed.
                    TextButton(
                        onClick = {
                            onAccountantExportSelectedDaysChange(emptySet())
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        // This label belongs to the clear button above, which sends an empty set.
                        Text(
                            "Svuota selezione",
                            color = Color(0xFF003087),
                            style = AppTextSizes.caption
                        )
                    }
                    // Replaces the whole selection with every day of the month on screen, dropping
                    // days picked in other months. February 2024 gives 29 keys, from 2024-02-01 to
                    // 2024-02-29.
                    TextButton(
                        onClick = {
                            onAccountantExportSelectedDaysChange(
                                (1..last).map { d ->
                                    firstOfDisplayed.withDayOfMonth(d).format(
                                        DateTimeFormatter.ISO_LOCAL_DATE
                                    )
                                }.toSet()
                            )
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        // This label belongs to the select-month button. It always uses the month
                        // on screen, not the one chosen in Data Manager.
                        Text(
                            "Seleziona mese",
                            color = Color(0xFF003087),
                            style = AppTextSizes.caption
                        )
                    }
                }

                Spacer(Modifier.height(6.dp))
                // Fixed explanatory caption. It is display text only and changes no state in the
                // dialog.
                Text(
                    "Anteprima: cloud → bozze locali → compressi; nel pacchetto finisce il tipo scheda con maggior numero di giorni con righe (schede con stesso massimo: la più recente).",
                    style = AppTextSizes.caption,
                    color = ThemeBridgeColors.SilverMuted,
                    lineHeight = 17.sp
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // onConfirm receives no arguments; the chosen days reach the caller only through
                // onAccountantExportSelectedDaysChange.
                Text("Avanti", color = Color(0xFF00A651))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The dismiss button only calls onDismiss. Any days already sent to the caller
                // stay in the caller's set.
                Text("Annulla", color = ThemeBridgeColors.SilverMuted)
            }
        }
    )
}

/**
 * Radio option row on a danger-coloured background. It shows a label and a subtitle. The group
 * string and the index together decide whether the button shows as selected, and only the
 * RadioButton itself reacts to taps, not the rest of the row.
 */
@Composable
private fun DangerRadioRow(
    label: String,
    group: String,
    index: Int,
    subtitle: String,
    onClick: () -> Unit = {}
) {
    // The border depends only on group: it uses RedOverdue when group is "true" or "false", and
    // InputBorder for any other text, including an empty string.
    Row(
        Modifier
            .fillMaxWidth()
            .background(
                ThemeBridgeColors.DangerBadgeContainer, RoundedCornerShape(10.dp)
            )
            .border(
                1.dp,
                if (group == "true" || group == "false") ThemeBridgeColors.RedOverdue
                else ThemeBridgeColors.InputBorder,
                RoundedCornerShape(10.dp)
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Index 0 is selected when group is "true", and any other index when group is "false".
        // With group "false", index 1 shows as selected and index 0 does not. With any other group
        // text, nothing is selected. The default onClick is empty, so a row built without a
        // handler does nothing when tapped.
        RadioButton(
            selected = group == if (index == 0) "true" else "false",
            onClick = onClick,
            colors = RadioButtonDefaults.colors(selectedColor = ThemeBridgeColors.RedOverdue)
        )
        // The weight gives the text column the width left beside the radio button, so a long label
        // or subtitle wraps instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = ThemeBridgeColors.RedOverdue,
                fontWeight = FontWeight.Medium,
                style = AppTextSizes.captionEmphasis
            )
            Text(
                subtitle,
                color = ThemeBridgeColors.SilverMuted,
                style = AppTextSizes.labelSmall
            )
        }
    }
}

/**
 * The preview passes no-op lambdas for both callbacks, so tapping back or the PIN action in the
 * preview does nothing. showSystemUi draws the status and navigation bars around the screen.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun DataManagerScreenPreview() {
    DataManagerScreen(onBack = {}, onChangePinRequested = {})
}
