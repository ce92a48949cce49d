/*
 * Holds one immutable snapshot of revenue figures for display. Only the quoted, approved and
 * pending totals and the client count are required. Every other figure defaults to zero, false or
 * an empty list, so callers fill in only the groups they compute.
 */
package com.solsaza.logic

import com.solsaza.logic.model.Money

data class RevenueMetrics(
    val totalQuoted: Money,
    val approvedRevenue: Money,
    val pendingRevenue: Money,
    val clientCount: Int,
    val isDetailsExpanded: Boolean = false,

    // --- Year-End Projections ---
    val projectedYearEnd: Money = Money.zero(),
    val dailyVelocity: Money = Money.zero(),

    // --- Premium Goal Tracking ---
    val isPremium: Boolean = false,
    val revenueGoal: Money = Money.zero(),
    val goalPercentComplete: Double = 0.0,
    val jobsNeededForGoal: Int = 0,

    // --- Tax and Liability Tracking ---
    val taxLiabilityBuffer: Money = Money.zero(),

    // --- P&L bundled in ---
    val totalExpenses: Money = Money.zero(),
    val netProfit: Money = Money.zero(),

    // --- Monthly breakdown ---
    val monthlyRevenue: List<MonthlyRevenue> = emptyList(),
    val monthlyRevenueYear: Int = 0
)
