/*
 * Renders a QuoteDocumentRenderRequest to a string by passing each of its fields unchanged to
 * HtmlQuoteInvoiceGenerator.generate.
 */
package com.solsaza.logic.export

/**
 * Single renderer entry for quote/invoice/receipt customer-facing payloads.
 */
object QuoteDocumentRenderer {
    /**
     * A field added to the request needs a matching argument here, or the generator never receives
     * it.
     */
    fun render(request: QuoteDocumentRenderRequest): String = HtmlQuoteInvoiceGenerator.generate(
        quote = request.quote,
        client = request.client,
        kind = request.kind,
        displayDateLabel = request.displayDateLabel,
        includeApprovalPackFooter = request.includeApprovalPackFooter,
        logoImageSrc = request.logoImageSrc,
        showLogoInDocument = request.showLogoInDocument,
        emitLogoAnchor = request.emitLogoAnchor,
    )
}
