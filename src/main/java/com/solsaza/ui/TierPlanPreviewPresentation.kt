package com.solsaza.ui

import com.solsaza.core.EntitlementsHolder
import com.solsaza.core.P9Feature
import com.solsaza.core.TierCatalog
import com.solsaza.core.UserTier
import com.solsaza.logic.ClientManager

/** Registry-driven locked tier preview visibility and locked-feature dialog copy. */
object TierPlanPreviewPresentation {
    /**
     * Previews default to shown when the registry manager or its settings are null.
     */
    fun lockedPlanPreviewsEnabled(): Boolean =
        ClientManager.registryManager?.settings?.showLockedPlanPreviews ?: true

    /**
     * Whether [feature] should appear on the dashboard for [viewerTier] — enabled feature or locked preview.
     */
    fun showDashboardTile(feature: P9Feature, viewerTier: UserTier): Boolean =
        EntitlementsHolder.get().isFeatureEnabled(feature, viewerTier) ||
            showLockedTile(feature, viewerTier)

    /**
     * Whether [feature] should show as a locked tier preview tile on the dashboard.
     */
    fun showLockedTile(feature: P9Feature, viewerTier: UserTier): Boolean {
        // Checks run in order: previews off means no locked tile, and an enabled feature is never
        // shown locked.
        if (!lockedPlanPreviewsEnabled()) return false
        if (EntitlementsHolder.get().isFeatureEnabled(feature, viewerTier)) return false
        // This compares enum ordinals, so UserTier must be declared from lowest to highest. A
        // viewer at ordinal 0 with a minimum tier at ordinal 2 sees a locked tile, and equal
        // ordinals do not.
        return viewerTier.ordinal < TierCatalog.minimumTier(feature).ordinal
    }

    fun planBadge(feature: P9Feature): String = UiCopyTierPreview.planBadgeFor(feature)

    fun lockedDialogIntro(featureLabel: String, feature: P9Feature?): String {
        // A null feature or an empty badge gives the same generic line the dialog ends with.
        if (feature == null) return "Upgrade to unlock this on your device."
        val badge = planBadge(feature)
        return if (badge.isNotEmpty()) {
            UiCopyTierPreview.lockedDialogIntro(featureLabel, badge)
        } else {
            "Upgrade to unlock this on your device."
        }
    }

    fun lockedDialogBody(feature: P9Feature?, featureLabel: String): String =
        if (feature != null) {
            UiCopyTierPreview.previewSummary(feature)
        } else {
            UiCopyTierPreview.previewSummaryForLabel(featureLabel)
        }

    /**
     * Whether any dashboard preview tiles would be shown as locked for [viewerTier].
     */
    fun hasLockedDashboardPreviews(viewerTier: UserTier): Boolean =
        lockedPlanPreviewsEnabled() &&
            dashboardPreviewFeatures().any { showLockedTile(it, viewerTier) }

    /**
     * hasLockedDashboardPreviews checks only these features.
     */
    private fun dashboardPreviewFeatures(): List<P9Feature> = listOf(
        P9Feature.ITEM_CATALOG,
        P9Feature.DETAILED_REPORTING,
        P9Feature.ADVANCED_ANALYTICS,
        P9Feature.PREMIUM_REPORTS,
        P9Feature.TAX_CALCULATION,
        P9Feature.CLOUD_BACKUP_SYNC,
    )
}
