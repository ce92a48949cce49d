/*
 * Renders a quote into the HTML used for PDF delivery. It is a direct pass-through to
 * QuoteDocumentAssets.renderHtmlForPdfDelivery with the same arguments, and it adds no error
 * handling of its own.
 */
package com.welbelix.solsaza.delivery

import android.content.Context
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote

private fun renderDeliveryHtml(
    deliveryContext: Context,
    quote: Quote,
    client: BusinessClient,
    kind: CustomerEmailKind,
    displayDateLabel: String,
    includeApprovalPackFooter: Boolean
): String = QuoteDocumentAssets.renderHtmlForPdfDelivery(
    context = deliveryContext,
    quote = quote,
    client = client,
    kind = kind,
    displayDateLabel = displayDateLabel,
    includeApprovalPackFooter = includeApprovalPackFooter
)
