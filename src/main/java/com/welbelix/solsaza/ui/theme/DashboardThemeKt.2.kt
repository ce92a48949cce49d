package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Payment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.ui.HubTileSizing
import com.solsaza.ui.TierPlanPreviewPresentation
import com.solsaza.ui.ToolCard

// Content of the finance tool row on the dashboard: the Expenses, Business status and Insights
// cards, each shown only when the current tier allows it, with filler boxes for the remaining slots.
@Composable
private fun BoxWithConstraintsScope.dashboardFinanceRowsContent(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    onUpgradeFeature: (String, P9Feature) -> Unit,
    compact: Boolean,
    heightScale: Float,
) {
    // Side is computed for four columns with no gap, matching the four weighted slots below.
    val hubSide = HubTileSizing.cappedTileSide(maxWidth, 4, 0.dp)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Counts the cards actually placed, so the fillers can make up the rest.
        var cnt = 0
        // A tile that fails this check takes no slot at all and is not shown in a locked state.
        if (TierPlanPreviewPresentation.showDashboardTile(P9Feature.DETAILED_REPORTING, currentTier)) {
            cnt++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // The label string is also the key passed to onToolClick and onUpgradeFeature, so
                // renaming it changes what callers receive.
                ToolCard(
                    label = "Expenses",
                    icon = Icons.Default.Payment,
                    feature = P9Feature.DETAILED_REPORTING,
                    currentTier = currentTier,
                    onClick = { onToolClick("Expenses") },
                    onGatedClick = { onUpgradeFeature("Expenses", P9Feature.DETAILED_REPORTING) },
                    compactSquare = compact,
                    featureCardHeightScale = heightScale,
                    labelCeilingSp = -2f,
                    squareTileSideDp = hubSide,
                )
            }
        }
        if (TierPlanPreviewPresentation.showDashboardTile(P9Feature.ADVANCED_ANALYTICS, currentTier)) {
            cnt++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    label = "Business status",
                    icon = Icons.Default.Assessment,
                    feature = P9Feature.ADVANCED_ANALYTICS,
                    currentTier = currentTier,
                    onClick = { onToolClick("Business status") },
                    onGatedClick = { onUpgradeFeature("Business status", P9Feature.ADVANCED_ANALYTICS) },
                    compactSquare = compact,
                    featureCardHeightScale = heightScale,
                    labelCeilingSp = -2f,
                    squareTileSideDp = hubSide,
                )
            }
        }
        if (TierPlanPreviewPresentation.showDashboardTile(P9Feature.PREMIUM_REPORTS, currentTier)) {
            cnt++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    label = "Insights",
                    icon = Icons.Default.Lightbulb,
                    feature = P9Feature.PREMIUM_REPORTS,
                    currentTier = currentTier,
                    onClick = { onToolClick("Insights") },
                    onGatedClick = { onUpgradeFeature("Insights", P9Feature.PREMIUM_REPORTS) },
                    compactSquare = compact,
                    featureCardHeightScale = heightScale,
                    labelCeilingSp = -2f,
                    squareTileSideDp = hubSide,
                )
            }
        }
        // Fillers pad the row to four equal-weight slots, so each card stays a quarter of the
        // width however many are shown. With only one card shown, three empty boxes follow it. At
        // most three cards exist, so there is always at least one filler; coerceAtLeast keeps
        // repeat from getting a negative count.
        repeat((4 - cnt).coerceAtLeast(0)) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {}
        }
    }
}
