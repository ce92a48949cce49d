package com.solsaza.logic.ar

import com.solsaza.logic.model.Money

/** AR totals for the digest. */
data class ArDigestSnapshot(
    val totalOutstanding: Money,
    val overdueCount: Int,
    val openCount: Int,
    val oldestOverdueDays: Int,
)
