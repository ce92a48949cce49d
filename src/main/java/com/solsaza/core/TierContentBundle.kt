package com.solsaza.core

/** Tier-specific paragraphs for Help, hierarchy, legal and provisioning text. */
data class TierContentBundle(
    val appMapHierarchyTitle: String,
    val betaTesterInstructionSummary: String,
    val buildSealedTierDebugNote: String,
    val helpIntroBody: String,
    val helpIntroTitle: String,
    val helpNavigationDiagramFooter: String,
    val hierarchyBusinessStatusSubtitle: String,
    val hierarchyInsightsSubtitle: String,
    val hierarchyItemCatalogSubtitle: String,
    val hierarchyPageDashboardSubtitle: String,
    val legalDataStewardshipAddendum: String,
    val legalPlanScopeParagraph: String,
    val premiumTestExpiredBody: String,
    val provisioningAppIntroBody: String,
    val provisioningPaymentsOptionalBody: String,
    val testerRuntimeDataNotice: String,
    val testerRuntimeExpiryNotice: String,
    val dashboardBetaFootnote: String,
)
