package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.export.ClientRegistrySpreadsheetExportStep
import com.welbelix.solsaza.ui.CardStroke
import com.welbelix.solsaza.ui.CobaltPrimary
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.logic.BusinessClient
import com.solsaza.registry.RegistrySettings
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

// Builds the lazy list content of the client registry: the banners, the header, quote filter
// chips, the archive notice, the search hint, the match count with the spreadsheet export and
// the client rows or the empty message.
private fun LazyListScope.buildClientRegistryContent(
    purpose: ClientListPurpose,
    onlyWithQuotes: Boolean,
    filteredClients: List<BusinessClient>,
    isLandscape: Boolean,
    onlyLeads: Boolean,
    searchField: MutableState<InputFieldState>,
    selectedFilter: MutableState<QuoteFilter>,
    showArchived: Boolean,
    registrySettings: RegistrySettings,
    onArchiveVisibilityChanged: () -> Unit,
    showArchivedHelp: MutableState<Boolean>,
    showExportSpreadsheetHelp: MutableState<Boolean>,
    csvExportStep: MutableState<ClientRegistrySpreadsheetExportStep>,
    onClientSelected: (BusinessClient) -> Unit,
    onQuickSchedule: (BusinessClient) -> Unit,
) {
    item { ClientRegistryPurposeBanner() }
    // The intro strip is added only when the list is opened to pick a client for a quote. Other
    // purposes show just the banner.
    if (purpose == ClientListPurpose.PickForQuote) {
        item { ClientRegistryPickClientIntroStrip() }
    }
    item {
        headerItem(
            isLandscape = isLandscape,
            onlyWithQuotes = onlyWithQuotes,
            onlyLeads = onlyLeads,
            searchField = searchField,
        )
    }
    item {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One chip per QuoteFilter entry, in declaration order. A new entry gets a chip here
            // without further changes.
            items(QuoteFilter.entries.toTypedArray()) { filter ->
                quoteFilterChip(
                    filter = filter,
                    selectedFilter = selectedFilter,
                )
            }
        }
    }
    // The archive notice and its toggle matter only when quotes are listed, so other views leave
    // them out.
    if (onlyWithQuotes) {
        item {
            archivedQuotesItem(
                showArchived = showArchived,
                registrySettings = registrySettings,
                onArchiveVisibilityChanged = onArchiveVisibilityChanged,
                showArchivedHelp = showArchivedHelp,
            )
        }
    }
    // Whitespace-only search text counts as blank, so the hint appears only once real characters
    // are typed.
    if (searchFieldState(searchField).value.isNotBlank()) {
        item { ClientRegistryMatchingHintStrip() }
    }
    item {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count follows filteredClients, so it reflects the active chip and search.
                // With zero matches it still shows, reading as a zero count next to the empty
                // message.
                val matchText = if (onlyLeads) {
                    UiCopy.ClientRegistry.matchLeadCount(filteredClients.size)
                } else {
                    UiCopy.ClientRegistry.matchCount(filteredClients.size)
                }
                Text(
                    text = matchText,
                    modifier = Modifier.weight(1f),
                    color = CobaltPrimary,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.SemiBold,
                )
                // Help and export controls appear only outside the quotes-only view, so the quotes
                // list shows just the count.
                if (!onlyWithQuotes) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only raises the help flag to true; nothing in this list clears it.
                        IconButton(
                            onClick = { setShowExportSpreadsheetHelp(showExportSpreadsheetHelp, true) },
                            modifier = Modifier.size(36.dp),
                        ) {
                            Icon(
                                Icons.Rounded.HelpOutline,
                                contentDescription = "Informazioni su Excel/CSV",
                                tint = IosInkDim,
                            )
                        }
                        Button(
                            onClick = {
                                setCsvExportStep(
                                    csvExportStep,
                                    if (FeatureManager.getUserTier() == UserTier.BASIC) {
                                        ClientRegistrySpreadsheetExportStep.PlainUnencrypted
                                    } else {
                                        ClientRegistrySpreadsheetExportStep.ChooseFormat
                                    },
                                )
                            },
                            shape = RoundedCornerShape(8.dp),
                            colors = SolsaZaFilledPrimaryButtonColors(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Icon(
                                Icons.Rounded.Description,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("CREA EXCEL")
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider(
                thickness = 1.dp,
                color = CardStroke,
            )
            Spacer(modifier = Modifier.height(6.dp))
        }
    }
    // An empty result yields a single message item instead of rows, so the banners, header, chips
    // and count above stay in place.
    if (filteredClients.isEmpty()) {
        item {
            emptyClientsItem(
                onlyLeads = onlyLeads,
                onlyWithQuotes = onlyWithQuotes,
                searchField = searchField,
            )
        }
    } else {
        // Keys rows by client id so each row keeps its state when the filter or search reorders
        // the list. Ids must be unique within filteredClients, since the lazy list rejects
        // duplicate keys at runtime.
        items(filteredClients, key = { it.id }) { client ->
            clientListRow(
                client = client,
                onClientSelected = onClientSelected,
                onlyWithQuotes = onlyWithQuotes,
                showArchived = showArchived,
                onQuickSchedule = onQuickSchedule,
            )
        }
    }
}
