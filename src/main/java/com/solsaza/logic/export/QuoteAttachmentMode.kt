package com.solsaza.logic.export

/** How a quote or invoice package reaches the customer. */
enum class QuoteAttachmentMode {
    /**
     * Used only when hosted links are on and PDF is not forced.
     */
    HOSTED_LINK,
    PDF_FILE
}
