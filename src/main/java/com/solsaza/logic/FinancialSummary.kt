/*
 * Holds gross revenue, tax buffer, take-home and pending tax transfer amounts.
 */
package com.solsaza.logic

data class FinancialSummary(
    val grossRevenue: Double,
    val taxBuffer: Double,
    val netTakeHome: Double,
    val pendingTaxTransfers: Double
)
