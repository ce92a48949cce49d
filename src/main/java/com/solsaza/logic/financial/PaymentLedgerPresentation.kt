/*
 * Turns a quote's payment ledger into printable detail lines, one per row that
 * QuoteFinancialBridge returns for display. The caller supplies the money and date formatters, so
 * formatting choices stay outside this object. Each row becomes a "Payment:" label with its amount
 * and date, plus an optional method phrase and an optional reference.
 */
package com.solsaza.logic.financial

import com.solsaza.logic.billing.InvoiceDocDetailLine
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

/**
 * Maps payment methods and ledger rows to labels and detail lines for printed documents.
 */
object PaymentLedgerPresentation {

    /**
     * NONE maps to an empty label, which detailLineForRow reads as a signal to leave out the "via"
     * phrase.
     */
    fun paymentMethodDocumentLabel(method: PaymentMethod): String = when (method) {
        PaymentMethod.CASH -> "Cash"
        PaymentMethod.CREDIT_CARD -> "Credit card"
        PaymentMethod.BANK_TRANSFER -> "Bank transfer"
        PaymentMethod.NONE -> ""
    }

    fun detailLinesForDocument(
        quote: Quote,
        formatMoney: (Money) -> String,
        formatStoredIsoDate: (String) -> String
    ): List<com.solsaza.logic.billing.InvoiceDocDetailLine> {
        val rows = QuoteFinancialBridge.paymentLedgerForDisplay(quote)
        if (rows.isEmpty()) return emptyList()
        return rows.map { r -> detailLineForRow(r, formatMoney, formatStoredIsoDate) }
    }

    fun detailLineForRow(
        row: LedgerPaymentRecord,
        formatMoney: (Money) -> String,
        formatStoredIsoDate: (String) -> String
    ): InvoiceDocDetailLine {
        val when_ = formatStoredIsoDate(row.recordedAtIso.trim())
        val method = paymentMethodDocumentLabel(row.method)
        val methodPhrase = if (method.isEmpty()) "" else " via $method"
        // A null or blank reference adds nothing; for example, " A7 " becomes " (ref A7)".
        val tx = row.transactionRef?.trim()?.takeIf { it.isNotEmpty() }?.let { " (ref $it)" }.orEmpty()
        return InvoiceDocDetailLine(
            "Payment:",
            "${formatMoney(row.amount)} on $when_$methodPhrase$tx"
        )
    }
}
