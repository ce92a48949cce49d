/*
 * Shows business clients, leads or clients with quotes as a searchable, chip-filtered list of
 * work-order cards with a spreadsheet export entry. ClientRegistryScreen loads the client snapshot
 * from ClientManager and narrows it by the lead, quote and archive flags. It then applies the
 * query, the chosen QuoteFilter and a priority-then-name sort. The search, filter, help and export
 * state are MutableState holders created in the screen and passed down through
 * ClientRegistryScreenContent into the LazyListScope builder. Controls there write them back, so
 * each write recomposes the screen and recomputes the list. Each row turns its quotes into a star
 * colour and a total.
 */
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
import com.solsaza.ui.screens.ClientListPurpose
import com.solsaza.ui.screens.ClientRegistrySpreadsheetExportStep
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.PhoneNumberFormat
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import com.solsaza.ui.StandardPageTopBar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.registry.RegistrySettings
import com.solsaza.ui.theme.AppTextSizes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.solsaza.logic.quotesForRegistryList
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.ProfessionalBackground
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import com.welbelix.solsaza.ui.CardStroke
import com.welbelix.solsaza.ui.CobaltPrimary
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import com.welbelix.solsaza.ui.GraphiteText
import com.welbelix.solsaza.ui.MoneyFormat
import com.welbelix.solsaza.ui.TextDim
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.screens.AnnotatedText

/**
 * listPolicyRevision works as a refresh key: any change re-reads the clients, the archive flag and
 * today's date key, since each of those remember blocks lists it as a key.
 * onArchiveVisibilityChanged is called after the archive switch writes the setting.
 */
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
    // The first true case wins. onlyLeads beats everything, so onlyLeads and onlyWithQuotes
    // together give "Leads". PickForQuote gives "Quotes" even when onlyWithQuotes is false. Only
    // when no case holds does pageName apply.
    val resolvedTitle = when {
        onlyLeads -> "Leads"
        purpose == ClientListPurpose.PickForQuote -> "Quotes"
        onlyWithQuotes -> "Quotes"
        else -> pageName
    }
    // Each new sequence value from the flow recomposes the screen and changes the key of
    // clientSnapshot below, so a persisted registry change reloads the list.
    val registryPersistSeq by ClientManager.registryPersistSeqFlow.collectAsState()
    // Read once per composition with no keys. The !! means ClientManager.registryManager must
    // already be set when this screen composes, or a NullPointerException is thrown.
    val registrySettings = remember {
        ClientManager.registryManager!!.settings
    }
    // The same list is kept across recompositions until the persist sequence or the revision
    // changes, so typing in the search does not re-read all clients.
    val clientSnapshot = remember(registryPersistSeq, listPolicyRevision) {
        ClientManager.getAllClients()
    }
    // Archived records can be shown only on the quotes list; in Clients and Leads modes this is
    // always false whatever the setting holds. The setting is read only when a key changes, so
    // flipping it alone does not update this value.
    val showArchived = remember(onlyWithQuotes, listPolicyRevision) {
        onlyWithQuotes && registrySettings.showArchivedClientsAndQuotes
    }
    // Leads mode keeps leads only; both other modes drop leads. Quotes mode also drops clients
    // without a non-archived quote unless archived items are shown. A client whose quotes are all
    // archived, or who has none (any on an empty list is false), is hidden then and listed once
    // showArchived is true.
    val searchPool = remember(onlyWithQuotes, clientSnapshot, onlyLeads, showArchived, listPolicyRevision) {
        fun filterVisible(list: List<BusinessClient>) = list.filter { c ->
            showArchived || !c.isArchived
        }
        when {
            onlyLeads -> filterVisible(clientSnapshot.filter { it.isLead })
            onlyWithQuotes -> filterVisible(clientSnapshot.filter { !it.isLead })
                .filter { client -> showArchived || client.quotes.any { !it.isArchived } }
            else -> filterVisible(clientSnapshot.filter { !it.isLead })
        }
    }
    // The typed text lives in the state's value property; the whole state object is replaced on
    // each edit.
    val searchField = remember { mutableStateOf(InputFieldState(label = "Search")) }
    val selectedFilter = remember { mutableStateOf(QuoteFilter.ALL) }
    val showExportSpreadsheetHelp = remember { mutableStateOf(false) }
    val showArchivedHelp = remember { mutableStateOf(false) }
    val csvExportStep = remember { mutableStateOf(ClientRegistrySpreadsheetExportStep.None) }
    // Remembered on the revision only, so the key stays on the date first read until the revision
    // changes, even if the screen stays open past midnight.
    val todayKey = remember(listPolicyRevision) { OverviewHubEngine.todayDateKey() }
    // Reading both holders here subscribes the screen, so a new query or chip choice recomposes it
    // and changes the filteredClients keys.
    val query = searchField.value.value
    val filter = selectedFilter.value
    val filteredClients = remember(
        searchPool,
        query,
        filter,
        showArchived,
        todayKey
    ) {
        // isBlank also treats a query of only spaces as no query, so the whole pool passes.
        val afterSearch = if (query.isBlank()) {
            searchPool
        } else {
            // A client passes when any one field fuzzy-matches. The contact is tried both as
            // stored and as formatted by PhoneNumberFormat.formatNanp.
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
        // Search runs first, then the chip filter, then the sort. Names are lowercased with
        // Locale.US so the tie-break order does not depend on the device locale, for example on a
        // Turkish dotted or dotless i.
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
    // Reading LocalConfiguration recomposes on rotation; isLandscape only narrows the search row
    // to 60% width.
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // The Scaffold padding reaches the content, which applies only its top value.
    Scaffold(
        topBar = {
            ClientRegistryTopBar(
                resolvedTitle = resolvedTitle,
                onlyWithQuotes = onlyWithQuotes,
                onlyLeads = onlyLeads,
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
                onAddClient = onAddClient
            )
        },
        content = { padding ->
            ClientRegistryScreenContent(
                padding = padding,
                purpose = purpose,
                isLandscape = isLandscape,
                onlyWithQuotes = onlyWithQuotes,
                onlyLeads = onlyLeads,
                showArchived = showArchived,
                registrySettings = registrySettings,
                onArchiveVisibilityChanged = onArchiveVisibilityChanged,
                searchField = searchField,
                selectedFilter = selectedFilter,
                filteredClients = filteredClients,
                showExportSpreadsheetHelp = showExportSpreadsheetHelp,
                showArchivedHelp = showArchivedHelp,
                csvExportStep = csvExportStep,
                onClientSelected = onClientSelected,
                onQuickSchedule = onQuickSchedule
            )
        }
    )

    // Driven by csvExportStep alone. onStep writes the step back, which is how the dialogs advance
    // or close; the export button in the list starts them the same way.
    ClientRegistrySpreadsheetExportDialogs(
        step = csvExportStep.value,
        onStep = { csvExportStep.value = it }
    )
}

// True when the query is a substring of the text, or its characters appear in the text in order.
private fun fuzzyMatch(text: String, query: String): Boolean {
    // Both sides are lowercased and stripped of everything except a-z, 0-9 and space, so "O'Brien
    // Co." becomes "obrien co" and accented letters drop out ("José" becomes "jos"). A query made
    // only of removed characters becomes empty, which contains() finds in any text, so it matches.
    val t = text.lowercase().replace(Regex("[^a-z0-9 ]"), "")
    val q = query.lowercase().replace(Regex("[^a-z0-9 ]"), "")
    if (t.contains(q)) return true
    // Subsequence check: each query character is searched from just past the previous hit. Query
    // "bnc" against "obrien co" finds b at 1, n at 5 and c at 7, so the result is true. "nb" fails
    // because no b follows the n.
    var tIdx = 0
    for (char in q) {
        tIdx = t.indexOf(char, tIdx)
        if (tIdx == -1) return false
        // Stepping past the hit means a doubled letter needs two occurrences. "oo" against "obrien
        // co" finds o at 0 and o at 8, while "ee" fails.
        tIdx++
    }
    return true
}

private fun registryPersistSeq(state: State<Int>): Int {
    return state.value
}

/**
 * These getter and setter pairs only read or write MutableState.value. A read inside a composable
 * subscribes that caller, and a write recomposes every reader, which is how list controls drive
 * the screen's filtering.
 */
private fun searchField(delegate: MutableState<InputFieldState>): InputFieldState {
    return delegate.value
}

private fun setSearchField(
    delegate: MutableState<InputFieldState>,
    state: InputFieldState
) {
    delegate.value = state
}

/**
 * The filter pair is internal, so code elsewhere in the module can read and set a QuoteFilter
 * holder the same way.
 */
internal fun selectedFilter(delegate: MutableState<QuoteFilter>): QuoteFilter {
    return delegate.value
}

internal fun setSelectedFilter(
    delegate: MutableState<QuoteFilter>,
    filter: QuoteFilter
) {
    delegate.value = filter
}

// True when the query's characters appear in order within the text, ignoring case and spaces.
private fun clientFuzzyMatch(
    text: String,
    query: String
): Boolean {
    // A blank query matches everything. Unlike fuzzyMatch, punctuation is kept and only the query
    // loses its spaces.
    if (query.isBlank()) return true
    val cleanText = text.lowercase()
    val cleanQuery = query.lowercase().replace(" ", "")

    // Greedy two-pointer walk: the text pointer always moves, and the query pointer moves only on
    // an equal character. Query "a rf" becomes "arf"; against "acme roofing" it takes a at 0, r at
    // 5 and f at 8, so every query character is consumed and the result is true.
    var textIdx = 0
    var queryIdx = 0
    while (textIdx < cleanText.length && queryIdx < cleanQuery.length) {
        if (cleanText[textIdx] == cleanQuery[queryIdx]) {
            queryIdx++
        }
        textIdx++
    }
    // True only when all query characters were found in order before the text ran out.
    return queryIdx == cleanQuery.length
}

/**
 * Same holder pattern for the export step and the two help flags. Setting a help flag to true
 * opens its sheet in ClientRegistryScreenContent.
 */
private fun csvExportStep(delegate: MutableState<ClientRegistrySpreadsheetExportStep>): ClientRegistrySpreadsheetExportStep {
    return delegate.value
}

private fun setCsvExportStep(
    delegate: MutableState<ClientRegistrySpreadsheetExportStep>,
    step: ClientRegistrySpreadsheetExportStep
) {
    delegate.value = step
}

private fun showExportSpreadsheetHelp(delegate: MutableState<Boolean>): Boolean {
    return delegate.value
}

private fun setShowExportSpreadsheetHelp(
    delegate: MutableState<Boolean>,
    show: Boolean
) {
    delegate.value = show
}

private fun showArchivedHelp(delegate: MutableState<Boolean>): Boolean {
    return delegate.value
}

private fun setShowArchivedHelp(
    delegate: MutableState<Boolean>,
    show: Boolean
) {
    delegate.value = show
}


/**
 * Wraps StandardPageTopBar in a column and fills its actions slot with the add button.
 */
@Composable
internal fun ClientRegistryTopBar(
    resolvedTitle: String,
    onReturnToDashboard: () -> Unit,
    onBack: () -> Unit,
    onlyWithQuotes: Boolean,
    onAddClient: () -> Unit,
    onlyLeads: Boolean
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StandardPageTopBar(
            title = resolvedTitle,
            onReturnToDashboard = onReturnToDashboard,
            onBack = onBack,
            actions = {
                ClientRegistryTopBarActions(
                    onlyWithQuotes = onlyWithQuotes,
                    onAddClick = onAddClient,
                    onlyLeads = onlyLeads
                )
            }
        )
    }
}

/**
 * The RowScope receiver lets this run inside the top bar's actions row.
 */
@Composable
private fun RowScope.ClientRegistryTopBarActions(
    onlyWithQuotes: Boolean,
    onAddClick: () -> Unit,
    onlyLeads: Boolean
) {
    // The quotes list has no add button. Elsewhere the button's description follows leads mode,
    // while a click always calls the same onAddClick.
    if (!onlyWithQuotes) {
        IconButton(onClick = onAddClick) {
            Icon(
                Icons.Default.Add,
                contentDescription = if (onlyLeads) "Add lead" else "Add client"
            )
        }
    }
}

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
        // weight(1f) gives the label and help button all the width the Switch leaves, so the
        // Switch stays at the right edge.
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
            // Only sets the flag; the sheet itself is drawn by ClientRegistryScreenContent.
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
        // checked shows the caller's showArchived, not the setting. A toggle writes the setting
        // and then calls onArchiveVisibilityChanged. The switch moves only after showArchived is
        // recomputed, which in ClientRegistryScreen happens when onlyWithQuotes or
        // listPolicyRevision changes.
        Switch(
            checked = showArchived,
            onCheckedChange = {
                registrySettings.showArchivedClientsAndQuotes = it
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
        // The first true case wins, so any non-blank query gives a search message before the mode
        // messages. For example, leads mode with the query "x" shows "No leads match your
        // search.", and with both flags on and no query the quotes text is shown.
        val msg = when {
            searchField.value.value.isNotBlank() && onlyLeads -> "No leads match your search."
            searchField.value.value.isNotBlank() -> "No clients match your search."
            onlyWithQuotes -> "No clients with quotes to show. Add someone from Clients on the dashboard, or turn on Show archive and empty quotes."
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

@Composable
/** When [showQuoteBuilderTargetTotal] and the client has **no** quote on file, shows a “Start quote” row instead of $0 / Schedule. */
fun ClientRow(client: BusinessClient, onClick: (BusinessClient) -> Unit, showQuoteBuilderTargetTotal: Boolean = false, showArchivedQuotes: Boolean = true, onQuickSchedule: ((BusinessClient) -> Unit)? = null) {
    val context = LocalContext.current
    // remember(context) keeps one dialer and one CommHubService per context across recompositions
    // instead of building new ones each time.
    val commHub = remember(context) { com.welbelix.solsaza.CommHubService(context) }
    val dialer = remember(context) { com.welbelix.solsaza.AppDialer(context) }
    // Recomputed only when the client id, its quotes list or the archive flag changes. Its result
    // feeds the status, the total and the count.
    val quotesForList = remember(client.id, client.quotes, showArchivedQuotes) {
        client.quotesForRegistryList(showArchivedQuotes)
    }
    // The most advanced status among the listed quotes decides the card's star colour.
    val dominantStatus = remember(quotesForList) {
        // Each quote's status is looked up, then the checks run from PAID down to DRAFT and the
        // first one present wins, so quotes in DRAFT and SENT give SENT. An empty list, or
        // statuses outside these nine, give null.
        val statuses = quotesForList.map { com.solsaza.logic.QuoteStatusRegistry.getQuoteStatus(it) }
        when {
            statuses.contains(com.solsaza.logic.QuoteStatus.PAID) -> com.solsaza.logic.QuoteStatus.PAID
            statuses.contains(com.solsaza.logic.QuoteStatus.INVOICE_SENT) -> com.solsaza.logic.QuoteStatus.INVOICE_SENT
            statuses.contains(com.solsaza.logic.QuoteStatus.COMPLETED) -> com.solsaza.logic.QuoteStatus.COMPLETED
            statuses.contains(com.solsaza.logic.QuoteStatus.SCHEDULED) -> com.solsaza.logic.QuoteStatus.SCHEDULED
            statuses.contains(com.solsaza.logic.QuoteStatus.APPROVED) -> com.solsaza.logic.QuoteStatus.APPROVED
            statuses.contains(com.solsaza.logic.QuoteStatus.SENT) -> com.solsaza.logic.QuoteStatus.SENT
            statuses.contains(com.solsaza.logic.QuoteStatus.EXPIRED) -> com.solsaza.logic.QuoteStatus.EXPIRED
            statuses.contains(com.solsaza.logic.QuoteStatus.DECLINED) -> com.solsaza.logic.QuoteStatus.DECLINED
            statuses.contains(com.solsaza.logic.QuoteStatus.DRAFT) -> com.solsaza.logic.QuoteStatus.DRAFT
            else -> null
        }
    }
    val textDim = com.welbelix.solsaza.ui.TextDim
    // textDim is a key so a theme change recolours the empty-state star; it is read just above,
    // outside remember, so the new value reaches the key.
    val starColor = remember(dominantStatus, textDim) {
        // No ranked status gives the dim text colour at 30% alpha; otherwise the registry's hex
        // value is passed to Color.
        if (dominantStatus == null) textDim.copy(alpha = 0.30f)
        else Color(com.solsaza.logic.QuoteStatusRegistry.getStatusColorHex(dominantStatus))
    }

    // The whole card is clickable and calls onClick; the name column inside WorkOrderClientCard
    // has its own click with the same callback. The total and quote count below are recomputed
    // from quotesForList on every recomposition of this content.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick(client) },
        shape = RoundedCornerShape(12.dp),
        color = com.welbelix.solsaza.ui.CardElevated,
        tonalElevation = 0.dp,
        shadowElevation = 0.5.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, com.welbelix.solsaza.ui.CardStroke)
, content = {
        val totalValue = dollarTotalFromQuotes(quotesForList)
        val quoteCount = quotesForList.size

val hasQuoteForWorkOrder = remember(quotesForList) { quotesForList.isNotEmpty() }
    if (showQuoteBuilderTargetTotal && !hasQuoteForWorkOrder) {
            // Same elevated “work order” card as the all-clients variant (accent rail + client header + actions).
            // Only the value line differs: “Start quote” instead of $0 … Schedule when no quote exists yet.
            WorkOrderClientCard(client = client, onCardClick = onClick, dominantStatus = dominantStatus, starColor = starColor, onQuickSchedule = onQuickSchedule, dialer = dialer, commHub = commHub, valueAreaContent = {
                Text(
                    text = "Start quote",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = com.welbelix.solsaza.SteelBlue,
                )
            })
        } else {
            // Used whenever the Start quote case does not apply. On Clients and Leads lists
            // showQuoteBuilderTargetTotal is false, so a client without quotes still gets this
            // branch, with a zero total and a count of 0.
            WorkOrderClientCard(client = client, onCardClick = onClick, dominantStatus = dominantStatus, starColor = starColor, onQuickSchedule = onQuickSchedule, dialer = dialer, commHub = commHub, valueAreaContent = {
                // TestTag "value_$name" lets UI tests find the client's dollar total.
                Text(
                    text = totalValue,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Black,
                    color = com.welbelix.solsaza.ui.StatGreen,
                    modifier = Modifier.testTag("value_${client.name}"),
                )
                Text(
                    text = "$quoteCount quotes",
                    style = MaterialTheme.typography.labelSmall,
                    color = com.welbelix.solsaza.ui.TextDim,
                )
            })
        }
    })
}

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
    filteredClients: List<BusinessClient>,
    onClientSelected: (BusinessClient) -> Unit,
    onQuickSchedule: ((BusinessClient) -> Unit)?,
    searchField: MutableState<InputFieldState>,
    selectedFilter: MutableState<QuoteFilter>,
    csvExportStep: MutableState<ClientRegistrySpreadsheetExportStep>,
    padding: PaddingValues
) {
    // Each sheet shows while its flag is true; the dismiss lambda sets the flag back to false,
    // which closes it on the next recomposition.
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
    // Only the Scaffold's top padding is used; the list's bottom gap comes from its own 24 dp
    // content padding.
    ProfessionalBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = padding.calculateTopPadding())
                .padding(horizontal = 14.dp)
        ) {
            // weight(1f) lets the list take all the height left in the column, which gives the
            // lazy list a bounded height.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Called on `this` (the LazyListScope), it adds the items to this list. The two help
                // flags go in as well, so controls inside the list can set them to true and open
                // the sheets above.
                buildClientRegistryContent(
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
                    onQuickSchedule
                )
            }
        }
    }
}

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
    onQuickSchedule: ((BusinessClient) -> Unit)?,
) {
    // The intro strip is added only when a client is being picked for a quote.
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
    // Chips run horizontally in a LazyRow inside one item of the vertical list, in the declaration
    // order of QuoteFilter.entries.
    item {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items(QuoteFilter.entries.toTypedArray()) { filter ->
                quoteFilterChip(
                    filter = filter,
                    selectedFilter = selectedFilter,
                )
            }
        }
    }
    // The archive switch appears only on the quotes list, matching ClientRegistryScreen, where
    // showArchived can be true only in that mode.
    if (onlyWithQuotes) {
        item {
            ArchivedQuotesRow(
                showArchived = showArchived,
                registrySettings = registrySettings,
                onArchiveVisibilityChanged = onArchiveVisibilityChanged,
                showArchivedHelp = showArchivedHelp,
            )
        }
    }
    // Uses the same non-blank test that turns search on, so the hint shows exactly while a query
    // is filtering.
    if (searchField(searchField).value.isNotBlank()) {
        item { ClientRegistryMatchingHintStrip() }
    }
    item {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count is taken after search, chip filter and archive rules, so it equals the
                // number of rows below. For example, three visible leads pass 3 to matchLeadCount.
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
                // Export controls appear only outside the quotes list.
                if (!onlyWithQuotes) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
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
                        // Setting a step hands control to ClientRegistrySpreadsheetExportDialogs
                        // in ClientRegistryScreen. A BASIC tier user goes straight to
                        // PlainUnencrypted; every other tier starts at ChooseFormat.
                        Button(
                            onClick = {
                                setCsvExportStep(
                                    csvExportStep,
                                    if (FeatureManager.userTier == UserTier.BASIC) {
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
    // An empty result still gets one item, so the header, chips and count stay in place above the
    // message.
    if (filteredClients.isEmpty()) {
        item {
            // With no query and a chip other than ALL, the message names the filter. When a query
            // is typed, the search message from EmptyClientsMessage wins even if a chip is set.
            if (searchField(searchField).value.isBlank() && selectedFilter(selectedFilter) != QuoteFilter.ALL) {
                Box(
                    Modifier.fillMaxWidth().padding(top = 48.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (onlyLeads) "No leads match this filter." else "No clients match this filter.",
                        color = textDim,
                        fontSize = AppTextSizes.lg
                    )
                }
            } else {
                EmptyClientsMessage(
                    onlyLeads = onlyLeads,
                    onlyWithQuotes = onlyWithQuotes,
                    searchField = searchField,
                )
            }
        }
    } else {
        // Keyed by client id so remembered row state follows its client when the priority sort
        // reorders rows; LazyColumn needs these keys to be unique within the list. onlyWithQuotes
        // doubles as the row's Start quote switch.
        items(filteredClients, key = { it.id }) { client ->
            ClientRow(
                client = client,
                onClick = onClientSelected,
                showQuoteBuilderTargetTotal = onlyWithQuotes,
                showArchivedQuotes = showArchived,
                onQuickSchedule = onQuickSchedule,
            )
        }
    }
}

/** Search row of the list header, centred and narrower in landscape. */
@Composable
private fun headerItem(
    isLandscape: Boolean,
    onlyWithQuotes: Boolean,
    onlyLeads: Boolean,
    searchField: MutableState<InputFieldState>,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // In landscape the row takes 60% of the width and the Box centres it. The field shows the
        // stored text, and on each change stores a new state through withValue, which reaches
        // filteredClients as a new query. maxLines is unbounded, so a long query can wrap.
        Row(modifier = Modifier.fillMaxWidth(if (isLandscape) 0.6f else 1f), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(24.dp), tint = CobaltPrimary)
            Spacer(Modifier.width(10.dp))
            // When both filters are on, the open-quotes placeholder wins over leads.
            IndInputDefaults.UnboxedSettingsField(
                "",
                value = searchField(searchField).value,
                onValueChange = { setSearchField(searchField, searchField(searchField).withValue(it)) },
                modifier = Modifier.weight(1f),
                placeholder = if (onlyWithQuotes) UiCopy.ClientRegistry.searchQuotesPlaceholder else if (onlyLeads) UiCopy.ClientRegistry.searchLeadsPlaceholder else UiCopy.ClientRegistry.searchClientsPlaceholder,
                maxLines = Int.MAX_VALUE,
            )
        }
    }
}

/** Chip of one quote filter, in the filter's status colour; tapping it selects that filter. */
@Composable
private fun quoteFilterChip(
    filter: QuoteFilter,
    selectedFilter: MutableState<QuoteFilter>,
) {
    // selected compares the holder's value with this chip's filter. Tapping an already selected
    // chip sets the same filter again, so only the ALL chip returns to ALL. A selected chip is
    // filled with colorHex at 15% alpha and its label uses the full colour; unselected chips keep
    // the default colours.
    FilterChip(
        selected = selectedFilter(selectedFilter) == filter,
        onClick = { setSelectedFilter(selectedFilter, filter) },
        label = { Text(filter.displayName, fontSize = AppTextSizes.button) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = Color(filter.colorHex).copy(alpha = 0.15f),
            selectedLabelColor = Color(filter.colorHex),
        ),
    )
}

/** Intro shown above the list when a client is picked for a quote. */
@Composable
private fun ClientRegistryPickClientIntroStrip() {
    AnnotatedText(
        UiCopy.ClientRegistry.pickQuoteIntro,
        fontSize = AppTextSizes.button,
        color = TextDim,
        lineHeight = AppTextSizes.lineSubtitle,
        modifier = Modifier.padding(vertical = 4.dp),
    )
}

/** Reminder of the fields the search matches, shown while a search is typed. */
@Composable
private fun ClientRegistryMatchingHintStrip() {
    Text(
        UiCopy.ClientRegistry.filterHintSearch,
        modifier = Modifier.padding(vertical = 4.dp),
        color = TextDim,
        fontSize = AppTextSizes.button,
    )
}

/** Sum of the quotes' grand totals as a dollar amount. */
private fun dollarTotalFromQuotes(quotes: List<Quote>): String =
    MoneyFormat.formatUsd(quotes.fold(Money.zero()) { a, q -> a + q.grandTotal })

/**
 * Work-order card of a client row: an accent rail and star in [starColor], the client header,
 * [valueAreaContent] on the right with the calendar, call and email actions under it.
 */
@Composable
private fun WorkOrderClientCard(
    client: BusinessClient,
    onCardClick: (BusinessClient) -> Unit,
    dominantStatus: QuoteStatus?,
    starColor: Color,
    onQuickSchedule: ((BusinessClient) -> Unit)?,
    dialer: AppDialer,
    commHub: CommHubService,
    valueAreaContent: @Composable () -> Unit,
) {
    // height(IntrinsicSize.Min) gives the row a definite height from its content. The 4 dp rail
    // needs it for fillMaxHeight to match the card, rather than the unbounded height of a lazy
    // list item.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Box(Modifier.width(4.dp).fillMaxHeight().background(starColor))
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // No ranked quote gives the outline star.
            Icon(
                imageVector = if (dominantStatus == null) Icons.Default.StarBorder else Icons.Default.Star,
                contentDescription = null,
                tint = starColor,
                modifier = Modifier.padding(top = 2.dp).size(24.dp),
            )
            Spacer(Modifier.width(12.dp))
            // This column has its own click, so a tap on the names lands here. Taps on other parts
            // of the card reach ClientRow's Surface click.
            Column(modifier = Modifier.weight(1f).clickable { onCardClick(client) }) {
                Text(client.displayName, fontWeight = FontWeight.Bold, fontSize = AppTextSizes.md, color = GraphiteText)
                // The second line is shown only when name differs from displayName, so an
                // identical name is not printed twice.
                if (client.displayName != client.name) {
                    Text(client.name, fontSize = AppTextSizes.button, color = TextDim)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                valueAreaContent()
                Spacer(Modifier.height(8.dp))
                // Call and email are offered only when the client has that contact.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The calendar icon appears only when a quick-schedule callback was given.
                    if (onQuickSchedule != null) {
                        Icon(Icons.Default.DateRange, contentDescription = "Calendar", modifier = Modifier.size(20.dp).clickable { onQuickSchedule(client) }, tint = CobaltPrimary)
                    }
                    if (client.contact.isNotBlank()) {
                        // The stored contact string goes to the dialer as is; the NANP-formatted
                        // form is used only for search.
                        Icon(Icons.Default.Phone, contentDescription = "Call", modifier = Modifier.size(18.dp).clickable { dialer.dial(client.contact) }, tint = CobaltPrimary)
                    }
                    if (client.email.isNotBlank()) {
                        Icon(Icons.Default.Email, contentDescription = "Email", modifier = Modifier.size(18.dp).clickable { commHub.emailClient(client.email) }, tint = CobaltPrimary)
                    }
                }
            }
        }
    }
}
