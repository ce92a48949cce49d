/*
 * Builds the items of a US state dropdown: a clear item that reports an empty code, then one item
 * per UsStateCodes.sortedByName entry. Each click reports a code through onCodeChange, then closes
 * the menu by setting the caller-owned expanded state to false.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.solsaza.logic.address.UsStateCodes
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText

// Dropdown menu content of the US state selector and the click helper it uses.
@Composable
private fun ColumnScope.IndUsStateSelectorMenuContent(
    onCodeChange: (String) -> Unit,
    clearSelectionLabel: String,
    expanded: MutableState<Boolean>,
    selectedCode: String,
) {
    // The clear item sits above every state entry and hands the callback an empty string rather
    // than null.
    DropdownMenuItem(
        text = { Text(clearSelectionLabel, color = cobaltPrimary) },
        onClick = {
            onCodeChange("")
            setIndUsStateSelectorExpanded(expanded, false)
        },
    )
    // Entries keep sortedByName order. An entry is drawn bold in the primary colour only when its
    // code equals selectedCode exactly.
    UsStateCodes.sortedByName.forEach { entry ->
        DropdownMenuItem(
            text = {
                Text(
                    "${entry.name} (${entry.code})",
                    color = if (entry.code == selectedCode) cobaltPrimary else graphiteText,
                    fontWeight = if (entry.code == selectedCode) FontWeight.Bold else FontWeight.Normal,
                )
            },
            onClick = { onCodeChange(entry.code); setIndUsStateSelectorExpanded(expanded, false) },
        )
    }
}

/**
 * Writing the MutableState recomposes whatever reads expanded, so closing the menu needs no other
 * call.
 */
private fun setIndUsStateSelectorExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}
