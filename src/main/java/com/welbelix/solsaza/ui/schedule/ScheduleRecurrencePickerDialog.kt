/*
 * Shows a dialog for editing a schedule recurrence rule as an RRULE-style string. It offers a
 * weekly editor, a monthly nth-weekday editor and a free-text editor. The public dialog holds all
 * editor state in remembered Compose state, seeded once from the anchor date and the incoming
 * rule. The private row, dropdown and interval composables only render values and report changes
 * back through callbacks. A local buildRule function turns the current state into a rule string,
 * and that same call drives both the live preview and the value handed to onConfirm, so what is
 * previewed is what Done returns.
 */
package com.welbelix.solsaza.ui.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.screens.LegalComplianceOutlinedField
import com.solsaza.ui.screens.rememberTypedText
import com.solsaza.ui.theme.AppTextSizes

import kotlinx.datetime.LocalDate

/**
 * Takes the date the series is anchored to and an optional existing rule. Done calls onConfirm
 * with the rebuilt rule, which may be null in advanced mode. Cancel and outside taps call
 * onDismiss. Neither button closes the dialog itself, so the caller must stop showing it.
 */
@Composable
fun ScheduleRecurrencePickerDialog(
    anchorDate: LocalDate,
    initialRule: String?,
    onDismiss: () -> Unit,
    onConfirm: (String?) -> Unit
) {
    // The ISO weekday and the weekday's ordinal within its month, both taken from the anchor date,
    // seed the weekday and ordinal pickers and the default advanced rule.
    val anchorIso = ScheduleRecurrence.isoDayFromLocalDate(anchorDate)
    val anchorOrdinal = ScheduleRecurrence.weekdayOrdinalInMonth(anchorDate)
    // Null is never custom. Anything other than plain FREQ=WEEKLY, plain FREQ=MONTHLY or a rule
    // with exactly FREQ=WEEKLY;INTERVAL=2 counts as custom, e.g. FREQ=WEEKLY;INTERVAL=3;BYDAY=MO.
    val isCustom = initialRule != null &&
        (initialRule != "FREQ=WEEKLY" &&
            initialRule != "FREQ=MONTHLY" &&
            initialRule != "FREQ=WEEKLY;INTERVAL=2" &&
            !initialRule.startsWith("FREQ=WEEKLY;INTERVAL=2;"))

    // Monthly-with-BYDAY is checked before isCustom because such a rule would also count as
    // custom. For example, FREQ=MONTHLY;BYDAY=2TU opens the monthly editor,
    // FREQ=WEEKLY;INTERVAL=3;BYDAY=MO opens the advanced editor, and null, FREQ=WEEKLY or
    // FREQ=MONTHLY open the weekly editor. Because remember has no keys, later changes to
    // initialRule do not reset the mode.
    var mode by remember {
        mutableStateOf(
            when {
                initialRule != null && initialRule.contains("BYDAY=") &&
                    initialRule.contains("FREQ=MONTHLY") ->
                    RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY
                isCustom -> RecurrenceEditorMode.ADVANCED_RRULE
                else -> RecurrenceEditorMode.WEEKLY_ON_WEEKDAY
            }
        )
    }
    // The structured fields start from the anchor date and fixed defaults of every 2 weeks and
    // every 1 month. Only the mode choice and the advanced text are taken from initialRule. Each
    // mode's fields survive switching modes, so going back restores earlier picks.
    var isoDay by remember { mutableIntStateOf(anchorIso) }
    var weekInterval by remember { mutableIntStateOf(2) }
    var monthInterval by remember { mutableIntStateOf(1) }
    var ordinal by remember { mutableIntStateOf(anchorOrdinal) }
    // Last is tracked as a flag rather than by storing -1 in ordinal, so the previous numeric
    // ordinal is kept while Last is selected.
    var useLastOrdinal by remember { mutableStateOf(false) }
    // With no incoming rule, the text box starts with a rule for the anchor weekday every 2 weeks.
    var advancedRule by remember {
        mutableStateOf(initialRule ?: ScheduleRecurrence.weeklyOnWeekday(anchorIso, 2))
    }
    // One expanded flag serves both weekday dropdowns, which works because only one of them is
    // composed in any mode.
    var weekdayExpanded by remember { mutableStateOf(false) }
    var ordinalExpanded by remember { mutableStateOf(false) }

    // Weekday options are the ISO numbers 1 to 7 paired with their labels.
    val weekdayOptions = remember {
        (1..7).map { it to ScheduleRecurrence.weekdayLabel(it) }
    }
    // -1 is the entry for the last such weekday in the month, listed after ordinals 1 to 5.
    val ordinalOptions = remember {
        listOf(1, 2, 3, 4, 5, -1).map { it to ScheduleRecurrence.ordinalLabel(it) }
    }

    // Reads the state at call time, so it runs on every recomposition for the preview and again on
    // Done. Monthly mode passes -1 when Last is chosen. Advanced mode trims the text before
    // normalizing and may yield null, which hides the preview and sends null to onConfirm.
    fun buildRule(): String? = when (mode) {
        RecurrenceEditorMode.WEEKLY_ON_WEEKDAY ->
            ScheduleRecurrence.weeklyOnWeekday(isoDay, weekInterval)
        RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY ->
            ScheduleRecurrence.monthlyOnOrdinalWeekday(
                isoDay,
                if (useLastOrdinal) -1 else ordinal,
                monthInterval
            )
        RecurrenceEditorMode.ADVANCED_RRULE ->
            ScheduleRecurrence.normalizeOrNull(advancedRule.trim())
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = cardElevated,
        title = { Text("Repeat pattern") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Build patterns like every other Monday or the 2nd Tuesday of each month.",
                    color = textDim,
                    fontSize = AppTextSizes.sm
                )

                RecurrenceModeRow(
                    label = "Every N weeks on a weekday",
                    selected = mode == RecurrenceEditorMode.WEEKLY_ON_WEEKDAY,
                    onSelect = { mode = RecurrenceEditorMode.WEEKLY_ON_WEEKDAY }
                )
                RecurrenceModeRow(
                    label = "Monthly on the nth weekday",
                    selected = mode == RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY,
                    onSelect = { mode = RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY }
                )
                RecurrenceModeRow(
                    label = "Advanced RRULE",
                    selected = mode == RecurrenceEditorMode.ADVANCED_RRULE,
                    onSelect = { mode = RecurrenceEditorMode.ADVANCED_RRULE }
                )

                // Only the current mode's controls are composed, so leaving a mode drops its
                // IntervalField from composition along with that field's remembered empty flag.
                when (mode) {
                    RecurrenceEditorMode.WEEKLY_ON_WEEKDAY -> {
                        WeekdayDropdown(
                            label = "Weekday",
                            options = weekdayOptions,
                            selectedIsoDay = isoDay,
                            expanded = weekdayExpanded,
                            onExpandedChange = { weekdayExpanded = it },
                            onSelect = { isoDay = it }
                        )
                        // Parsed values are clamped to 1..52, so 0 becomes 1 and 60 becomes 52.
                        IntervalField(
                            label = "Every (weeks)",
                            value = weekInterval,
                            onValueChange = { weekInterval = it.coerceIn(1, 52) }
                        )
                    }
                    RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY -> {
                        OrdinalDropdown(
                            label = "Which in the month",
                            options = ordinalOptions,
                            selectedOrdinal = if (useLastOrdinal) -1 else ordinal,
                            expanded = ordinalExpanded,
                            onExpandedChange = { ordinalExpanded = it },
                            onSelect = {
                                if (it == -1) {
                                    // Choosing Last leaves ordinal untouched, so picking a numeric
                                    // entry later overwrites it anyway.
                                    useLastOrdinal = true
                                } else {
                                    useLastOrdinal = false
                                    ordinal = it
                                }
                            }
                        )
                        WeekdayDropdown(
                            label = "Weekday",
                            options = weekdayOptions,
                            selectedIsoDay = isoDay,
                            expanded = weekdayExpanded,
                            onExpandedChange = { weekdayExpanded = it },
                            onSelect = { isoDay = it }
                        )
                        // Parsed values are clamped to 1..24, so entering 30 stores 24.
                        IntervalField(
                            label = "Every (months)",
                            value = monthInterval,
                            onValueChange = { monthInterval = it.coerceIn(1, 24) }
                        )
                    }
                    RecurrenceEditorMode.ADVANCED_RRULE -> {
                        // Free text is kept exactly as typed and is only trimmed and normalized
                        // when buildRule runs.
                        LegalComplianceOutlinedField(
                            value = advancedRule,
                            onValueChange = { advancedRule = it },
                            outlineLabel = "RRULE", editable = true,
                            keyboardType = KeyboardType.Text,
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = false,
                            minLines = 2,
                            maxLines = 4
                        )
                        Text(
                            "Example: FREQ=WEEKLY;INTERVAL=2;BYDAY=MO",
                            color = textDim,
                            fontSize = AppTextSizes.sm
                        )
                    }
                }

                // Shows the readable label for the rule relative to the anchor date, passed in ISO
                // yyyy-MM-dd form. It falls back to the raw rule text when no label is produced,
                // and shows nothing when the rule is null.
                val preview = buildRule()
                if (preview != null) {
                    Text(
                        ScheduleRecurrence.displayLabel(preview, anchorDate.toString()) ?: preview,
                        color = graphiteText,
                        fontSize = AppTextSizes.sm,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(buildRule()) },
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                Text("Done")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}

/**
 * One radio choice for an editor mode. Only the radio button itself reacts to taps; the label text
 * does not.
 */
@Composable
private fun RecurrenceModeRow(
    label: String,
    selected: Boolean,
    onSelect: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label, color = graphiteText, fontSize = AppTextSizes.button)
    }
}

/**
 * Expanded state is owned by the caller. The button opens the menu, and picking an item reports
 * the ISO day and then closes the menu. The button text comes from the selected day, not from the
 * options list.
 */
@Composable
private fun WeekdayDropdown(
    label: String,
    options: List<Pair<Int, String>>,
    selectedIsoDay: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (Int) -> Unit
) {
    Column {
        Text(label, color = textDim, fontSize = AppTextSizes.sm)
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = { onExpandedChange(true) }) {
            Text(
                ScheduleRecurrence.weekdayLabel(selectedIsoDay),
                color = graphiteText,
                fontWeight = FontWeight.SemiBold
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier
                .background(cardElevated)
                .border(width = 1.dp, color = cardStroke, shape = RoundedCornerShape(4.dp))
        ) {
            // onSelect receives each option's ISO number; the name is only displayed.
            options.forEach { (day, name) ->
                DropdownMenuItem(
                    text = { Text(name, color = graphiteText) },
                    onClick = {
                        onSelect(day)
                        onExpandedChange(false)
                    }
                )
            }
        }
    }
}

/**
 * Same pattern as WeekdayDropdown, except the value is an ordinal where -1 means Last and labels
 * come from the ordinal lookup.
 */
@Composable
private fun OrdinalDropdown(
    label: String,
    options: List<Pair<Int, String>>,
    selectedOrdinal: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (Int) -> Unit
) {
    Column {
        Text(label, color = textDim, fontSize = AppTextSizes.sm)
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = { onExpandedChange(true) }) {
            Text(
                ScheduleRecurrence.ordinalLabel(selectedOrdinal),
                color = graphiteText,
                fontWeight = FontWeight.SemiBold
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier
                .background(cardElevated)
                .border(width = 1.dp, color = cardStroke, shape = RoundedCornerShape(4.dp))
        ) {
            options.forEach { (ord, name) ->
                DropdownMenuItem(
                    text = { Text(name, color = graphiteText) },
                    onClick = {
                        onSelect(ord)
                        onExpandedChange(false)
                    }
                )
            }
        }
    }
}

/**
 * Keeps the raw text while editing and reports only parsed numbers. Text is reduced to its digits
 * and cut to the first two, so "1a5" gives 15, "123" gives 12 and "" gives nothing. When nothing
 * parses, the field is marked empty and onValueChange is not called, so the caller keeps its
 * previous interval. The caller applies its own range clamp.
 */
@Composable
private fun IntervalField(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit
) {
    // When no typed text is held, this flag makes the field show a blank box instead of the
    // caller's last value after everything is deleted.
    var isEmpty by remember { mutableStateOf(false) }
    var typed by rememberTypedText()
    LegalComplianceOutlinedField(
        value = typed ?: if (isEmpty) "" else value.toString(),
        onValueChange = { raw ->
            typed = raw
            val parsed = raw.filter(Char::isDigit).take(2).toIntOrNull()
            isEmpty = parsed == null
            if (parsed != null) onValueChange(parsed)
        },
        outlineLabel = label, editable = true,
        singleLine = true,
        keyboardType = KeyboardType.Number,
        modifier = Modifier.fillMaxWidth()
    )
}
