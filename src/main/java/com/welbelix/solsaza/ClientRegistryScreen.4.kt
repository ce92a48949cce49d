package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.registry.RegistrySettings
import com.solsaza.ui.theme.AppTextSizes

@Composable
private fun ArchivedQuotesRow(
    showArchived: Boolean,
    registrySettings: com.solsaza.registry.RegistrySettings,
    onArchiveVisibilityChanged: () -> Unit,
    showArchivedHelp: MutableState<Boolean>
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label and help button the leftover width, keeping the Switch at
        // full size against the right edge.
        Row(
            Modifier.weight(1f).padding(end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Show archive and empty quotes",
                color = graphiteText,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.SemiBold
            )
            // This button only sets the help flag to true.
            IconButton(
                onClick = { setShowArchivedHelp(showArchivedHelp, true) },
                modifier = Modifier.size(36.dp)
            ) {
                Icon(
                    Icons.Filled.HelpOutline,
                    contentDescription = null
                )
            }
        }
        // The setting is saved before onArchiveVisibilityChanged runs, so the callback sees the
        // new value. checked comes from showArchived, not from the settings, so the switch only
        // moves once the caller passes the new value back.
        Switch(
            checked = showArchived,
            onCheckedChange = {
                registrySettings.setShowArchivedClientsAndQuotes(it)
                onArchiveVisibilityChanged()
            }
        )
    }
}

@Composable
private fun EmptyClientsMessage(
    onlyLeads: Boolean,
    onlyWithQuotes: Boolean,
    searchField: MutableState<InputFieldState>
) {
    Box(
        Modifier.fillMaxWidth().padding(top = 48.dp),
        contentAlignment = Alignment.Center
    ) {
        // Order matters: non-blank search text outranks both filters, and onlyWithQuotes is tested
        // before onlyLeads, so with both set and no search the quotes hint wins.
        val msg = when {
            searchField.value.value.isNotBlank() && onlyLeads -> "No leads match your search."
            searchField.value.value.isNotBlank() -> "No clients match your search."
            onlyWithQuotes -> "No clients yet. Open Clients on the dashboard, add someone, then come back here to start a quote."
            onlyLeads -> "No leads yet"
            else -> "No clients yet."
        }
        Text(
            msg,
            color = textDim,
            fontSize = AppTextSizes.lg
        )
    }
}
