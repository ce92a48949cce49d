/*
 * Renders the client registry as a lazy column whose items here are a fixed top gap and a search
 * row. The search text is kept in local Compose state seeded from activeSearchQuery. Each edit
 * gets its first letter capitalised, is stored in that state, and is then passed to
 * onSearchChange, so the caller does any filtering. The placeholder text shows which filter flag
 * is on.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PlatformImeOptions
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cobaltPrimary
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ClientRegistryScreen(clients: List<String>,
    weightCache: Map<String, WeightCacheEntry>,
    onSelect: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    onRefresh: (() -> Unit)? = null,
    isRefreshing: Boolean = false,
    totalActiveDebtCount: Int? = null,
    activeSearchQuery: String = "",
    isSearchBusy: Boolean = false,
    onlyWithQuotes: Boolean = false,
    onFilterWithQuotes: (Boolean) -> Unit = {},
    onlyLeads: Boolean = false,
    onFilterLeads: (Boolean) -> Unit = {},
    declinedClientNames: Set<String> = emptySet(),
    onAddClient: ((String) -> Unit)? = null,
) {
    // Landscape means the configured width in dp is greater than the height, so a square screen
    // counts as portrait and its search row gets the full width.
    val isLandscape = LocalConfiguration.current.screenWidthDp > LocalConfiguration.current.screenHeightDp
    // remember has no key, so activeSearchQuery is read only on first composition, and later
    // changes to that parameter do not reset the field's text.
    var searchField by remember { mutableStateOf(InputFieldState(value = activeSearchQuery)) }
    val clientsListState = rememberLazyListState()
    LazyColumn(modifier = Modifier.fillMaxSize(), state = clientsListState, contentPadding = PaddingValues(0.dp)) {
                item {
            // Leaves a 92 dp gap as the list's first item, above the search row.
            Spacer(Modifier.height(92.dp))
        }
                // Search row: centred, and narrower in landscape.
                item {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Row(modifier = Modifier.fillMaxWidth(if (isLandscape) 0.6f else 1f), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(24.dp), tint = cobaltPrimary)
                    Spacer(Modifier.width(10.dp))
                    // The handler is rebuilt only when onSearchChange changes, but it still sees
                    // the current field because searchField is read through its state delegate
                    // when the handler is called. When both onlyWithQuotes and onlyLeads are true,
                    // the open-quotes placeholder wins.
                    IndInputDefaults.UnboxedSettingsField("", value = searchField.value, onValueChange = remember(onSearchChange) {
                        { input: String ->
                            // Capitalise the first letter as the user types.
                            val capitalised = input.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                            // The local field is updated before the callback runs. For example,
                            // typing "acme" stores and reports "Acme", while "9 lane" or "Acme"
                            // pass through unchanged.
                            searchField = withValue(searchField, capitalised)
                            onSearchChange(capitalised)
                        }
                    }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search, platformImeOptions = PlatformImeOptions("flagNoExtractUi")), placeholder = if (onlyWithQuotes) "Search open quotes…" else if (onlyLeads) "Search leads…" else "Search clients…", maxLines = Int.MAX_VALUE)
                }
            }
            // This 10 dp gap sits inside the same list item, below the search row, rather than as
            // a separate item.
            Spacer(Modifier.height(10.dp))
        }
    }
}
