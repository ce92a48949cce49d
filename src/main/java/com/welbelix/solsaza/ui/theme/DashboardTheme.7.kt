package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.ui.TierPlanPreviewPresentation

@Composable
private fun DashboardSystemRows(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    onUpgradeFeature: (String, P9Feature) -> Unit,
    compact: Boolean,
    heightScale: Float = 1f,
) {
    val helpOn = FeatureManager.isFeatureEnabled(P9Feature.HELP_CENTER, currentTier)
    // The tax tile's visibility comes from TierPlanPreviewPresentation, not directly from
    // FeatureManager.
    val accountantDataOn = TierPlanPreviewPresentation.showDashboardTile(P9Feature.TAX_CALCULATION, currentTier)
    // fillMaxWidth makes the box span the full parent width, so the constraints it passes down
    // reflect the space available for the rows.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Passing the BoxWithConstraints scope lets the content read maxWidth and the other
        // measured constraints.
        dashboardSystemRowsContent(
            currentTier = currentTier,
            onToolClick = onToolClick,
            compact = compact,
            heightScale = heightScale,
            helpOn = helpOn,
            accountantDataOn = accountantDataOn,
            onUpgradeFeature = onUpgradeFeature,
            scope = this,
        )
    }
}
