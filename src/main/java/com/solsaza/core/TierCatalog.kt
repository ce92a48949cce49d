/*
 * Decides which plan tier each feature needs and how many clients and active quotes a tier may
 * hold. Every tier check compares UserTier ordinals, so a tier with a higher ordinal passes every
 * check that a lower one passes. resourceLimit reads the two limit maps, and planCapacitySummary
 * builds its text from resourceLimit. Tester and debug notices come from TierScopedContent.
 */
package com.solsaza.core

/**
 * Plan-gating logic for the Basic / Pro / Premium tiers.
 *
 * Tier-scoped copy lives in [TierScopedContent].
 */
object TierCatalog {
    /**
     * Int.MAX_VALUE stands for unlimited, and getValue throws if a tier is missing from the map.
     */
    private val clientRegistryLimits: Map<UserTier, Int> = mapOf(
        UserTier.BASIC to 20,
        UserTier.PROFESSIONAL to 100,
        UserTier.PREMIUM to Int.MAX_VALUE,
    )

    // Active = quotes not archived
    private val activeQuoteLimits: Map<UserTier, Int> = mapOf(
        UserTier.BASIC to 10,
        UserTier.PROFESSIONAL to 50,
        UserTier.PREMIUM to Int.MAX_VALUE,
    )

    /**
     * The when has no else branch, so a new P9Feature value will not compile until it is given a
     * tier.
     */
    fun minimumTier(feature: P9Feature): UserTier = when (feature) {
        P9Feature.QUOTE_BUILDER,
        P9Feature.CLIENT_REGISTRY,
        P9Feature.DASHBOARD_PULSE,
        P9Feature.COMMUNICATION_HUB,
        P9Feature.HELP_CENTER,
        P9Feature.TASK_MANAGEMENT,
        P9Feature.TODAY_AND_JOB_PHOTOS,
        -> UserTier.BASIC
        P9Feature.IDENTITY_VAULT,
        P9Feature.TAX_CALCULATION,
        P9Feature.DETAILED_REPORTING,
        P9Feature.ITEM_CATALOG,
        P9Feature.TAX_DELIVERY_JURISDICTIONS,
        P9Feature.AR_RECEIVABLES,
        P9Feature.DEPOSIT_SCHEDULE,
        -> UserTier.PROFESSIONAL
        P9Feature.MILESTONE_PAYMENTS,
        P9Feature.ADVANCED_ANALYTICS,
        P9Feature.CLOUD_BACKUP_SYNC,
        P9Feature.SCHEDULED_SAF_BACKUP,
        P9Feature.PREMIUM_REPORTS,
        P9Feature.AR_CHASE_AUTOMATION,
        -> UserTier.PREMIUM
    }

    /**
     * For example, TAX_CALCULATION requires PROFESSIONAL, so any tier whose ordinal is at least
     * PROFESSIONAL's passes.
     */
    fun isFeatureUnlocked(feature: P9Feature, tier: UserTier): Boolean =
        tier.ordinal >= minimumTier(feature).ordinal

    /**
     * Only clients and quotes are capped. Every other feature returns Int.MAX_VALUE, which means
     * no count limit for any tier.
     */
    fun resourceLimit(feature: P9Feature, tier: UserTier): Int = when (feature) {
        P9Feature.CLIENT_REGISTRY -> clientRegistryLimits.getValue(tier)
        // For quotes, this limit is intended to be checked against active (non-archived) rows only.
        P9Feature.QUOTE_BUILDER -> activeQuoteLimits.getValue(tier)
        else -> Int.MAX_VALUE
    }

    fun planCapacitySummary(tier: UserTier): String = when (tier) {
        // For example, BASIC yields "Up to 20 clients & 10 active (non-archived) quotes". PREMIUM
        // skips the numbers because its limits are Int.MAX_VALUE.
        UserTier.BASIC -> "Up to ${resourceLimit(P9Feature.CLIENT_REGISTRY, tier)} clients & ${resourceLimit(P9Feature.QUOTE_BUILDER, tier)} active (non-archived) quotes"
        UserTier.PROFESSIONAL -> "Up to ${resourceLimit(P9Feature.CLIENT_REGISTRY, tier)} clients & ${resourceLimit(P9Feature.QUOTE_BUILDER, tier)} active (non-archived) quotes"
        UserTier.PREMIUM -> "Unlimited clients & active quotes"
    }

    fun testerRuntimeDataNotice(tier: UserTier): String = TierScopedContent.forTier(tier).testerRuntimeDataNotice

    fun testerRuntimeExpiryNotice(tier: UserTier): String = TierScopedContent.forTier(tier).testerRuntimeExpiryNotice

    /** Debug line scoped for the given tier. */
    fun buildSealedTierDebugNote(tier: UserTier): String = TierScopedContent.forTier(tier).buildSealedTierDebugNote

    /**
     * Whether a help article gated at [minimumTierToShow] should render for [viewerTier].
     */
    fun shouldShowHelpArticle(minimumTierToShow: UserTier, viewerTier: UserTier): Boolean =
        viewerTier.ordinal >= minimumTierToShow.ordinal
}
