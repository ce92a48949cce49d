/*
 * Builds export filenames for quote documents by turning a document number into a name that keeps
 * only letters, digits, dot, underscore and hyphen, prefixed with a label for the kind. The Quote
 * overloads first get the number from FinancialDocumentNumbers.displayNumber, and the html/pdf
 * variants only add an extension.
 */
package com.solsaza.logic.export

import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.financial.FinancialDocumentNumbers

/**
 * Stable filename base for quote manual exports, e.g. `Invoice-260512-1`.
 */
object QuoteExportNames {
    fun safeBaseName(kind: CustomerEmailKind, documentNumber: String): String {
        // Each run of other characters becomes one underscore, then underscores at either end are
        // stripped, e.g. " INV 26/05 " becomes "_INV_26_05_" and then "INV_26_05".
        val sanitized =
            documentNumber
                .replace(Regex("[^a-zA-Z0-9._-]+"), "_")
                .trim('_')
        // A number that is empty or made only of other characters falls back to "document", so the
        // result is never just "Invoice-".
        val body = sanitized.ifBlank { "document" }
        val prefix =
            when (kind) {
                CustomerEmailKind.INVOICE -> "Invoice"
                CustomerEmailKind.RECEIPT -> "Receipt"
                CustomerEmailKind.QUOTE -> "Quote"
            }
        return "$prefix-$body"
    }

    fun safeBaseName(kind: CustomerEmailKind, quote: Quote): String =
        safeBaseName(kind, FinancialDocumentNumbers.displayNumber(quote, kind))

    fun htmlFileName(kind: CustomerEmailKind, documentNumber: String): String =
        "${safeBaseName(kind, documentNumber)}.html"

    fun pdfFileName(kind: CustomerEmailKind, documentNumber: String): String =
        "${safeBaseName(kind, documentNumber)}.pdf"

    fun htmlFileName(kind: CustomerEmailKind, quote: Quote): String = "${safeBaseName(kind, quote)}.html"

    fun pdfFileName(kind: CustomerEmailKind, quote: Quote): String = "${safeBaseName(kind, quote)}.pdf"
}
