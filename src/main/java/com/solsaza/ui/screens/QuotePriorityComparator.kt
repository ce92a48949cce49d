/*
 * Sorts quotes by OverviewHubEngine.quotePriorityScore for one fixed day key, and the swapped
 * arguments to compareValues put the highest score first.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.billing.Quote

private class QuotePriorityComparator(
    private val todayKey: String
) : Comparator<Quote> {
    override fun compare(a: Quote, b: Quote): Int {
        val scoreA = OverviewHubEngine.quotePriorityScore(a, todayKey)
        val scoreB = OverviewHubEngine.quotePriorityScore(b, todayKey)
        return compareValues(scoreB, scoreA)
    }
}
