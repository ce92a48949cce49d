/*
 * Combines two engines into one digest snapshot: FinancialReceivablesEngine supplies the active
 * rows for the total and the open count, while OverdueAccountsEngine supplies the overdue count
 * and oldest age for todayKey.
 */
package com.solsaza.logic.ar

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.FinancialReceivablesEngine
import com.solsaza.logic.model.Money

/** Client-state AR snapshot for the digest. */
object ArDigestEngine {

    fun buildSnapshot(
        clients: Iterable<BusinessClient>,
        todayKey: String,
    ): ArDigestSnapshot {
        val receivables = FinancialReceivablesEngine.listActiveReceivableRows(clients)
        val total = receivables.fold(Money.zero()) { acc, row -> acc.plus(row.quote.outstandingReceivable) }
        // An unparseable todayKey gives no overdue rows, so overdueCount and oldestOverdueDays are
        // 0 while the total and open count still reflect every active receivable.
        val overdue = OverdueAccountsEngine.listOverdueRows(clients, todayKey)
        return ArDigestSnapshot(
            totalOutstanding = total,
            overdueCount = overdue.size,
            openCount = receivables.size,
            oldestOverdueDays = overdue.maxOfOrNull { it.daysOutstanding } ?: 0,
        )
    }
}
