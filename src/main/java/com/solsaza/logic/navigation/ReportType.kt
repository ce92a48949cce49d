package com.solsaza.logic.navigation

/**
 * Report types consumed by [AppRoute.InsightReport].
 */
enum class ReportType {
    /**
     * Declaration order fixes ordinal and values() order; reordering changes both.
     */
    ACCOUNTS_RECEIVABLE,
    MONTHLY_REVENUE,
    TAX_LIABILITY_EXPORT,
    YTD_PROJECTION,
    GOAL_ACHIEVEMENT_LOG,
    TAX_SUMMARY,
}
