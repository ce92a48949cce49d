/*
 * Bundles the inputs for rendering one customer-facing quote, invoice or receipt document, with
 * all logo options off by default.
 */
package com.solsaza.logic.export

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote

data class QuoteDocumentRenderRequest(
    val quote: Quote,
    val client: BusinessClient?,
    val kind: CustomerEmailKind,
    val displayDateLabel: String,
    val includeApprovalPackFooter: Boolean,
    val logoImageSrc: String? = null,
    val showLogoInDocument: Boolean = false,
    val emitLogoAnchor: Boolean = false
)
