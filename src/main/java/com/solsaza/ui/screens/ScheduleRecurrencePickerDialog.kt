/*
 * Shows a dialog where the user builds a repeat rule for a schedule item, and passes the resulting
 * rule string, or null, to onConfirm. There are three editor modes: every N weeks on a weekday,
 * monthly on the nth weekday, and raw RRULE text. Each mode keeps its own remembered state, and
 * buildRule turns the selected mode's state into a string through ScheduleRecurrence. The same
 * buildRule runs on every recomposition to draw the preview and again on Apply, so the preview
 * matches what is confirmed. The private helpers report choices through callbacks while the dialog
 * owns the values; only IntervalField keeps text state of its own.
 */
package com.solsaza.ui.screens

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
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.datetime.LocalDate

/**
 * anchorDate supplies the default weekday and its ordinal in the month. initialRule only picks the
 * starting mode and seeds the raw text. The weekday, ordinal and interval controls always start
 * from the anchor and fixed defaults, even when initialRule is a monthly or weekly rule.
 */
@Composable
fun ScheduleRecurrencePickerDialog(
    anchorDate: LocalDate,
    initialRule: String?,
    onDismiss: () -> Unit,
    onConfirm: (String?) -> Unit,
) {
    // This is an ISO day number in the same 1..7 range the weekday dropdown offers, so it matches
    // one of the menu entries.
    val anchorIsoDay = ScheduleRecurrence.isoDayFromLocalDate(anchorDate)
    val anchorOrdinal = ScheduleRecurrence.weekdayOrdinalInMonth(anchorDate)
    // Start in the editor mode that can represent the initial rule.
    var mode by remember {
        mutableStateOf(
            when {
                // Only a rule containing both BYDAY= and FREQ=MONTHLY gets here. For example,
                // "FREQ=WEEKLY;INTERVAL=3;BYDAY=MO" fails this branch and is not any of the weekly
                // forms below, so it opens in the raw RRULE editor.
                initialRule?.contains("BYDAY=") == true && initialRule.contains("FREQ=MONTHLY") ->
                    RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY
                // Null, the two bare FREQ strings, "FREQ=WEEKLY;INTERVAL=2" and any rule starting
                // with "FREQ=WEEKLY;INTERVAL=2;" open the weekly editor. Every other non-null rule
                // opens the raw RRULE editor, which is seeded with it below.
                initialRule != null && initialRule != "FREQ=WEEKLY" &&
                    initialRule != "FREQ=MONTHLY" &&
                    initialRule != "FREQ=WEEKLY;INTERVAL=2" &&
                    !initialRule.startsWith("FREQ=WEEKLY;INTERVAL=2;") ->
                    RecurrenceEditorMode.ADVANCED_RRULE
                else -> RecurrenceEditorMode.WEEKLY_ON_WEEKDAY
            },
        )
    }
    // isoDay is shared by the weekly and monthly modes, so switching between them keeps the chosen
    // weekday. These remember calls have no keys, so later changes to anchorDate or initialRule do
    // not reset state while the dialog stays composed.
    var isoDay by remember { mutableIntStateOf(anchorIsoDay) }
    var weekInterval by remember { mutableIntStateOf(2) }
    var monthInterval by remember { mutableIntStateOf(1) }
    var ordinal by remember { mutableIntStateOf(anchorOrdinal) }
    // "Last" is a separate flag rather than a stored ordinal of -1, so the last numbered ordinal
    // survives while "Last" is selected.
    var useLastOrdinal by remember { mutableStateOf(false) }
    // The raw editor always has text to edit: the initial rule, or an every-2-weeks rule on the
    // anchor's weekday when there is none.
    var advancedRule by remember {
        mutableStateOf(initialRule ?: ScheduleRecurrence.weeklyOnWeekday(anchorIsoDay, 2))
    }
    // One weekdayExpanded flag serves both weekday dropdowns, which is safe because only one
    // mode's controls are composed at a time.
    var weekdayExpanded by remember { mutableStateOf(false) }
    var ordinalExpanded by remember { mutableStateOf(false) }

    val weekdayOptions = remember { (1..7).map { iso -> iso to ScheduleRecurrence.weekdayLabel(iso) } }
    // -1 stands for the last such weekday in the month. It is listed after the five numbered
    // ordinals so the menu reads in calendar order.
    val ordinalOptions = remember {
        listOf(
            1 to ScheduleRecurrence.ordinalLabel(1),
            2 to ScheduleRecurrence.ordinalLabel(2),
            3 to ScheduleRecurrence.ordinalLabel(3),
            4 to ScheduleRecurrence.ordinalLabel(4),
            5 to ScheduleRecurrence.ordinalLabel(5),
            -1 to ScheduleRecurrence.ordinalLabel(-1),
        )
    }

    // This reads the current state at call time. In raw mode it returns whatever normalizeOrNull
    // gives for the trimmed text, which may be null. A null result hides the preview and is passed
    // to onConfirm unchanged.
    fun buildRule(): String? =
        when (mode) {
            RecurrenceEditorMode.WEEKLY_ON_WEEKDAY ->
                ScheduleRecurrence.weeklyOnWeekday(isoDay, weekInterval)
            RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY ->
                ScheduleRecurrence.monthlyOnOrdinalWeekday(
                    isoDay,
                    if (useLastOrdinal) -1 else ordinal,
                    monthInterval,
                )
            RecurrenceEditorMode.ADVANCED_RRULE ->
                ScheduleRecurrence.normalizeOrNull(advancedRule.trim())
        }

    // Apply calls only onConfirm and never onDismiss, so closing the dialog after Apply is left to
    // the caller. Cancel and a tap outside both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(buildRule()) },
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) { Text("Apply") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Repeat pattern") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "Build patterns like every other Monday or the 2nd Tuesday of each month.",
                    color = textDim,
                    fontSize = AppTextSizes.sm,
                )
                // Switching modes only changes mode; the other modes' values stay remembered, so
                // switching back restores them.
                RecurrenceModeRow(
                    label = "Every N weeks on a weekday",
                    selected = mode == RecurrenceEditorMode.WEEKLY_ON_WEEKDAY,
                    onSelect = { mode = RecurrenceEditorMode.WEEKLY_ON_WEEKDAY },
                )
                RecurrenceModeRow(
                    label = "Monthly on the nth weekday",
                    selected = mode == RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY,
                    onSelect = { mode = RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY },
                )
                RecurrenceModeRow(
                    label = "Advanced RRULE",
                    selected = mode == RecurrenceEditorMode.ADVANCED_RRULE,
                    onSelect = { mode = RecurrenceEditorMode.ADVANCED_RRULE },
                )

                // Only the selected mode's controls are composed. Each IntervalField sits in its
                // own branch and so has separate remembered text.
                when (mode) {
                    RecurrenceEditorMode.WEEKLY_ON_WEEKDAY -> {
                        WeekdayDropdown(
                            label = "Weekday",
                            options = weekdayOptions,
                            selectedIsoDay = isoDay,
                            expanded = weekdayExpanded,
                            onExpandedChange = { weekdayExpanded = it },
                            onSelect = { isoDay = it },
                        )
                        // IntervalField passes on at most two digits, so values reach this clamp
                        // in the range 0..99. For example, typing 75 stores 52 and typing 0 stores
                        // 1.
                        IntervalField(
                            label = "Every (weeks)",
                            value = weekInterval,
                            onValueChange = { weekInterval = it.coerceIn(1, 52) },
                        )
                    }
                    RecurrenceEditorMode.MONTHLY_NTH_WEEKDAY -> {
                        OrdinalDropdown(
                            label = "Which in the month",
                            options = ordinalOptions,
                            selectedOrdinal = if (useLastOrdinal) -1 else ordinal,
                            expanded = ordinalExpanded,
                            onExpandedChange = { ordinalExpanded = it },
                            onSelect = { picked ->
                                if (picked == -1) {
                                    useLastOrdinal = true
                                } else {
                                    useLastOrdinal = false
                                    ordinal = picked
                                }
                            },
                        )
                        WeekdayDropdown(
                            label = "Weekday",
                            options = weekdayOptions,
                            selectedIsoDay = isoDay,
                            expanded = weekdayExpanded,
                            onExpandedChange = { weekdayExpanded = it },
                            onSelect = { isoDay = it },
                        )
                        // The same two-digit input is clamped to 1..24 months, so 30 becomes 24.
                        IntervalField(
                            label = "Every (months)",
                            value = monthInterval,
                            onValueChange = { monthInterval = it.coerceIn(1, 24) },
                        )
                    }
                    RecurrenceEditorMode.ADVANCED_RRULE -> {
                        // The raw text is stored untrimmed as typed; trimming and normalizing
                        // happen only in buildRule.
                        LegalComplianceOutlinedField(
                            outlineLabel = "RRULE",
                            value = advancedRule,
                            editable = true,
                            onValueChange = { advancedRule = it },
                            keyboardType = KeyboardType.Text,
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = false,
                            minLines = 2,
                            maxLines = 4,
                        )
                        Text(
                            text = "Example: FREQ=WEEKLY;INTERVAL=2;BYDAY=MO",
                            color = textDim,
                            fontSize = AppTextSizes.sm,
                        )
                    }
                }

                // displayLabel gets the anchor as an ISO date string from LocalDate.toString. When
                // it returns null, the raw rule string is shown instead. When buildRule returns
                // null, no preview line is drawn.
                buildRule()?.let { preview ->
                    val label = ScheduleRecurrence.displayLabel(preview, anchorDate.toString())
                    Text(
                        text = label ?: preview,
                        color = graphiteText,
                        fontSize = AppTextSizes.sm,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        },
        containerColor = cardElevated,
    )
}

/**
 * Only the RadioButton handles clicks; tapping the label text does not change the mode.
 */
@Composable
private fun RecurrenceModeRow(
    label: String,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(text = label, color = graphiteText, fontSize = AppTextSizes.button)
    }
}

/**
 * The button text comes from weekdayLabel(selectedIsoDay), not from the options list. Choosing an
 * item reports its ISO day and then asks the parent to close the menu.
 */
@Composable
private fun WeekdayDropdown(
    label: String,
    options: List<Pair<Int, String>>,
    selectedIsoDay: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (Int) -> Unit,
) {
    Column {
        Text(text = label, color = textDim, fontSize = AppTextSizes.sm)
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = { onExpandedChange(true) }) {
            Text(ScheduleRecurrence.weekdayLabel(selectedIsoDay), color = graphiteText, fontWeight = FontWeight.SemiBold)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier
                .background(cardElevated)
                .border(1.dp, cardStroke, RoundedCornerShape(4.dp)),
        ) {
            options.forEach { (iso, name) ->
                DropdownMenuItem(
                    text = { Text(name, color = graphiteText) },
                    onClick = {
                        onSelect(iso)
                        onExpandedChange(false)
                    },
                )
            }
        }
    }
}

/**
 * This works like WeekdayDropdown but for ordinals. The button shows
 * ordinalLabel(selectedOrdinal), so it shows the "Last" label when the parent passes -1.
 */
@Composable
private fun OrdinalDropdown(
    label: String,
    options: List<Pair<Int, String>>,
    selectedOrdinal: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (Int) -> Unit,
) {
    Column {
        Text(text = label, color = textDim, fontSize = AppTextSizes.sm)
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = { onExpandedChange(true) }) {
            Text(ScheduleRecurrence.ordinalLabel(selectedOrdinal), color = graphiteText, fontWeight = FontWeight.SemiBold)
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            modifier = Modifier
                .background(cardElevated)
                .border(1.dp, cardStroke, RoundedCornerShape(4.dp)),
        ) {
            options.forEach { (ord, name) ->
                DropdownMenuItem(
                    text = { Text(name, color = graphiteText) },
                    onClick = {
                        onSelect(ord)
                        onExpandedChange(false)
                    },
                )
            }
        }
    }
}

/**
 * The field shows the user's own text, while the parent receives a parsed and then clamped number.
 * For example, typing "75" in the weeks field leaves "75" on screen while the preview uses 52.
 */
@Composable
private fun IntervalField(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit,
) {
    // This is used only when typed has no text. It then shows a blank field instead of the
    // parent's value after an edit that left no digits.
    var isEmpty by remember { mutableStateOf(false) }
    var typed by rememberTypedText()
    // When typed holds text it takes precedence; otherwise the field falls back to a blank or to
    // the parent's current value.
    LegalComplianceOutlinedField(
        outlineLabel = label,
        value = typed ?: if (isEmpty) "" else value.toString(),
        editable = true,
        onValueChange = {
            typed = it
            val parsed = it.filter { ch -> ch.isDigit() }.take(2).toIntOrNull()
            isEmpty = parsed == null
            if (parsed != null) onValueChange(parsed)
        },
        modifier = Modifier.fillMaxWidth(),
        keyboardType = KeyboardType.Number,
        singleLine = true,
    )
}
