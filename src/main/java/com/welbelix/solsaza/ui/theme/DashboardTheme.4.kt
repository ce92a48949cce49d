package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier

// Section contents for the compact layout: rows use their default height scale.
@Composable
private fun ColumnScope.workRowsCompactSection(
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTier: State<UserTier>
) = DashboardWorkRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    itemCatalogAvailable = itemCatalogAvailable,
    onItemCatalogUnavailable = onItemCatalogUnavailable,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = true
)

/**
 * As in the other sections, the tier State is read here rather than by the caller, so a tier
 * change recomposes from this section down. heightScale is left at its default of 1f.
 */
@Composable
private fun ColumnScope.financeRowsCompactSection(
    onToolClick: (String) -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTier: State<UserTier>
) = DashboardFinanceRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = true
)

@Composable
private fun ColumnScope.systemRowsCompactSection(
    onToolClick: (String) -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTier: State<UserTier>
) = DashboardSystemRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = true
)

// Section contents for the full layout: rows are scaled by the vertical scale.
@Composable
private fun ColumnScope.workRowsSection(
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    verticalScale: Float,
    currentTier: State<UserTier>
) = DashboardWorkRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    itemCatalogAvailable = itemCatalogAvailable,
    onItemCatalogUnavailable = onItemCatalogUnavailable,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = false,
    heightScale = verticalScale
)

/**
 * verticalScale is forwarded unchanged as heightScale, so the caller alone decides how tall these
 * rows are.
 */
@Composable
private fun ColumnScope.financeRowsSection(
    onToolClick: (String) -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    verticalScale: Float,
    currentTier: State<UserTier>
) = DashboardFinanceRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = false,
    heightScale = verticalScale
)

@Composable
private fun ColumnScope.systemRowsSection(
    onToolClick: (String) -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    verticalScale: Float,
    currentTier: State<UserTier>
) = DashboardSystemRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = false,
    heightScale = verticalScale
)

/**
 * Emits two full-width boxes, one after the other, into the caller's column. compact and
 * heightScale go to both; the item-catalog flag and the upgrade callback go only to the second.
 * Compact sections omit heightScale, so it is 1f for them.
 */
@Composable
private fun DashboardWorkRows(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onUpgradeFeature: (String, P9Feature) -> Unit,
    compact: Boolean,
    heightScale: Float = 1f
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // scope is this box's BoxWithConstraintsScope, which exposes its measured maxWidth and
        // maxHeight.
        workRowsCompactContent(
            currentTier = currentTier,
            onToolClick = onToolClick,
            compact = compact,
            heightScale = heightScale,
            scope = this
        )
    }
    // Emitted even when compact is true; compact is forwarded and does not choose between the
    // boxes.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        workRowsFullContent(
            currentTier = currentTier,
            onToolClick = onToolClick,
            compact = compact,
            heightScale = heightScale,
            itemCatalogAvailable = itemCatalogAvailable,
            onUpgradeFeature = onUpgradeFeature,
            onItemCatalogUnavailable = onItemCatalogUnavailable,
            scope = this
        )
    }
}
