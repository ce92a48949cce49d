package com.solsaza.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.solsaza.logic.address.UsStateCodes
import com.solsaza.ui.CardElevated
import com.solsaza.ui.IndInputDefaults

/** Read-only dropdown for picking a US state code; a blank code shows [placeholder]. */
@Composable
fun IndUsStateSelector(
    selectedCode: String,
    onCodeChange: (String) -> Unit,
    label: String,
    placeholder: String,
    clearSelectionLabel: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
) {
    var expanded by remember { mutableStateOf(false) }
    val summary =
        if (selectedCode.isBlank()) {
            placeholder
        } else {
            UsStateCodes.displayLabel(selectedCode)
        }
    // The box's expanded state is gated by enabled, and toggle requests are ignored while
    // disabled, so a disabled selector never opens.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = modifier,
    ) {
        // Read-only with a no-op onValueChange, so the value changes only through the menu items
        // below.
        OutlinedTextField(
            value = summary,
            onValueChange = {},
            modifier =
                Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled)
                    .fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            label = { IndInputDefaults.Label(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            isError = isError,
            shape = IndInputDefaults.shape,
            colors = IndInputDefaults.outlinedColors(selected = true),
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = CardElevated,
        ) {
            // Clearing reports an empty string, which the summary then shows as the placeholder.
            // This item is marked whenever the code is blank, including whitespace-only.
            DropdownMenuItem(
                text = { IndPickerOptionLabel(clearSelectionLabel, selected = selectedCode.isBlank()) },
                onClick = { onCodeChange(""); expanded = false },
            )
            for (code in UsStateCodes.codesSorted()) {
                val opt = UsStateCodes.displayLabel(code)
                // Exact string match, so a non-blank code equal to no listed code leaves every
                // item unmarked.
                val selected = selectedCode == code
                DropdownMenuItem(
                    text = { IndPickerOptionLabel(opt, selected = selected) },
                    onClick = { onCodeChange(code); expanded = false },
                )
            }
        }
    }
}
