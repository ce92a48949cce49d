package com.welbelix.solsaza.ui.theme

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.ui.ProfessionalBackground

// Scaffold body of the dashboard: draws the background and places the content inside the padding.
@Composable
private fun solsaZaDashboardPadded(
    padding: PaddingValues,
    isTabletLandscape: Boolean,
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTierDelegate: State<UserTier>,
    systemStatus: String,
    navLiftDp: Float,
    onOpenDiagnostics: () -> Unit,
    footerVisibleDelegate: MutableState<Boolean>,
    scrollState: ScrollState,
    showLockedPreviewsHint: Boolean,
    lockedPreviewsHelpDelegate: MutableState<Boolean>
) {
    ProfessionalBackground {
        // The background gets no padding and only the content is inset, so the background is not
        // shrunk by the scaffold padding.
        solsaZaDashboardContent(
            padding = padding,
            isTabletLandscape = isTabletLandscape,
            onToolClick = onToolClick,
            itemCatalogAvailable = itemCatalogAvailable,
            onItemCatalogUnavailable = onItemCatalogUnavailable,
            onLockedFeaturePreview = onLockedFeaturePreview,
            currentTierDelegate = currentTierDelegate,
            systemStatus = systemStatus,
            navLiftDp = navLiftDp,
            onOpenDiagnostics = onOpenDiagnostics,
            footerVisibleDelegate = footerVisibleDelegate,
            scrollState = scrollState,
            showLockedPreviewsHint = showLockedPreviewsHint,
            lockedPreviewsHelpDelegate = lockedPreviewsHelpDelegate
        )
    }
}

/**
 * Reads the state where it is called, so the composable that calls this is the one that recomposes
 * when the tier changes.
 */
private fun currentTierValue(currentTierDelegate: State<UserTier>): UserTier = currentTierDelegate.value

private fun upgradeTargetLabelValue(upgradeTargetLabelDelegate: MutableState<String?>): String? = upgradeTargetLabelDelegate.value

/**
 * The setters take the state holder rather than a value so that child code can change state owned
 * higher up; each write schedules recomposition of every scope that read it.
 */
private fun setUpgradeTargetLabel(upgradeTargetLabelDelegate: MutableState<String?>, value: String?) {
    upgradeTargetLabelDelegate.value = value
}

private fun upgradeTargetP9FeatureValue(upgradeTargetP9FeatureDelegate: MutableState<P9Feature?>): P9Feature? = upgradeTargetP9FeatureDelegate.value

private fun setUpgradeTargetP9Feature(upgradeTargetP9FeatureDelegate: MutableState<P9Feature?>, value: P9Feature?) {
    upgradeTargetP9FeatureDelegate.value = value
}

private fun showTierDialogValue(showTierDialogDelegate: MutableState<Boolean>): Boolean = showTierDialogDelegate.value

private fun setShowTierDialog(showTierDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showTierDialogDelegate.value = value
}

private fun lockedPreviewsHelpValue(lockedPreviewsHelpDelegate: MutableState<Boolean>): Boolean = lockedPreviewsHelpDelegate.value

private fun setLockedPreviewsHelp(lockedPreviewsHelpDelegate: MutableState<Boolean>, value: Boolean) {
    lockedPreviewsHelpDelegate.value = value
}

/**
 * intValue reads the Int without boxing, and writing an equal value does not trigger
 * recomposition.
 */
private fun navSystemBottomPxValue(navSystemBottomPxDelegate: MutableIntState): Int = navSystemBottomPxDelegate.intValue

private fun setNavSystemBottomPx(navSystemBottomPxDelegate: MutableIntState, value: Int) {
    navSystemBottomPxDelegate.intValue = value
}

private fun footerVisibleValue(footerVisibleDelegate: MutableState<Boolean>): Boolean = footerVisibleDelegate.value

private fun setFooterVisible(footerVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    footerVisibleDelegate.value = value
}
