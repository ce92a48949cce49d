/*
 * Computes tax totals and a text tax breakdown, and each method checks a premium entitlement
 * before doing any math. Without TAX_CALCULATION, the subtotal comes back untaxed and unrounded.
 * Without DETAILED_REPORTING, a fixed upgrade message is returned.
 */
package com.solsaza.logic

import com.solsaza.core.EntitlementsHolder
import com.solsaza.core.P9Feature

/**
 * PremiumTaxEngine implements premium-gated tax calculations and reports.
 */
object PremiumTaxEngine {
    /**
     * Calculates total with stacked taxes and discounts.
     */
    fun calculateAdvancedTotal(
        subtotal: Double,
        taxes: List<TaxComponent>,
        discountPercentage: Double = 0.0
    ): Double {
        if (!EntitlementsHolder.get().isFeatureEnabled(P9Feature.TAX_CALCULATION)) {
            return subtotal
        }

        // discountPercentage is a percent, while each tax rate is a fraction. For example,
        // subtotal 100, discount 10 and rates 0.05 + 0.03 give 90 + 90 × 0.08 = 97.2.
        val discountAmount = subtotal * (discountPercentage / 100.0)
        val discountedSubtotal = subtotal - discountAmount
        
        val totalTaxRate = taxes.sumOf { it.rate }
        val taxAmount = discountedSubtotal * totalTaxRate
        
        // The total is rounded to the nearest cent, so 12.349 becomes 12.35.
        return Math.round((discountedSubtotal + taxAmount) * 100) / 100.0
    }

    fun getTaxReport(subtotal: Double, taxes: List<TaxComponent>): String {
        if (!EntitlementsHolder.get().isFeatureEnabled(P9Feature.DETAILED_REPORTING)) {
            return "UPGRADE TO PREMIUM FOR DETAILED TAX REPORTS"
        }
        
        val report = StringBuilder("--- DETAILED TAX BREAKDOWN ---\n")
        report.append("Subtotal: \$$subtotal\n")
        taxes.forEach {
            // The report taxes the undiscounted subtotal, so its total differs from
            // calculateAdvancedTotal when a discount was applied.
            val amount = subtotal * it.rate
            report.append("${it.name} (${it.rate * 100}%): \$${Math.round(amount * 100) / 100.0}\n")
        }
        val total = subtotal + subtotal * taxes.sumOf { it.rate }
        report.append("-----------------------------\n")
        report.append("TOTAL: \$${Math.round(total * 100) / 100.0}\n")
        
        return report.toString()
    }
}
