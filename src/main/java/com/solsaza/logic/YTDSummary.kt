/*
 * Holds year-to-date totals: gross revenue, tax liability and the count of billable jobs.
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money

data class YTDSummary(
    val grossRevenue: Money,
    val taxLiability: Money,
    val jobCount: Int,
)
