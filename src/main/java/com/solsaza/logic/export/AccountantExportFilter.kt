/*
 * Decides whether a quote or an expense entry falls inside an optional inclusive date range by
 * comparing `yyyy-MM-dd` strings. Both matchers accept everything when the range is null or
 * all-time. They ignore any bound that is shorter than 10 characters after trimming. Quote dates
 * come from quoteDateIso.
 */
package com.solsaza.logic.export

import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.billing.Quote
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/** Filtres de période pour l’export comptable — factures clients et dépenses. */
internal object AccountantExportFilter {

    fun quoteMatches(quote: Quote, range: AccountantExportDateRange?): Boolean {
        if (range == null || range.isAllTime) return true
        val d = quoteDateIso(quote)
        range.fromInclusive?.let { f ->
            if (f.trim().length >= 10) {
                val fk = f.trim().take(10)
                // Plain string comparison works because `yyyy-MM-dd` sorts like the date itself:
                // "2024-03-05" < "2024-03-10".
                if (d < fk) return false
            }
        }
        range.toInclusive?.let { t ->
            if (t.trim().length >= 10) {
                val tk = t.trim().take(10)
                if (d > tk) return false
            }
        }
        return true
    }

    fun expenseMatches(entry: ExpenseRegistry.ExpenseEntry, range: AccountantExportDateRange?): Boolean {
        if (range == null || range.isAllTime) return true
        val d = entry.date.trim().take(10)
        // An expense whose date has fewer than 10 characters is kept rather than filtered out.
        if (d.length < 10) return true
        range.fromInclusive?.let { f ->
            if (f.trim().length >= 10) {
                if (d < f.trim().take(10)) return false
            }
        }
        range.toInclusive?.let { t ->
            if (t.trim().length >= 10) {
                if (d > t.trim().take(10)) return false
            }
        }
        return true
    }

    /** Préfère [Quote.date] si ISO, sinon dérive de [Quote.dateTimestamp]. */
    private fun quoteDateIso(q: Quote): String {
        val raw = q.date.trim()
        if (raw.length >= 10 && raw[4] == '-' && raw[7] == '-') {
            return raw.take(10)
        }
        if (q.dateTimestamp > 0L) {
            // The day is taken in the device's system time zone, so the same timestamp can yield
            // different dates on different devices.
            val ldt = Instant.fromEpochMilliseconds(q.dateTimestamp).toLocalDateTime(TimeZone.currentSystemDefault())
            val mo = ldt.month.ordinal + 1
            return "${ldt.year}-${mo.toString().padStart(2, '0')}-${ldt.day.toString().padStart(2, '0')}"
        }
        // A blank date becomes "1970-01-01", which fails any lower bound.
        return raw.take(10).ifBlank { "1970-01-01" }
    }
}
