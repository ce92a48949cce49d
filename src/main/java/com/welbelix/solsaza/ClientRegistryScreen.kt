package com.welbelix.solsaza

import android.content.res.Configuration
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import com.welbelix.solsaza.export.ClientRegistrySpreadsheetExportDialogs
import com.welbelix.solsaza.export.ClientRegistrySpreadsheetExportStep
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.PhoneNumberFormat
import java.util.Locale

@Composable
fun ClientRegistryScreen(
    pageName: String = "Clients",
    onlyWithQuotes: Boolean = false,
    onlyLeads: Boolean = false,
    purpose: ClientListPurpose = ClientListPurpose.Browse,
    listPolicyRevision: Int = 0,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onAddClient: () -> Unit,
    onQuickSchedule: ((BusinessClient) -> Unit)? = null,
    onClientSelected: (BusinessClient) -> Unit,
    onArchiveVisibilityChanged: () -> Unit = {}
) {
    // Leads mode takes precedence over both quote modes.
    val resolvedTitle = when {
        onlyLeads -> "Leads"
        purpose == ClientListPurpose.PickForQuote -> "Quotes"
        onlyWithQuotes -> "Quotes"
        else -> pageName
    }
    val registryPersistSeq by ClientManager.registryPersistSeqFlow.collectAsState()
    val registrySettings = remember {
        // This requires registryManager to be set before the screen composes, or it throws.
        ClientManager.registryManager!!.settings
    }
    // The client list is re-read only when the registry persist counter or the policy revision
    // changes. Other changes to allClients do not refresh this snapshot.
    val clientSnapshot = remember(registryPersistSeq, listPolicyRevision) {
        ClientManager.allClients
    }
    // Archived clients can appear only in quotes mode. The setting is read once here, so a change
    // to it takes effect only after listPolicyRevision changes.
    val showArchived = remember(onlyWithQuotes, listPolicyRevision) {
        onlyWithQuotes && registrySettings.showArchivedClientsAndQuotes
    }
    val searchPool = remember(onlyWithQuotes, clientSnapshot, onlyLeads, showArchived, listPolicyRevision) {
        fun filterVisible(list: List<BusinessClient>) = list.filter { c ->
            showArchived || !c.isArchived
        }
        when {
            onlyLeads -> filterVisible(clientSnapshot.filter { it.isLead })
            // In quotes mode, a client whose quotes are all archived, or who has no quotes, is
            // dropped unless archived items are shown.
            onlyWithQuotes -> filterVisible(clientSnapshot.filter { !it.isLead })
                .filter { client -> showArchived || client.quotes.any { !it.isArchived } }
            else -> filterVisible(clientSnapshot.filter { !it.isLead })
        }
    }
    var searchField by remember { mutableStateOf(InputFieldState(label = "Search")) }
    var selectedFilter by remember { mutableStateOf(QuoteFilter.ALL) }
    var showExportSpreadsheetHelp by remember { mutableStateOf(false) }
    var showArchivedHelp by remember { mutableStateOf(false) }
    var csvExportStep by remember { mutableStateOf(ClientRegistrySpreadsheetExportStep.None) }
    // The day key stays fixed until listPolicyRevision changes, so priority scores keep using that
    // day.
    val todayKey = remember(listPolicyRevision) { OverviewHubEngine.todayDateKey() }
    val query = searchField.value
    val filter = selectedFilter
    val filteredClients = remember(
        searchPool,
        query,
        filter,
        showArchived,
        todayKey
    ) {
        val afterSearch = if (query.isBlank()) {
            searchPool
        } else {
            searchPool.filter { client ->
                val fields = listOf(
                    client.name,
                    client.id,
                    client.email,
                    client.contact,
                    PhoneNumberFormat.formatNanp(client.contact),
                    client.street,
                    client.city,
                    client.state,
                    client.zipCode
                )
                fields.any { field -> fuzzyMatch(field, query) }
            }
        }
        afterSearch
            .filter { client -> filter.matches(client, showArchived) }
            // Highest priority first, then alphabetical by name.
            .sortedWith(
                compareByDescending<BusinessClient> { client ->
                    OverviewHubEngine.registryClientPriorityScore(client, todayKey, showArchived)
                }.thenBy { client ->
                    client.name.lowercase(Locale.US)
                }
            )
    }
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    Scaffold(
        topBar = {
            ClientRegistryTopBar(
                title = resolvedTitle,
                allowArchiveAndExportControls = onlyWithQuotes && !onlyLeads,
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
                onAddClient = onAddClient
            )
        },
        content = { padding ->
            ClientRegistryBody(
                padding = padding,
                purpose = purpose,
                isLandscape = isLandscape,
                onlyWithQuotes = onlyWithQuotes,
                onlyLeads = onlyLeads,
                showArchived = showArchived,
                registrySettings = registrySettings,
                onArchiveVisibilityChanged = onArchiveVisibilityChanged,
                searchField = searchField,
                onSearchFieldChange = { searchField = it },
                selectedFilter = selectedFilter,
                onSelectedFilterChange = { selectedFilter = it },
                filteredClients = filteredClients,
                showExportSpreadsheetHelp = showExportSpreadsheetHelp,
                onDismissExportHelp = { showExportSpreadsheetHelp = false },
                showArchivedHelp = showArchivedHelp,
                onDismissArchivedHelp = { showArchivedHelp = false },
                onOpenCsvExport = { csvExportStep = ClientRegistrySpreadsheetExportStep.Menu },
                onClientSelected = onClientSelected,
                onQuickSchedule = onQuickSchedule
            )
        }
    )

    ClientRegistrySpreadsheetExportDialogs(
        step = csvExportStep,
        onStepChange = { csvExportStep = it }
    )
}

enum class QuoteFilter {
    ALL, PENDING, APPROVED, BOOKED, COMPLETED, DECLINED, MY_CLIENTS, LEADS, NO_HISTORY, ARCHIVED;

    fun matches(client: BusinessClient, includeArchivedFilter: Boolean): Boolean = when (this) {
        ALL -> true
        PENDING -> client.quotes.any { !it.isArchived && it.status == QuoteStatus.PENDING }
        APPROVED -> client.quotes.any { !it.isArchived && it.status == QuoteStatus.APPROVED }
        BOOKED -> client.quotes.any { !it.isArchived && it.status == QuoteStatus.JOB_BOOKED }
        COMPLETED -> client.quotes.any { !it.isArchived && it.status == QuoteStatus.COMPLETED }
        DECLINED -> client.quotes.any { !it.isArchived && it.status == QuoteStatus.DECLINED }
        MY_CLIENTS -> !client.isLead
        LEADS -> client.isLead
        // Archived quotes do not count as history.
        NO_HISTORY -> client.quotes.none { !it.isArchived }
        // This matches nothing unless archived clients are being shown.
        ARCHIVED -> includeArchivedFilter && client.isArchived
    }
}

// True when the query is a substring of the text, or its characters appear in the text in order.
private fun fuzzyMatch(text: String, query: String): Boolean {
    // Stripping punctuation lets a typed "555-1234" match a stored "(555) 123-4567", which becomes
    // "555 1234567". A query of only punctuation reduces to empty and matches every client.
    val t = text.lowercase().replace(Regex("[^a-z0-9 ]"), "")
    val q = query.lowercase().replace(Regex("[^a-z0-9 ]"), "")
    if (t.contains(q)) return true
    // If the query is not a substring, each of its characters must appear in the text in order.
    // For example, "jsm" matches "john smith".
    var tIdx = 0
    for (char in q) {
        tIdx = t.indexOf(char, tIdx)
        if (tIdx == -1) return false
        tIdx++
    }
    return true
}
