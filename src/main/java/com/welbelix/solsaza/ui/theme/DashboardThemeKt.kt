package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.ui.HubTileSizing
import com.solsaza.ui.TierPlanPreviewPresentation
import com.solsaza.ui.ToolCard
import com.solsaza.ui.localEnv

// Lays out the dashboard's row of tool cards inside a
// BoxWithConstraints, choosing which cards to show for the current tier.
@Composable
public fun BoxWithConstraintsScope.dashboardWorkRowsContent(
  currentTier: UserTier,
  onToolClick: (String) -> Unit,
  compact: Boolean,
  heightScale: Float,
  itemCatalogAvailable: Boolean,
  onUpgradeFeature: (String, P9Feature) -> Unit,
  onItemCatalogUnavailable: () -> Unit,
) {
  // The 4 matches the four weighted columns below, so every card gets the same side length
  // whichever ones are shown.
  val hubSide: Dp = HubTileSizing.cappedTileSide(maxWidth, 4, 0.dp)
  // Counts the cards actually emitted so the padding below can fill the remaining columns.
  var shownTools: Int = 0
  Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Leads appears only when the tier enables the feature. Hidden cards take no column.
    if (FeatureManager.isFeatureEnabled(P9Feature.CLIENT_REGISTRY, currentTier)) {
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
        ToolCard(
          toolName = "Leads",
          icon = Icons.Default.Star,
          feature = P9Feature.CLIENT_REGISTRY,
          currentTier = currentTier,
          onClick = { onToolClick("Leads") },
          compactDash = compact,
          dashTileHeightScale = heightScale,
          tileHeight = (-2).dp,
          tileSide = hubSide,
        )
      }
      // Every card block must increment this, or the padding count and column widths drift.
      shownTools = shownTools + 1
    }
    // Shown in premium test builds regardless of tier. It has no feature, so no tier gating
    // applies.
    if (localEnv.current.appBuild.premiumTestBuild) {
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
        ToolCard(
          toolName = "Beta feedback",
          icon = Icons.Default.Feedback,
          feature = null,
          currentTier = currentTier,
          onClick = { onToolClick("Beta feedback") },
          compactDash = compact,
          dashTileHeightScale = heightScale,
          tileHeight = (-2).dp,
          tileSide = hubSide,
        )
      }
      shownTools = shownTools + 1
    }
    // Visibility follows the plan-preview rule, not feature enablement, so the card can appear but
    // stay locked when the catalog is unavailable.
    if (TierPlanPreviewPresentation.showDashboardTile(P9Feature.ITEM_CATALOG, currentTier)) {
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
        ToolCard(
          toolName = "Item Catalog",
          icon = Icons.Default.Inventory,
          feature = P9Feature.ITEM_CATALOG,
          currentTier = currentTier,
          isLocked = !itemCatalogAvailable,
          onClick = { onToolClick("Item Catalog") },
          onUpgrade = { onUpgradeFeature("Item Catalog", P9Feature.ITEM_CATALOG) },
          onTrialExpiredLock = onItemCatalogUnavailable,
          compactDash = compact,
          dashTileHeightScale = heightScale,
          tileHeight = (-2).dp,
          tileSide = hubSide,
        )
      }
      shownTools = shownTools + 1
    }
    // Empty slots keep the row at four equal columns.
    val padCount: Int = (4 - shownTools).coerceAtLeast(0)
    // With only Leads shown, three empty boxes are added and each column takes a quarter of the
    // width.
    repeat(padCount) {
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      }
    }
  }
}
