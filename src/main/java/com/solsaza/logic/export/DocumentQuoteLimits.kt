package com.solsaza.logic.export

/** Shared limits for hosted quote documents. */
object DocumentQuoteLimits {
    /** Max characters of hosted quote HTML. */
    const val HOSTED_HTML_MAX_CHARS = 2_097_152

    /** Max bytes of a hosted logo. */
    const val HOSTED_LOGO_MAX_BYTES = 524_288
}
