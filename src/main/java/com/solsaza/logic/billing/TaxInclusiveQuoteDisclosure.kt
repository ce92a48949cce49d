package com.solsaza.logic.billing

/**
 * Client-facing copy: prices and totals are tax-inclusive; sales tax is the tax portion.
 */
object TaxInclusiveQuoteDisclosure {
    /** Plain-text footnote. */
    const val FOOTNOTE_PLAIN =
        "Tax-inclusive pricing: Unit prices and line totals for taxable items include applicable sales tax. " +
            "The sales tax amount is the tax component included in the prices above."

    /** Compact UI hint. */
    const val FOOTNOTE_UI_COMPACT =
        "Tax-inclusive: taxable line totals include tax; the sales tax line is the estimated tax portion of those amounts."
}
