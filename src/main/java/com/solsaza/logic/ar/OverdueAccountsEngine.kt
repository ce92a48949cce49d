/*
 * Decides which active receivable quotes are due for a chase and lists them. isOverdueForChase
 * applies the per-quote rules, listOverdueRows walks non-archived clients and quotes to build
 * sorted rows with days outstanding, and sumOverdueOutstanding totals those rows. The wait period
 * comes from the shared profile's followUpDays. Blank or unparseable date strings count as absent.
 */
package com.solsaza.logic.ar

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.FinancialReceivablesEngine
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

/** Automated AR chase candidates. */
object OverdueAccountsEngine {

    /**
     * The floor of 1 keeps a zero or negative setting from making a quote chaseable on the same
     * day it was sent.
     */
    fun followUpThresholdDays(): Int = ProfileManager.profile.followUpDays.coerceAtLeast(1)

    fun isOverdueForChase(quote: Quote, today: LocalDate): Boolean {
        if (!FinancialReceivablesEngine.isQuoteCountingTowardActiveReceivables(quote)) return false
        val owed = quote.outstandingReceivable
        if (owed.isZero()) return false
        val status = QuoteStatusRegistry.getQuoteStatus(quote)
        if (status == QuoteStatus.PARTIAL_PAID) {
            // Partly paid quotes ignore the follow-up threshold; they become overdue only from the
            // day after balanceDueBy, and never if that date is missing or unparseable.
            val dueBy = parseIsoDateOrNull(quote.balanceDueBy) ?: return false
            return today > dueBy
        }
        if (status != QuoteStatus.SENT && status != QuoteStatus.INVOICE_SENT) return false
        val anchor = chaseAnchorDate(quote, status) ?: return false
        // A future anchor clamps to 0 days. With a threshold of 7, an anchor 7 days back qualifies
        // and one 6 days back does not.
        return anchor.daysUntil(today).coerceAtLeast(0) >= followUpThresholdDays()
    }

    fun listOverdueRows(
        clients: Iterable<BusinessClient>,
        todayKey: String,
    ): List<OverdueReceivableRow> {
        // An unparseable todayKey yields an empty list, so the sum below is zero.
        val today = parseIsoDateOrNull(todayKey) ?: return emptyList()
        // Rows end up ordered by most days outstanding first, with ties broken by the larger
        // amount in cents.
        return clients
            .filter { !it.isArchived }
            .flatMap { client ->
                client.quotes
                    .asSequence()
                    .filter { !it.isArchived && isOverdueForChase(it, today) }
                    .map { quote ->
                        val status = QuoteStatusRegistry.getQuoteStatus(quote)
                        // Overdue quotes always have an anchor date.
                        val anchor = chaseAnchorDate(quote, status)!!
                        // For partly paid quotes the anchor is balanceDueBy, so daysOutstanding
                        // counts from the due date, not from when the quote was sent.
                        OverdueReceivableRow(
                            clientId = client.id,
                            client = client,
                            quote = quote,
                            daysOutstanding = anchor.daysUntil(today).coerceAtLeast(0),
                            outstandingAmount = quote.outstandingReceivable,
                        )
                    }
                    .asIterable()
            }
            .sortedWith(
                compareByDescending<OverdueReceivableRow> { it.daysOutstanding }
                    .thenByDescending { it.outstandingAmount.cents },
            )
    }

    fun sumOverdueOutstanding(
        clients: Iterable<BusinessClient>,
        todayKey: String,
    ): Money =
        listOverdueRows(clients, todayKey).fold(Money.zero()) { acc, row -> acc.plus(row.outstandingAmount) }

    private fun chaseAnchorDate(
        quote: Quote,
        status: QuoteStatus,
    ): LocalDate? =
        when (status) {
            // Invoices age from invoiceSentAt, falling back to lastSentAt.
            QuoteStatus.INVOICE_SENT -> parseIsoDateOrNull(quote.invoiceSentAt)
                ?: parseIsoDateOrNull(quote.lastSentAt)
            // The invoiceSentAt fallback is not used for listed rows, because isOverdueForChase
            // already rejects partly paid quotes without a parseable balanceDueBy.
            QuoteStatus.PARTIAL_PAID -> parseIsoDateOrNull(quote.balanceDueBy)
                ?: parseIsoDateOrNull(quote.invoiceSentAt)
            QuoteStatus.SENT -> parseIsoDateOrNull(quote.sentToCustomerAt)
                ?: parseIsoDateOrNull(quote.lastSentAt)
            else -> null
        }

    private fun parseIsoDateOrNull(raw: String?): LocalDate? {
        val trimmed = raw?.trim() ?: return null
        if (trimmed.isEmpty()) return null
        // runCatching turns a parse failure into null; LocalDate.parse accepts only ISO calendar
        // dates such as yyyy-MM-dd.
        return runCatching { LocalDate.parse(trimmed) }.getOrNull()
    }
}
