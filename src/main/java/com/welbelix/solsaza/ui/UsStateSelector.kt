/*
 * Composable dropdown for choosing a US state, where the caller holds the selected code and gets
 * changes through onCodeChange. The only local state is whether the menu is open. The read-only
 * text field shows the placeholder or the label from UsStateCodes.displayLabel. The menu lists a
 * clear item, then one item per entry in UsStateCodes.sortedByName.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.solsaza.logic.address.UsStateCodes
import com.solsaza.ui.IndInputDefaults

/** 以州代码为值；界面显示州名。 */
@OptIn(ExperimentalMaterial3Api::class)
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
    // The remembered open flag is not reset when enabled turns false; the `expanded && enabled`
    // checks below keep a disabled field's menu closed.
    var expanded by remember { mutableStateOf(false) }
    // isBlank treats "" and whitespace-only codes alike, so "  " also shows the placeholder.
    val collapsedText =
        if (selectedCode.isBlank()) placeholder else UsStateCodes.displayLabel(selectedCode)

    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = modifier,
    ) {
        // The empty onValueChange and readOnly mean the text only changes when the caller passes a
        // new selectedCode.
        OutlinedTextField(
            value = collapsedText,
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled),
            enabled = enabled,
            readOnly = true,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            label = { IndInputDefaults.Label(label) },
            trailingIcon = {
                if (enabled) {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                }
            },
            isError = isError,
            singleLine = true,
            shape = IndInputDefaults.shape,
            colors = IndInputDefaults.outlinedColors(false),
        )
        ExposedDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
        ) {
            // Sends "", which is blank, so the field falls back to the placeholder on the next
            // recomposition.
            DropdownMenuItem(
                text = { Text(clearSelectionLabel) },
                onClick = {
                    onCodeChange("")
                    expanded = false
                },
            )
            for (entry in UsStateCodes.sortedByName) {
                // Each item shows name and code, so an entry named "Ohio" with code "OH" reads
                // "Ohio (OH)".
                DropdownMenuItem(
                    text = {
                        Text("${entry.name} (${entry.code})")
                    },
                    onClick = {
                        onCodeChange(entry.code)
                        expanded = false
                    },
                )
            }
        }
    }
}
