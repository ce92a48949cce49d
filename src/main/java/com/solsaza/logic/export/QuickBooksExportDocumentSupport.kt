/*
 * Builds the document numbers, dates, customer names and memos used to export a quote as
 * QuickBooks IIF entries. Payment and refund rows come from the QuoteFinancialBridge ledgers with
 * zero or negative amounts dropped. Each row's memo reuses the quote's client name, and each row's
 * number reuses documentNumber with a -P or -R suffix.
 */
package com.solsaza.logic.export

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.financial.LedgerPaymentRecord
import com.solsaza.logic.financial.PaymentLedgerPresentation
import com.solsaza.logic.financial.QuoteFinancialBridge

/**
 * QuickBooks IIF document identity.
 *
 * Once the invoice has been sent, the effective invoice number is used as the document number;
 * otherwise the trimmed quote id is used.
 */
object QuickBooksExportDocumentSupport {

    /**
     * Before invoiceSentAt is set, the trimmed quote id is used; after that,
     * effectiveInvoiceNumber is used, so the derived payment and refund numbers also change once
     * the invoice is sent.
     */
    fun documentNumber(quote: Quote): String {
        return if (!quote.invoiceSentAt.isNullOrBlank()) {
            quote.effectiveInvoiceNumber
        } else {
            quote.quoteId.trim()
        }
    }

    fun invoiceDateIso(quote: Quote): String {
        // Takes the first non-blank date among invoice sent, approved, last sent and quote date,
        // trimmed; if all are blank, the trimmed quote.date is returned and may be empty.
        val raw = listOfNotNull(
            quote.invoiceSentAt,
            quote.approvedAt,
            quote.lastSentAt,
            quote.date
        ).firstOrNull { it.isNotBlank() }?.trim() ?: quote.date.trim()
        return raw
    }

    fun customerNameForExport(quote: Quote): String {
        val base = quote.clientName.ifBlank { quote.quoteId }
        // The key falls back from qbCustomerKey to registryClientId to quoteId, so client "Ana"
        // with only registry id "R7" gives "Ana [#R7]".
        val stableKey = quote.qbCustomerKey.ifBlank {
            quote.registryClientId.ifBlank { quote.quoteId }
        }
        return "$base [#$stableKey]"
    }

    fun paymentLedgerRows(quote: Quote): List<LedgerPaymentRecord> =
        QuoteFinancialBridge.paymentLedgerForDisplay(quote).filter { it.amount.cents > 0 }

    fun paymentMemo(quote: Quote, row: LedgerPaymentRecord): String {
        val method = PaymentLedgerPresentation.paymentMethodDocumentLabel(row.method)
        val methodPart = if (method.isNotEmpty()) " via $method" else ""
        val refPart = row.transactionRef?.trim()?.takeIf { it.isNotEmpty() }?.let { " ref $it" }.orEmpty()
        return "${quote.clientName.ifBlank { quote.quoteId }} payment$methodPart$refPart"
            .trim()
    }

    fun paymentDocumentNumber(quote: Quote, row: LedgerPaymentRecord, index: Int): String {
        val base = documentNumber(quote)
        // Takes the text after the last '-' (the whole id if it has none), capped at 12
        // characters; a blank result falls back to the index, so id "pay-abc" on quote "Q1" gives
        // "Q1-Pabc".
        val suffix = row.id.substringAfterLast('-').take(12).ifBlank { index.toString() }
        return "$base-P$suffix"
    }

    fun refundLedgerRows(quote: Quote): List<LedgerPaymentRecord> =
        QuoteFinancialBridge.refundLedgerForDisplay(quote).filter { it.amount.cents > 0 }

    fun refundMemo(quote: Quote, row: LedgerPaymentRecord): String {
        val method = PaymentLedgerPresentation.paymentMethodDocumentLabel(row.method)
        val methodPart = if (method.isNotEmpty()) " via $method" else ""
        val refPart = row.transactionRef?.trim()?.takeIf { it.isNotEmpty() }?.let { " ref $it" }.orEmpty()
        return "${quote.clientName.ifBlank { quote.quoteId }} refund$methodPart$refPart"
            .trim()
    }

    fun refundDocumentNumber(quote: Quote, row: LedgerPaymentRecord, index: Int): String {
        val base = documentNumber(quote)
        val suffix = row.id.substringAfterLast('-').take(12).ifBlank { index.toString() }
        return "$base-R$suffix"
    }
}
