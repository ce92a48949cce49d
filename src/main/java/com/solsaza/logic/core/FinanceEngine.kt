/*
 * Sums billable event amounts, applies a flat 25% tax, and reports progress toward a goal.
 */
package com.solsaza.logic.core

class FinanceEngine(private val util: UtilityRegistry) {
    private val taxRate = 0.25

    fun getSummary(events: List<Pair<String, Double>>): FinancialData {
        val gross = events.filter { util.isBillable(it.first) }.sumOf { it.second }
        val tax = gross * taxRate
        return FinancialData(gross, tax, gross - tax)
    }

    fun getGoalStatus(target: Double, currentGross: Double): Double {
        // Percent of target, capped at 100: a gross of 500 against a target of 2000 gives 25.0,
        // and a non-positive target gives 0.
        return if (target > 0) (currentGross / target * 100).coerceAtMost(100.0) else 0.0
    }
}
