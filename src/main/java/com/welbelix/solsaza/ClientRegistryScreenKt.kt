package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.registry.RegistrySettings
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.ProfessionalBackground

// Scaffold body of the client registry: the export and archive help sheets, and the
// scrollable client list inside the professional background.
@Composable
internal fun ClientRegistryScreenContent(
    showExportSpreadsheetHelp: MutableState<Boolean>,
    showArchivedHelp: MutableState<Boolean>,
    purpose: ClientListPurpose,
    isLandscape: Boolean,
    onlyWithQuotes: Boolean,
    onlyLeads: Boolean,
    showArchived: Boolean,
    registrySettings: RegistrySettings,
    onArchiveVisibilityChanged: () -> Unit,
    filteredClients: List<Client>,
    onClientSelected: (Client) -> Unit,
    onQuickSchedule: (Client) -> Unit,
    searchField: MutableState<*>,
    selectedFilter: MutableState<*>,
    csvExportStep: MutableState<*>,
    padding: PaddingValues
) {
    // Each sheet is shown while its flag is true. Dismissing clears that flag, which closes the
    // sheet on the next recomposition.
    if (showExportSpreadsheetHelp.value) {
        SolsaZaHelpSheetDialog(
            { showExportSpreadsheetHelp.value = false },
            "Spreadsheet export",
            "Creates one ClientRegistry spreadsheet file (CSV) for Excel or other tools. N78-Ops does not import it back. For a new device or full reload, open **Settings \u2192 Data & backups** (Basic) or **Settings \u2192 Secure \u2192 Data & files** (Pro/Premium): create a portable backup there, use Import backup & restore if the file is not already on this device, then restore from that screen."
        )
    }
    if (showArchivedHelp.value) {
        SolsaZaHelpSheetDialog(
            { showArchivedHelp.value = false },
            "Show archive and empty quotes",
            "Lists archived clients and quotes, and on Quotes keeps people visible when they only have archived quotes or no quotes yet. Totals on the dashboard still ignore archived records."
        )
    }
    ProfessionalBackground {
        // Only the top inset from the scaffold padding is applied. The bottom and side insets are
        // not used here, and the horizontal gap is a fixed 14dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = padding.calculateTopPadding())
                .padding(horizontal = 14.dp)
        ) {
            // weight(1f) gives the list the height the Column leaves, and it scrolls within that.
            // The 24dp bottom content padding keeps the last row clear of the screen edge.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Passing `this` (the LazyListScope) adds the items to this list. The two help
                // flags go in as well, so controls inside the list can set them to true and open
                // the sheets above.
                clientRegistryScreenItems(
                    purpose,
                    onlyWithQuotes,
                    filteredClients,
                    isLandscape,
                    onlyLeads,
                    searchField,
                    selectedFilter,
                    showArchived,
                    registrySettings,
                    onArchiveVisibilityChanged,
                    showArchivedHelp,
                    showExportSpreadsheetHelp,
                    csvExportStep,
                    onClientSelected,
                    onQuickSchedule,
                    this
                )
            }
        }
    }
}
