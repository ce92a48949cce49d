package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun PrintedQuoteToggleColumn(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    toggleSemanticsDescription: String = "On quote"
) {
    Column(
        modifier = Modifier.width(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // When disabled, the callback is passed as null as well as enabled=false, so taps never
        // reach onCheckedChange. The 0.7 scale is only visual and leaves the switch's layout size
        // unchanged.
        Switch(
            checked = checked,
            onCheckedChange = if (enabled) onCheckedChange else null,
            enabled = enabled,
            modifier = Modifier
                .semantics(mergeDescendants = false) {
                    // The switch has no visible text of its own, so this description is what
                    // accessibility services announce for it.
                    contentDescription = toggleSemanticsDescription
                }
                .scale(0.7f)
        )
    }
}

@Composable
fun PaymentMethodOnInvoiceToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    editable: Boolean = true,
    toggleSemanticsDescription: String = "On invoice"
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Weight 1 gives the label all width left over, pushing the toggle to the row's end.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTextSizes.button,
            modifier = Modifier.weight(1f)
        )
        // When editable is false the switch still shows the checked state but ignores input.
        PrintedQuoteToggleColumn(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = editable,
            toggleSemanticsDescription = toggleSemanticsDescription
        )
    }
}
