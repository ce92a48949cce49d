/*
 * Turns a quote email draft into the upload record for the network layer. The kind becomes a
 * lowercase label, the number comes from the same displayNumber call that the export filenames
 * use, and absent logo data is passed on as nulls.
 */
package com.solsaza.logic.export

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.financial.FinancialDocumentNumbers
import com.solsaza.network.QuotingDocumentUpload

/** Maps in-app quote/billing email drafts to [QuotingDocumentUpload] metadata. */
object QuotingDocumentUploadMapper {
    /**
     * Every upload built here gets this expiry, since fromQuoteHtml has no parameter to change it.
     */
    private const val DEFAULT_EXPIRES_DAYS = 90

    fun fromQuoteHtml(
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        recipientEmail: String,
        html: String,
        logo: HostedLogoUpload? = null,
    ): QuotingDocumentUpload {
        // The client's trimmed name is used when it is non-blank, otherwise the quote's own
        // trimmed name; if both are blank, the upload later falls back to "Client".
        val clientName = client?.name?.trim().orEmpty().ifBlank { quote.clientName.trim() }
        return QuotingDocumentUpload(
            documentKind = when (kind) {
                CustomerEmailKind.INVOICE -> "invoice"
                CustomerEmailKind.RECEIPT -> "receipt"
                CustomerEmailKind.QUOTE -> "quote"
            },
            quoteId = quote.quoteId,
            documentNumber = FinancialDocumentNumbers.displayNumber(quote, kind),
            clientName = clientName.ifBlank { "Client" },
            recipientEmail = recipientEmail.trim(),
            html = html,
            expiresInDays = DEFAULT_EXPIRES_DAYS,
            logoImageBase64 = logo?.base64,
            logoMimeType = logo?.mimeType,
        )
    }
}
