/*
 * Supplies the text for previews of features locked to a paid plan: fixed labels for the preview
 * switch, the dashboard hint and the locked dialog, plus functions that choose a plan badge and a
 * one-line summary for each feature. planBadgeFor turns the feature's minimum tier from
 * TierCatalog into a badge word, and lockedDialogIntro combines that badge with a feature label.
 * previewSummary is chosen by feature, and for tax calculation it also depends on a runtime gate.
 */
package com.solsaza.ui

import com.solsaza.core.P9Feature
import com.solsaza.core.TierCatalog
import com.solsaza.core.UserTier
import com.solsaza.logic.export.QuickBooksFeatureGate

/**
 * Locked-plan previews, plan badges, and their master switch.
 */
object UiCopyTierPreview {

    const val lockedPlanPreviewsLabel = "Show locked plan previews"

    const val lockedPlanPreviewsSubtitle =
        "When on, the dashboard shows grayed tiles with Pro or Premium labels for tools not on " +
            "your plan. Tap a tile to read what that plan includes. Turn off if you prefer a simpler home screen."

    const val lockedPlanPreviewsHelpCd = "Help: show locked plan previews"

    const val dashboardLockedTilesHint =
        "Tiles with a lock and plan label are on Pro or Premium — tap for a preview of what they include."

    const val dashboardLockedTilesHelpTitle = "Locked plan previews"

    const val dashboardLockedTilesHelpCd = "Help: locked plan previews on dashboard"

    const val planBadgePro = "Pro"

    const val planBadgePremium = "Premium"

    const val lockedDialogTitle = "Preview on a paid plan"

    const val lockedDialogUpgradeLead = "Upgrade to unlock this on your device."

    /**
     * Used in place of lockedDialogUpgradeLead for a build where paid plans are not offered.
     */
    const val lockedDialogBasicOnlyLead =
        "This install is Basic-only. Paid plans are not available in this build."

    /** Plan label for the feature’s minimum tier; empty when that tier is not Pro or Premium. */
    fun planBadgeFor(feature: P9Feature): String =
        when (TierCatalog.minimumTier(feature)) {
            // Only PREMIUM and PROFESSIONAL minimum tiers map to a badge; any other tier value
            // falls to the else branch.
            UserTier.PREMIUM -> planBadgePremium
            UserTier.PROFESSIONAL -> planBadgePro
            else -> ""
        }

    /**
     * Inserts both values as given; label "Item catalog" with badge "Pro" gives "Item catalog is
     * part of the Pro plan."
     */
    fun lockedDialogIntro(featureLabel: String, planBadge: String): String =
        "$featureLabel is part of the $planBadge plan."

    /**
     * Seven features get their own summary; every other feature falls to the generic paid-plan
     * line in the else branch.
     */
    fun previewSummary(feature: P9Feature): String =
        when (feature) {
            P9Feature.ITEM_CATALOG ->
                "Save services and materials once, then drop them into quotes with Quick Pick."
            P9Feature.DETAILED_REPORTING ->
                "Track expenses by job and see spending alongside your quote pipeline."
            P9Feature.ADVANCED_ANALYTICS ->
                "Business status with goals and a clearer cash-flow picture than Basic summaries."
            P9Feature.PREMIUM_REPORTS ->
                "Insights and tax-friendly exports from the data you already keep on your phone."
            // This is the only branch that reads state when called. The gate's isUserEnabled
            // result chooses between the desktop-accounting wording and the ZIP-only wording, so
            // the same feature can return different text from one call to the next.
            P9Feature.TAX_CALCULATION ->
                if (QuickBooksFeatureGate.isUserEnabled()) {
                    "Accountant Data: desktop accounting handoff, export packs, and deeper finance tools."
                } else {
                    "Accountant ZIP export packs and deeper finance tools."
                }
            P9Feature.IDENTITY_VAULT ->
                "Secure hub with the full data manager, CSV exports, and encrypted portable backups."
            P9Feature.CLOUD_BACKUP_SYNC ->
                "Optional scheduled backup to a folder you choose (Documents, Drive, or USB)."
            else -> "Additional professional tools on a paid plan."
        }

    /**
     * A generic fallback keyed on a label string instead of a feature, with the label wrapped in
     * curly quotes.
     */
    fun previewSummaryForLabel(featureLabel: String): String =
        "“$featureLabel” unlocks capabilities described in View plans."
}
