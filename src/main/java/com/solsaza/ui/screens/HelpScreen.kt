/*
 * Renders a help screen that lists help articles, narrowed by the viewer's tier and by search
 * text, or shows an app map in their place. HelpScreen reads the tier and the QuickBooks export
 * setting and filters HelpDirectory to the articles that tier may see. It passes that list through
 * the QuickBooks visibility step and then filters it by the current search text. The search text
 * lives in a remembered InputFieldState, so each keystroke replaces that state and recomposition
 * filters the list again. A remembered toggle swaps the intro card and article list for
 * PageHierarchyView.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.core.FeatureManager
import com.solsaza.core.TierCatalog
import com.solsaza.core.TierScopedContent
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.withValue
import com.solsaza.ui.HelpQuickBooksAwareCopy
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.electricCyan
import com.solsaza.ui.groupedSurface
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * onOpenDiagnostics defaults to a no-op and is only forwarded to PageHierarchyView, so callers
 * that omit it get a map whose diagnostics entry does nothing.
 */
@Composable
fun HelpScreen(
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenDiagnostics: () -> Unit = {}
) {
    /** Live search buffer (type → list updates on each keystroke via recomposition). */
    var searchField by remember { mutableStateOf(InputFieldState(label = "Search")) }
    // Both the map toggle and the search buffer use remember rather than rememberSaveable, so they
    // return to their initial values when the activity is recreated.
    var showHierarchy by remember { mutableStateOf(false) }
    // The tier is a key for the remembered intro and article list below, so a different tier value
    // at recomposition rebuilds both.
    val viewerTier = FeatureManager.userTier
    // If registryManager or its settings is null, the fallback treats QuickBooks exports as
    // enabled.
    val quickBooksExportsEnabled = ClientManager.registryManager?.settings?.quickBooksExportsEnabled ?: true
    // Keyed on the tier alone, so the intro text does not change with search text or the
    // QuickBooks setting.
    val tierHelpIntro = remember(viewerTier) { TierScopedContent.forTier(viewerTier) }
    // The tier filter runs before applyQuickBooksVisibility. The enabled flag is not passed to
    // that call and acts only as a remember key, so changing the setting forces the list to be
    // rebuilt.
    val articlesForViewer = remember(viewerTier, quickBooksExportsEnabled) {
        HelpQuickBooksAwareCopy.applyQuickBooksVisibility(
            HelpDirectory.filter { TierCatalog.shouldShowHelpArticle(it.minimumTierToShow, viewerTier) }
        )
    }
    val searchText = searchField.value
    // Recomputed whenever the search text or the tier-scoped list changes. How blank or partial
    // text matches is decided entirely by filterHelpArticles.
    val filteredList = remember(searchText, viewerTier, articlesForViewer) {
        filterHelpArticles(articlesForViewer, searchText)
    }
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Help",
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack
            )
        }
    ) { padding ->
        ProfessionalBackground {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Compact header and search bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        tint = cobaltPrimary,
                        modifier = Modifier.padding(end = 8.dp),
                        contentDescription = null
                    )
                    // Each change builds a new state through withValue. Assigning it to
                    // searchField triggers the recomposition that refilters the list.
                    IndInputDefaults.CompactSearchField(
                        value = searchText,
                        onValueChange = { newVal ->
                            searchField = searchField.withValue(newVal)
                        },
                        modifier = Modifier.weight(1f),
                        placeholderText = "Search help topics…",
                        trailing = {
                            if (searchText.isNotEmpty()) {
                                // Shown only while the text is non-empty. It resets the buffer to
                                // an empty string, which then flows through the same filter path
                                // as typed text.
                                IconButton(onClick = { searchField = searchField.withValue("") }) {
                                    ClearSearchIcon()
                                }
                            }
                        }
                    )
                    Spacer(Modifier.width(8.dp))
                    // When the map is on, the button gets a 20% cyan fill and a cyan border. When
                    // it is off, it gets a transparent fill and the standard card stroke.
                    val toggleBg = if (showHierarchy) electricCyan.copy(alpha = 0.2f) else Color.Transparent
                    val toggleBorder = if (showHierarchy) electricCyan else cardStroke
                    
                    // Fixed at 56dp square so it sits level with the search field. Tapping it only
                    // flips showHierarchy; search text is kept for when the list returns.
                    IconButton(
                        onClick = { showHierarchy = !showHierarchy },
                        modifier = Modifier
                            .size(56.dp)
                            .background(toggleBg, RoundedCornerShape(12.dp))
                            .border(1.dp, toggleBorder, RoundedCornerShape(12.dp))
                    ) {
                        Icon(
                            imageVector = Icons.Default.AccountTree,
                            contentDescription = "Show app map",
                            tint = if (showHierarchy) electricCyan else textDim
                        )
                    }
                }
                // The map branch replaces the intro card and the list entirely. Its Box takes
                // weight(1f) so it fills the height left below the header row.
                if (showHierarchy) {
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        PageHierarchyView(onOpenDiagnostics = onOpenDiagnostics, viewerTier = viewerTier)
                    }
                } else {
                    // The intro card depends only on the tier, so it stays above the results even
                    // when the search matches nothing.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = groupedSurface),
                        border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.35f))
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            Text(tierHelpIntro.helpIntroTitle, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold, color = electricCyan)
                            Spacer(Modifier.height(8.dp))
                            Text(tierHelpIntro.helpIntroBody, fontSize = AppTextSizes.sm, lineHeight = AppTextSizes.lineSubtitle, color = textDim)
                        }
                    }

                    // The message Box also takes weight(1f), which centres the text in the space
                    // left below the intro card rather than in the whole screen.
                    if (filteredList.isEmpty()) {
                        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text("No matching help topics.", color = textDim)
                        }
                    } else {
                        // weight(1f) gives the LazyColumn a bounded height inside the Column,
                        // which it needs in order to scroll. The 32dp bottom padding lets the last
                        // card scroll clear of the screen edge.
                        LazyColumn(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentPadding = PaddingValues(bottom = 32.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Each card also receives viewerTier, so tier-specific rendering
                            // inside an article is handled by HelpArticleCard.
                            items(filteredList) { article ->
                                HelpArticleCard(article, viewerTier)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ClearSearchIcon() {
    // The clear icon carries a content description for accessibility, unlike the leading search
    // icon, which is decorative.
    Icon(Icons.Default.Clear, contentDescription = "Clear search", tint = textDim)
}
