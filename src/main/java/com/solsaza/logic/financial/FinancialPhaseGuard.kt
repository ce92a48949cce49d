/*
 * Classifies a quote's financial phase from its invoice and receipt timestamps and its paid and
 * refunded flags; blank timestamps count as absent, and the phases can overlap.
 */
package com.solsaza.logic.financial

import com.solsaza.logic.billing.Quote

object FinancialPhaseGuard {

    fun isInQuotePhase(quote: Quote): Boolean = quote.invoiceSentAt.isNullOrBlank()

    fun isInInvoicePhase(quote: Quote): Boolean {
        return !quote.invoiceSentAt.isNullOrBlank() && !quote.isPaid
    }

    fun isInReceiptPhase(quote: Quote): Boolean {
        return quote.isPaid || quote.isRefunded || !quote.receiptIssuedAt.isNullOrBlank()
    }

    fun isFinancialContentLocked(quote: Quote): Boolean {
        // Locks as soon as an invoice is sent or any receipt state begins, so only pure
        // quote-phase content stays editable.
        return !quote.invoiceSentAt.isNullOrBlank() || quote.isPaid || quote.isRefunded || !quote.receiptIssuedAt.isNullOrBlank()
    }

    fun canUnlockQuoteForEditing(quote: Quote): Boolean {
        return quote.invoiceSentAt.isNullOrBlank() && !quote.isPaid && !quote.isRefunded
    }

    fun hasInvoiceContentDrift(quote: Quote): Boolean = quote.isModifiedSinceInvoice
}
