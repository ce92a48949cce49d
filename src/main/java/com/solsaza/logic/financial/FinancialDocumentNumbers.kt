/*
 * Maps each CustomerEmailKind to the number, title, labels and wording shown on customer pages and
 * emails, using one when per kind with no default branch. The receipt date falls back from the
 * receipt issue time to the paid time and then to the last payment time, skipping missing or blank
 * values, and is null when all three are absent.
 */
package com.solsaza.logic.financial

import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote

/**
 * Lifecycle-aware document numbers used on customer-facing pages and emails.
 * Does not affect [FinancialEngine] ledger state.
 */
object FinancialDocumentNumbers {
    /** Quote: [Quote.quoteId] · Invoice: [Quote.effectiveInvoiceNumber] · Receipt: [Quote.effectiveReceiptNumber]. */
    fun displayNumber(quote: Quote, kind: CustomerEmailKind): String =
        when (kind) {
            // Only the quote ID is trimmed here; invoice and receipt numbers are used exactly as
            // the Quote properties return them.
            CustomerEmailKind.QUOTE -> quote.quoteId.trim()
            CustomerEmailKind.INVOICE -> quote.effectiveInvoiceNumber
            CustomerEmailKind.RECEIPT -> quote.effectiveReceiptNumber
        }

    /**
     * Upper-case heading text, separate from the lower-case word that deliveryDocWord returns for
     * use inside sentences.
     */
    fun documentTitle(kind: CustomerEmailKind): String =
        when (kind) {
            CustomerEmailKind.QUOTE -> "QUOTE"
            CustomerEmailKind.INVOICE -> "INVOICE"
            CustomerEmailKind.RECEIPT -> "RECEIPT"
        }

    fun numberLabel(kind: CustomerEmailKind): String =
        when (kind) {
            CustomerEmailKind.QUOTE -> "Quote Number:"
            CustomerEmailKind.INVOICE -> "Invoice Number:"
            CustomerEmailKind.RECEIPT -> "Receipt Number:"
        }

    fun dateLabel(kind: CustomerEmailKind): String =
        when (kind) {
            CustomerEmailKind.QUOTE -> "Quote Date:"
            CustomerEmailKind.INVOICE -> "Invoice Date:"
            CustomerEmailKind.RECEIPT -> "Receipt Date:"
        }

    /** Receipt issue date shown on receipt pages — never the invoice billing date. */
    fun receiptDateIso(quote: Quote): String? =
        quote.receiptIssuedAt?.trim()?.takeIf { it.isNotEmpty() }
            ?: quote.paidAt?.trim()?.takeIf { it.isNotEmpty() }
            ?: quote.lastPaymentReceivedAt?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Lower-case form for running text, such as a sentence naming the attached document.
     */
    fun deliveryDocWord(kind: CustomerEmailKind): String =
        when (kind) {
            CustomerEmailKind.QUOTE -> "quote"
            CustomerEmailKind.INVOICE -> "invoice"
            CustomerEmailKind.RECEIPT -> "receipt"
        }

    /**
     * Quotes are excluded, so only invoices and receipts count as billing documents.
     */
    fun isBillingDocument(kind: CustomerEmailKind): Boolean =
        kind == CustomerEmailKind.INVOICE || kind == CustomerEmailKind.RECEIPT
}
