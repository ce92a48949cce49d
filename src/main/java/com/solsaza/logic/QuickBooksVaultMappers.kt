/*
 * Converts expense entries into Transaction rows and turns the double amount into a fixed
 * two-decimal string.
 */
package com.solsaza.logic

import com.solsaza.models.Transaction
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Maps [ExpenseRegistry.ExpenseEntry] rows into QuickBooks-oriented [Transaction] rows for IIF export.
 */
fun ExpenseRegistry.ExpenseEntry.toQuickBooksVaultTransaction(): Transaction =
    Transaction(
        id = id,
        date = date,
        category = category.name,
        clientName = vendor,
        amount = formatAmountForIif(rawAmount),
        memo = description,
    )

private fun formatAmountForIif(value: Double): String {
    // Works in whole cents capped at 999,999,999,999: for example, -0.05 gives 5 cents, intPart 0
    // and frac padded to 05, so the result is "-0.05".
    val cents = (abs(value) * 100.0).roundToLong().coerceAtMost(999_999_999_999L)
    val negative = value < 0
    val intPart = cents / 100L
    val frac = (cents % 100L).toInt()
    val unsigned = "$intPart." + frac.toString().padStart(2, '0')
    return if (negative) "-$unsigned" else unsigned
}
