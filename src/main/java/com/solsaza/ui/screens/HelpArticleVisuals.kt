/*
 * Draws the static illustrations embedded in help articles: a navigation map of the app, a
 * delete-confirmation mock, a profit split bar and an icon legend. Each public composable stands
 * on its own and takes its colors and text sizes from the shared theme values. Only the navigation
 * map reads app state, the user tier, to decide whether the Expenses spoke appears. Two private
 * helpers, a chip row and a week header, build the repeated parts of that map.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.TierCatalog
import com.solsaza.core.UserTier
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Simplified map for "Finding your way around the app": Home as the hub with the dashboard tools
 * around it (no Expenses spoke unless [viewerTier], or the current tier when null, includes detailed
 * reporting), Sunday-first and Monday-first week headers, and early Settings highlights.
 */
@Composable
fun HelpNavigationHubDiagram(viewerTier: UserTier?) {
    val copy = UiCopy.HelpCenter.NavigationDiagram
    // When detailed reporting is locked, takeIf returns null and listOfNotNull drops the Expenses
    // label. The tier checked is viewerTier, or FeatureManager.userTier when viewerTier is null.
    // The other spokes keep this fixed order.
    val spokes = listOfNotNull(
        copy.spokeClients,
        copy.spokeQuotes,
        copy.spokeToday,
        copy.spokeSchedule,
        copy.spokeExpenses.takeIf { TierCatalog.isFeatureUnlocked(P9Feature.DETAILED_REPORTING, viewerTier ?: FeatureManager.userTier) },
        copy.spokeSettings,
    )
    // Attaches one spoken description to the whole map column.
    Column(
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = copy.a11yDescription },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(copy.cardTitle, color = cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
        // Half the spokes sit above the hub and the rest below it.
        HelpVisualChipRow(spokes.take(spokes.size / 2))
        // RoundedCornerShape(50) is a percentage, so the hub is a full capsule, filled with a 12%
        // cobalt tint inside a 2 dp cobalt border.
        Surface(shape = RoundedCornerShape(50), color = cobaltPrimary.copy(alpha = 0.12f), border = BorderStroke(2.dp, cobaltPrimary)) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(copy.homeLabel, color = cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
                Text(copy.homeHint, color = textDim, fontSize = AppTextSizes.caption)
            }
        }
        // drop takes exactly what take left, so each spoke appears once. With all six spokes, size
        // / 2 is 3, giving three above and three below. Without Expenses there are five, and 5 / 2
        // is 2, so the first two sit above and the last three below.
        HelpVisualChipRow(spokes.drop(spokes.size / 2))
        Text(copy.weekCardTitle, color = graphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
        // The letters are display text only, so repeats such as the two T's do no harm because
        // nothing is keyed on them.
        HelpWeekHeader(copy.weekSundayFirst, listOf("S", "M", "T", "W", "T", "F", "S"))
        HelpWeekHeader(copy.weekMondayFirst, listOf("M", "T", "W", "T", "F", "S", "S"))
        Text(copy.weekFootnote, color = textDim, fontSize = AppTextSizes.caption)
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(copy.settingsHighlightsTitle, color = graphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
            // The three Settings highlights render in this fixed order, each with a bullet in
            // front.
            for (bullet in listOf(copy.bulletAppearance, copy.bulletLocale, copy.bulletScheduling)) {
                AnnotatedText("• $bullet", AppTextSizes.sm, textDim, AppTextSizes.lineSubtitle)
            }
        }
        Text(copy.footer, color = textDim, fontSize = AppTextSizes.caption)
    }
}

/**
 * Draws one line of outlined, transparent chips; Row does not wrap, so every label in the list
 * shares a single line.
 */
@Composable
private fun HelpVisualChipRow(labels: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (label in labels) {
            Surface(shape = RoundedCornerShape(8.dp), border = BorderStroke(1.dp, cardStroke), color = Color.Transparent) {
                Text(label, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = graphiteText, fontSize = AppTextSizes.sm)
            }
        }
    }
}

/**
 * The title has weight 1.4 against 1 for each of the seven days. It therefore gets 1.4 / 8.4,
 * about a sixth of the width, and each day gets about an eighth.
 */
@Composable
private fun HelpWeekHeader(title: String, days: List<String>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1.4f), color = textDim, fontSize = AppTextSizes.caption)
        for (day in days) {
            Text(day, Modifier.weight(1f), color = graphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold)
        }
    }
}

/** "Accident protection (confirm first)": a trash tap opens a warning dialog before anything is removed. */
@Composable
fun SafetyNetVisual() {
    // The theme's error color marks the destructive parts: the dialog border, the warning icon and
    // the Delete label.
    val err = MaterialTheme.colorScheme.error
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The grey trash icon stands for the tap, and the bordered card beside it, weighted to
        // fill the rest of the row, stands for the dialog it opens.
        Icon(Icons.Default.Delete, contentDescription = null, tint = textDim, modifier = Modifier.size(28.dp))
        Surface(shape = RoundedCornerShape(12.dp), border = BorderStroke(1.dp, err), color = Color.Transparent, modifier = Modifier.weight(1f)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(Icons.Default.Warning, contentDescription = null, tint = err, modifier = Modifier.size(18.dp))
                    Text("Delete?", color = graphiteText, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
                }
                Text("Nothing is removed until you confirm.", color = textDim, fontSize = AppTextSizes.sm)
                // spacedBy with Alignment.End packs Cancel and Delete against the right edge, 16
                // dp apart. Both are plain Text with no click handling, so the mock cannot be
                // operated.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End)) {
                    Text(UiCopy.Actions.cancel, color = cobaltPrimary, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
                    Text(UiCopy.Actions.delete, color = err, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** "Tax reserve & financial planning": net profit split into the 25% tax reserve and the rest. */
@Composable
fun FinancialSplitVisual() {
    // The 75/25 split is fixed in the drawing and is not computed from any figures.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Net profit (revenue − expenses)", color = graphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth().height(28.dp)) {
            // Weights 0.75 and 0.25 give the two boxes a 3:1 width ratio, and the end padding
            // leaves a 2 dp gap between the bars.
            Box(Modifier.weight(0.75f).height(28.dp).padding(end = 2.dp), contentAlignment = Alignment.Center) {
                // Inside each Box the empty Surface is drawn first and the label after it, so the
                // white text sits on top of the colored bar.
                Surface(Modifier.fillMaxWidth().height(28.dp), shape = RoundedCornerShape(6.dp), color = cobaltPrimary) {}
                Text("75% yours", color = Color.White, fontSize = AppTextSizes.caption, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.weight(0.25f).height(28.dp), contentAlignment = Alignment.Center) {
                Surface(Modifier.fillMaxWidth().height(28.dp), shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.error) {}
                Text("25% tax", color = Color.White, fontSize = AppTextSizes.caption, fontWeight = FontWeight.Bold)
            }
        }
        Text("The reserve is an estimate to set aside, not a tax filing.", color = textDim, fontSize = AppTextSizes.caption)
    }
}

/** "Icon guide (toolbar & common actions)": the toolbar icons with the meaning the article gives them. */
@Composable
fun HelpIconGuideVisual() {
    // Each pair links an icon to the meaning shown beside it, and list order is display order.
    val legend: List<Pair<ImageVector, String>> = listOf(
        Icons.Default.Edit to "Edit",
        Icons.Default.Save to "Save changes",
        Icons.Default.Lock to "Lock quote",
        Icons.Default.LockOpen to "Unlock for editing",
        Icons.Default.Home to "Home / dashboard",
        Icons.AutoMirrored.Filled.ArrowBack to "Back",
        Icons.Default.Add to "Add",
        Icons.Default.CalendarMonth to "Open Schedule",
        Icons.Default.Delete to "Delete (confirm first)",
    )
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for ((icon, meaning) in legend) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The icons carry no content description because the meaning text next to them is
                // read instead.
                Icon(icon, contentDescription = null, tint = cobaltPrimary, modifier = Modifier.size(22.dp))
                Text(meaning, color = graphiteText, fontSize = AppTextSizes.sm)
            }
        }
    }
}
