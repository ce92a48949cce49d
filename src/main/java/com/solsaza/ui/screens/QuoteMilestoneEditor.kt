/*
 * Renders a card for editing a quote's payment milestones, while the caller owns the rows list.
 * Each edit builds a copy of the list with one row replaced and passes it to onRowsChange, so the
 * editor keeps no row state of its own. A row is read-only if it is paid or the whole quote is
 * locked; read-only rows show the label, amount and due-rule text. A private dropdown picks a
 * row's due rule, and a private mapping turns each rule into the text used both in that dropdown
 * and in read-only rows.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.solsaza.logic.billing.MilestoneDraftRow
import com.solsaza.logic.billing.MilestoneDueRule
import com.solsaza.logic.billing.MilestoneDueTiming
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.electricCyan
import com.solsaza.ui.graphiteText
import com.solsaza.ui.safetyYellow
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * The caller must feed each new list back in as rows, because every edit is built from the rows
 * passed here. onRebalanceFromTotal may be null, and scheduleMismatchMessage is only shown when it
 * has visible text.
 */
@Composable
fun QuoteMilestoneEditor(
    rows: List<MilestoneDraftRow>,
    isLocked: Boolean,
    onRowsChange: (List<MilestoneDraftRow>) -> Unit,
    onApplyDefaultSchedule: () -> Unit,
    scheduleMismatchMessage: String? = null,
    onRebalanceFromTotal: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = cardElevated),
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Payment milestones",
                color = electricCyan,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Split this quote into deposit, progress, and final payments. Each row can set when that payment is due.",
                color = textDim,
                fontSize = AppTextSizes.button,
            )
            // The warning and its button need a message with non-whitespace text and an unlocked
            // quote. If onRebalanceFromTotal is null, the button still appears, but tapping it
            // does nothing.
            if (!scheduleMismatchMessage.isNullOrBlank() && !isLocked) {
                Text(
                    scheduleMismatchMessage,
                    color = safetyYellow,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                )
                TextButton(onClick = { onRebalanceFromTotal?.invoke() }) {
                    Text("Split evenly from quote total")
                }
            }
            // An empty, unlocked list shows only the set-up button. An empty, locked list falls
            // into the else branch, where the loop draws nothing and the add/default row is
            // hidden, so only the two heading texts remain.
            if (rows.isEmpty() && !isLocked) {
                Button(onClick = onApplyDefaultSchedule, shape = RoundedCornerShape(10.dp), colors = SolsaZaFilledPrimaryButtonColors()) {
                    Text("Set up milestones")
                }
            } else {
                // Editability is decided per row, so a paid row stays read-only even when the
                // quote itself is unlocked.
                rows.forEachIndexed { index, row ->
                    val editable = !row.isPaid && !isLocked
                    if (editable) {
                        // Each field callback copies the current list and swaps in a copy of this
                        // composition's row with one field changed. The row's other fields and the
                        // other rows are left as they were.
                        IndInputDefaults.UnboxedSettingsField(
                            label = "Label",
                            value = row.label,
                            onValueChange = { v ->
                                val next = rows.toMutableList()
                                next[index] = row.copy(label = v)
                                onRowsChange(next)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The amount is stored as the raw typed text. The decimal keyboard is only
                        // an input hint, so any string the field accepts reaches onRowsChange
                        // unparsed.
                        IndInputDefaults.UnboxedSettingsField(
                            label = "Amount",
                            value = row.amountText,
                            onValueChange = { v ->
                                val next = rows.toMutableList()
                                next[index] = row.copy(amountText = v)
                                onRowsChange(next)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                        // Choosing any rule other than CALENDAR_DATE clears dueDateText, so a
                        // hidden date is not carried along. Choosing CALENDAR_DATE keeps whatever
                        // date text the row already had.
                        MilestoneDueRulePicker(
                            selected = row.dueRule,
                            onSelected = { rule ->
                                val next = rows.toMutableList()
                                next[index] =
                                    row.copy(
                                        dueRule = rule,
                                        dueDateText = if (rule == MilestoneDueRule.CALENDAR_DATE) row.dueDateText else "",
                                    )
                                onRowsChange(next)
                            },
                        )
                        // The date field appears only for the calendar rule. Like the amount, the
                        // date is kept as unvalidated text, whatever is typed.
                        if (row.dueRule == MilestoneDueRule.CALENDAR_DATE) {
                            IndInputDefaults.UnboxedSettingsField(
                                label = "Due date (YYYY-MM-DD)",
                                value = row.dueDateText,
                                onValueChange = { v ->
                                    val next = rows.toMutableList()
                                    next[index] = row.copy(dueDateText = v)
                                    onRowsChange(next)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                        }
                    } else {
                        // This is the read-only layout, used for paid rows and for every row when
                        // the quote is locked.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(row.label, color = graphiteText, fontWeight = FontWeight.SemiBold)
                                // A blank or whitespace-only amount is shown as a dash rather than
                                // as an empty line.
                                val amountDisplay = row.amountText.ifBlank { "—" }
                                Text(amountDisplay, color = textDim, fontSize = AppTextSizes.button)
                                Text(
                                    milestoneDueRuleLabel(row.dueRule),
                                    color = textDim,
                                    fontSize = AppTextSizes.sm,
                                )
                            }
                            // Only paid rows get the badge. Rows that are read-only because the
                            // quote is locked, but are unpaid, show no badge.
                            if (row.isPaid) {
                                Text(
                                    "Paid",
                                    color = safetyYellow,
                                    fontSize = AppTextSizes.button,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
                // Adding rows or applying the default schedule is possible only while the quote is
                // unlocked.
                if (!isLocked) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // A new row is appended empty. Its id comes from the count before adding:
                        // with three rows, the new id is "milestone_4". Its starting due rule
                        // comes from MilestoneDueTiming, given that same count, which is also the
                        // new row's index.
                        TextButton(
                            onClick = {
                                onRowsChange(
                                    rows +
                                        MilestoneDraftRow(
                                            id = "milestone_${rows.size + 1}",
                                            label = "",
                                            amountText = "",
                                            dueRule =
                                                MilestoneDueTiming.defaultDueRuleForNewRow(rows.size),
                                        ),
                                )
                            },
                        ) {
                            Text("+ Add milestone")
                        }
                        // This uses the same callback as the empty-state set-up button. The
                        // percentages in the label are only text here; the actual split is
                        // produced by the caller.
                        TextButton(onClick = onApplyDefaultSchedule) {
                            Text("Apply default 20% / 50% / 30%")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The picker keeps only its own open/closed flag. The chosen rule is owned by the caller and
 * reported through onSelected.
 */
@Composable
private fun MilestoneDueRulePicker(
    selected: MilestoneDueRule,
    onSelected: (MilestoneDueRule) -> Unit,
) {
    // The flag is remembered per picker instance, so each row's menu opens and closes on its own.
    var expanded by remember { mutableStateOf(false) }
    // The options list is built once per picker, and its order is the order of the menu items.
    val options =
        remember {
            listOf(
                MilestoneDueRule.ON_APPROVAL,
                MilestoneDueRule.ON_JOB_DATE,
                MilestoneDueRule.ON_COMPLETION,
                MilestoneDueRule.CALENDAR_DATE,
            )
        }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        IndInputDefaults.MutedLabelAbove("Due")
        // The Box anchors the dropdown to the full-width button that opens it.
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        milestoneDueRuleLabel(selected),
                        color = graphiteText,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = electricCyan)
                }
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.background(cardElevated).border(1.dp, cardStroke, RoundedCornerShape(4.dp)),
            ) {
                // A tap reports the rule first, then closes the menu. Picking the rule that is
                // already selected still calls onSelected, so the editor rebuilds and reports that
                // row anyway.
                options.forEach { rule ->
                    DropdownMenuItem(
                        text = { Text(milestoneDueRuleLabel(rule), color = graphiteText) },
                        onClick = {
                            onSelected(rule)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Because this when expression has no else branch, these four branches cover every
 * MilestoneDueRule value. The calendar rule reads "On date" without the date itself.
 */
private fun milestoneDueRuleLabel(rule: MilestoneDueRule): String =
    when (rule) {
        MilestoneDueRule.ON_APPROVAL -> "On approval"
        MilestoneDueRule.ON_JOB_DATE -> "On job date"
        MilestoneDueRule.ON_COMPLETION -> "On completion"
        MilestoneDueRule.CALENDAR_DATE -> "On date"
    }
