package com.solsaza.logic.export

import com.solsaza.core.UserTier
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.financial.FinancialDocumentNumbers

/** Central delivery rules for quotes/invoices/receipts. */
object QuoteDeliveryPolicy {

    /**
     * A hosted link is used when hosted email links are enabled and PDF is not forced;
     * otherwise the document is sent as a PDF attachment.
     */
    fun resolveAttachmentMode(
        forcePdfForEmail: Boolean,
        hostedEmailLinksEnabled: Boolean,
        @Suppress("UNUSED_PARAMETER") userTier: UserTier,
        @Suppress("UNUSED_PARAMETER") basicOnlyBuild: Boolean
    ): QuoteAttachmentMode = if (forcePdfForEmail || !hostedEmailLinksEnabled) {
        // Forcing PDF wins even when hosted links are enabled. The tier and build flag do not
        // change the result.
        QuoteAttachmentMode.PDF_FILE
    } else {
        QuoteAttachmentMode.HOSTED_LINK
    }

    /**
     * Invoice and receipt subjects use the display number, while quote subjects use the raw
     * quoteId.
     */
    fun defaultEmailSubject(kind: CustomerEmailKind, quote: Quote): String = when (kind) {
        CustomerEmailKind.INVOICE ->
            "Invoice ${FinancialDocumentNumbers.displayNumber(quote, kind)}"
        CustomerEmailKind.RECEIPT ->
            "Receipt ${FinancialDocumentNumbers.displayNumber(quote, kind)}"
        CustomerEmailKind.QUOTE ->
            "Quote ${quote.quoteId}"
    }

    /**
     * Every kind uses quoteId verbatim here, so this can differ from the Quote overload.
     */
    fun defaultEmailSubject(kind: CustomerEmailKind, quoteId: String): String = when (kind) {
        CustomerEmailKind.INVOICE -> "Invoice $quoteId"
        CustomerEmailKind.RECEIPT -> "Receipt $quoteId"
        CustomerEmailKind.QUOTE -> "Quote $quoteId"
    }
}
