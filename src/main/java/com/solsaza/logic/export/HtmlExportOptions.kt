package com.solsaza.logic.export

/**
 * Profile-derived settings for one HTML document.
 */
data class HtmlExportOptions(
    val cashRoundToNearestNickel: Boolean,
    val documentFinePrint: String,
    val documentShowSalesTaxLine: Boolean,
    val documentShowQuoteValidity: Boolean,
    val paymentSummaryLines: List<String>,
    /** Optional footnote; left null when built from a [BusinessProfile]. */
    val pricesIncludeSalesTaxFootnote: String?,
    val quoteValidityDays: Int
)
