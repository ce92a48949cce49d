package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.TimeUnit

// Scheduling duration row: a digit field, a unit picker and a help button.
@Composable
fun SchedulingDurationOutlinedRow(
    label: String,
    initialMinutes: Int,
    helpText: String,
    onSave: (Int) -> Unit,
    onShowHelp: (String, String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    maxDigits: Int = 4
) {
    // Split the stored minutes into an amount and its best-fitting unit
    val (initialDigits, currentUnit) = TimeUnit.bestFit(initialMinutes)
    // Keyed on initialMinutes, so the typed text is replaced by the best-fit amount whenever the
    // parent hands back a different total. The unit itself is recomputed from initialMinutes on
    // each composition and is never held locally.
    var localDigits by remember(initialMinutes) { mutableStateOf(initialDigits.toString()) }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Non-digits are dropped and the text is capped at maxDigits. An empty field saves 0.
        LegalComplianceOutlinedField(
            value = localDigits,
            onValueChange = { newValue ->
                val digits = newValue.filter { it.isDigit() }.take(maxDigits)
                localDigits = digits
                val numValue = digits.toIntOrNull() ?: 0

                // Report the total minutes in the current unit to the parent
                onSave(currentUnit.minutes * numValue)
            },
            label = label,
            enabled = true,
            keyboardType = KeyboardType.Number,
            modifier = Modifier.weight(1f),
            placeholder = "0",
            singleLine = true,
            imeAction = ImeAction.Done
        )

        // Keeps the typed amount and rescales it to the new unit. The picker only shows the new
        // unit once the parent passes the saved minutes back.
        UnitSelector(
            currentUnit = currentUnit,
            onUnitSelected = { newUnit ->
                val numValue = localDigits.toIntOrNull() ?: 0
                // Re-save total minutes when unit changes
                onSave(newUnit.minutes * numValue)
            }
        )

        IconButton(
            onClick = { onShowHelp(label, helpText) },
            modifier = Modifier.size(40.dp)
        ) {
            Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
        }
    }
}
