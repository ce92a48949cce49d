package com.solsaza.logic.billing

// Yearly tax totals with a per-month gross breakdown
data class TaxYearReport(
    val year: Int,
    val totalGross: Double,
    val totalTaxCollected: Double,
    val totalDiscounts: Double,
    val projectCount: Int,
    val monthlyBreakdown: Map<Int, Double>
)
