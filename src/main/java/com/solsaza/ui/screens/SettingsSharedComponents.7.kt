package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.TimeUnit
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.displayLabel
import com.solsaza.ui.graphiteText

// Dropdown entries of UnitSelector: one item per time unit, the current one highlighted.
// Picking an entry reports the unit and closes the menu.
@Composable
private fun ColumnScope.UnitSelectorMenuItems(
    onUnitSelected: (TimeUnit) -> Unit,
    currentUnit: TimeUnit,
    expanded: MutableState<Boolean>
) {
    // Entries appear in TimeUnit declaration order.
    TimeUnit.entries.forEach { unit ->
        DropdownMenuItem(
            text = {
                Text(
                    text = unit.displayLabel(),
                    color = if (unit == currentUnit) cobaltPrimary else graphiteText,
                    fontWeight = if (unit == currentUnit) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = {
                onUnitSelected(unit)
                expanded.value = false
            }
        )
    }
}

/**
 * A settings text field with a printed-quote toggle beside it. Field and toggle each report
 * changes through their own callback.
 */
@Composable
fun SettingsFieldWithPrintedQuoteToggle(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    isPhone: Boolean = false,
    isEmail: Boolean = false,
    editable: Boolean = true,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    customInvalid: Boolean = false,
    customError: String? = null,
    onValueChange: (String) -> Unit
) {
    // A single-line field centres the toggle beside it. Multi-line fields align to the top so the
    // toggle stays by the first line as the field grows.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top
    ) {
        // The weight(1f) modifier gives the field all the width the toggle column leaves, and
        // editable is passed inverted as readOnly.
        SettingsField(
            label = label,
            value = value,
            keyboardType = keyboardType,
            modifier = Modifier.weight(1f),
            suffix = suffix,
            kbCap = capitalization,
            isPhone = isPhone,
            isEmail = isEmail,
            readOnly = !editable,
            customInvalid = customInvalid,
            customError = customError,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            onValueChange = onValueChange
        )
        // The toggle shares the field's editable flag, so a read-only field also locks its
        // printed-quote choice.
        PrintedQuoteToggleColumn(
            checked = quoteChecked,
            onCheckedChange = onQuoteCheckedChange,
            enabled = editable
        )
    }
}
