package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import com.welbelix.solsaza.export.ClientRegistrySpreadsheetExportStep
import com.solsaza.logic.InputFieldState
import com.solsaza.ui.StandardPageTopBar

private fun registryPersistSeq(state: State<Int>): Int {
    return state.value
}

private fun searchField(delegate: MutableState<InputFieldState>): InputFieldState {
    return delegate.value
}

private fun setSearchField(
    delegate: MutableState<InputFieldState>,
    state: InputFieldState
) {
    delegate.value = state
}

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
    // A blank or spaces-only query matches every row, so an empty search box lists all clients.
    if (query.isBlank()) return true
    val cleanText = text.lowercase()
    // Only the query loses its spaces. Text spaces can never match a query character, so they are
    // skipped, and "jo sm" matches "John Smith".
    val cleanQuery = query.lowercase().replace(" ", "")

    var textIdx = 0
    var queryIdx = 0
    // This is a greedy single pass: each query character takes the first matching text character
    // after the previous match. For "jsm" against "john smith", j is at 0, s at 5, m at 6.
    while (textIdx < cleanText.length && queryIdx < cleanQuery.length) {
        if (cleanText[textIdx] == cleanQuery[queryIdx]) {
            queryIdx++
        }
        textIdx++
    }
    // This is true only if every query character was consumed, so a query longer than the text
    // never matches.
    return queryIdx == cleanQuery.length
}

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
            onHomeClick = onReturnToDashboard,
            onBackClick = onBack,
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

@Composable
private fun RowScope.ClientRegistryTopBarActions(
    onlyWithQuotes: Boolean,
    onAddClick: () -> Unit,
    onlyLeads: Boolean
) {
    // The add action is hidden while the list shows only clients with quotes.
    if (!onlyWithQuotes) {
        IconButton(onClick = onAddClick) {
            Icon(
                Icons.Default.Add,
                contentDescription = if (onlyLeads) "Add lead" else "Add client"
            )
        }
    }
}
