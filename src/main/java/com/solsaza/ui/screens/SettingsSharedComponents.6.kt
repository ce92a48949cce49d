package com.solsaza.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.logic.TimeUnit
import com.solsaza.ui.CardElevated
import com.solsaza.ui.CobaltPrimary
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.displayLabel
import com.solsaza.ui.theme.AppTextSizes

// Shows the current time unit; tapping it opens a menu for choosing another one.
@Composable
internal fun UnitSelector(
    currentUnit: TimeUnit,
    onUnitSelected: (TimeUnit) -> Unit,
) {
    // Menu open state is kept only while in composition; remember does not save it across
    // configuration changes.
    var expanded by remember { mutableStateOf(false) }

    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .clickable { expanded = true }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A single space drawn in the input-value text style makes a leading gap that scales
            // with that style rather than with a fixed dp.
            Text(
                text = " ",
                style = IndInputDefaults.valueTextStyle(),
            )
            Text(
                text = displayLabel(currentUnit),
                color = CobaltPrimary,
                fontSize = AppTextSizes.inputValue,
                fontWeight = FontWeight.Bold,
            )
            // The label text already names the unit, so the arrow has no content description.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = CobaltPrimary,
            )
        }

        // Dismissing by tapping outside closes the menu without calling onUnitSelected.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = CardElevated,
        ) {
            // Lists every TimeUnit in declaration order. The current unit is not filtered out, so
            // picking it again still calls onUnitSelected with the same value.
            TimeUnit.values().forEach { unit ->
                DropdownMenuItem(
                    text = {
                        Text(displayLabel(unit))
                    },
                    onClick = { onUnitSelected(unit); expanded = false },
                    trailingIcon = {
                        if (unit == currentUnit) Icon(Icons.Default.Check, null, tint = CobaltPrimary, modifier = Modifier.size(16.dp))
                    },
                )
            }
        }
    }
}
