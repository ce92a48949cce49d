/*
 * Builds the upload package for a hosted quote document from HTML that has already been rendered.
 * When the build yields null and no reason has been recorded yet, it stores a likely cause in the
 * shared failure hint.
 */
package com.welbelix.solsaza.delivery

import android.content.Context
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.network.Nivo78DocHostRuntime

internal fun buildHostedPackageFromHtml(
    context: Context,
    quote: Quote,
    client: BusinessClient?,
    kind: CustomerEmailKind,
    displayDateLabel: String,
    includeApprovalPackFooter: Boolean,
    html: String
): QuoteDocumentAssets.HostedUploadPackage? {
    val hup = QuoteDocumentAssets.buildHostedUploadPackage(
        context = context,
        quote = quote,
        client = client,
        kind = kind,
        displayDateLabel = displayDateLabel,
        includeApprovalPackFooter = includeApprovalPackFooter,
        initialHtml = html
    )
    if (hup == null) {
        // The logo is blamed only when the quote shows a logo and a logo file actually resolves.
        // Otherwise the hint stays blank.
        if (
            Nivo78DocHostRuntime.lastHostedUploadFailureHint.isBlank() &&
            QuoteDocumentAssets.shouldShowLogoOnDocument(quote) &&
            QuoteDocumentAssets.resolveBusinessLogoFileForDocuments(context) != null
        ) {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "logo_embed_failed"
        }
    }
    // Returned as is, null included, so callers read the hint to learn why.
    return hup
}
