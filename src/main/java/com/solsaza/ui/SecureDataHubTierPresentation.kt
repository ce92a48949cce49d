/*
 * Picks the titles and subtitles for the Secure & Data hub by user tier: BASIC gets one wording,
 * while PROFESSIONAL and PREMIUM share another. The data-manager and vault subtitles also read the
 * current entitlements and the QuickBooks gate on each call, so their text can change without a
 * tier change.
 */
package com.solsaza.ui

import com.solsaza.core.EntitlementsHolder
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.logic.export.QuickBooksFeatureGate

/**
 * Tier-driven copy for the consolidated Secure & Data hub.
 *
 * BASIC keeps backup-centric language; paid tiers emphasize the shared **Data & files** surface
 * and optional accountant handoff.
 */
object SecureDataHubTierPresentation {

    fun assistedActionBarSubtitle(tier: UserTier): String =
        when (tier) {
            UserTier.BASIC ->
                "When on, Today and the quote editor show one suggested next step for the quote you have open."
            UserTier.PROFESSIONAL, UserTier.PREMIUM ->
                "When on, Today and the quote editor show a compact strip with the single best next step (lock, share, schedule, invoice, payment)."
        }

    fun dataManagerCardSubtitle(tier: UserTier): String =
        when (tier) {
            UserTier.BASIC ->
                "Portable backup, import, restore, and CSV export—the same file list as the Data manager screen opened from this page."
            UserTier.PROFESSIONAL, UserTier.PREMIUM -> when {
                // For paid tiers the checks run in order: tax calculation off gives plain CSV
                // wording, tax on with the QuickBooks gate off names the ZIP save, and both on
                // name the accountant export pack.
                !EntitlementsHolder.get().isFeatureEnabled(P9Feature.TAX_CALCULATION, tier) ->
                    "Opens the full Data & files screen: backup, import, restore, and CSV."
                !QuickBooksFeatureGate.isUserEnabled() ->
                    "Opens the full Data & files screen: backup, import, restore, CSV, and Save for accountant (ZIP)."
                else ->
                    "Opens the full Data & files screen: backup, import, restore, CSV, and accountant export pack."
            }
        }

    /**
     * Each tier gets the same text as hubPageTitle, so the card and the page it opens read alike.
     */
    fun dataManagerCardTitle(tier: UserTier): String =
        when (tier) {
            UserTier.BASIC -> "Data & backups"
            UserTier.PROFESSIONAL, UserTier.PREMIUM -> "Data & files"
        }

    fun hubPageTitle(tier: UserTier): String =
        when (tier) {
            UserTier.BASIC -> "Data & backups"
            UserTier.PROFESSIONAL, UserTier.PREMIUM -> "Data & files"
        }

    /**
     * This does not branch on tier itself; tier only feeds the tax entitlement check, so BASIC
     * also gets the accountant note if that feature and the gate are on for it.
     */
    fun vaultCardSubtitle(tier: UserTier): String =
        when {
            // Accountant note only when tax features and the QuickBooks gate are both on.
            EntitlementsHolder.get().isFeatureEnabled(P9Feature.TAX_CALCULATION, tier) &&
                QuickBooksFeatureGate.isUserEnabled() ->
                "Store sensitive values on-device (master password or biometrics). Separate from accountant export."
            else ->
                "Store sensitive values on-device (master password or biometrics)."
        }
}
