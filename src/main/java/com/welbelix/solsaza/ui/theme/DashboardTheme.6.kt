package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.ui.TierPlanPreviewPresentation

// The finance section shows when any of its tiles is visible for the tier.
private fun dashboardFinanceSectionVisible(currentTier: UserTier): Boolean =
  TierPlanPreviewPresentation.showDashboardTile(P9Feature.DETAILED_REPORTING, currentTier) ||
    TierPlanPreviewPresentation.showDashboardTile(P9Feature.ADVANCED_ANALYTICS, currentTier) ||
    TierPlanPreviewPresentation.showDashboardTile(P9Feature.PREMIUM_REPORTS, currentTier)

/**
 * heightScale defaults to 1f and is passed unchanged to every tile.
 */
@Composable
private fun DashboardFinanceRows(
  currentTier: UserTier,
  onToolClick: (String) -> Unit,
  onUpgradeFeature: (String, P9Feature) -> Unit,
  compact: Boolean,
  heightScale: Float = 1f,
) {
  // Row layout depends on the available width.
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Tiles are RowScope lambdas so each can take weight(1f) and share its row's width equally.
    // The features here must match those checked in dashboardFinanceSectionVisible, or the section
    // could show with no visible tile.
    val financeRows =
      listOf<@Composable RowScope.() -> Unit>(
        { DashboardToolTile(currentTier, P9Feature.DETAILED_REPORTING, "finance", compact, Icons.Filled.AccountBalance,
          "/finance", onToolClick, onUpgradeFeature, Modifier.weight(1f), heightScale) },
        { DashboardToolTile(currentTier, P9Feature.ADVANCED_ANALYTICS, "analytics", compact, Icons.Filled.TrendingUp,
          "/analytics", onToolClick, onUpgradeFeature, Modifier.weight(1f), heightScale) },
        { DashboardToolTile(currentTier, P9Feature.PREMIUM_REPORTS, "reports", compact, Icons.Filled.Description,
          "/reports", onToolClick, onUpgradeFeature, Modifier.weight(1f), heightScale) },
      )
    // maxWidth exists only inside BoxWithConstraints, so this call must stay inside that scope.
    DashboardAdaptiveToolRows(maxWidth, compact, financeRows)
  }
}
