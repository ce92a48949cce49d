/*
 * Bundles a quote's line items, discount type, payment terms, down-payment percentage and tax and
 * logo settings in one immutable value.
 */
package com.solsaza.ui.quote

import com.solsaza.logic.billing.DiscountType
import com.solsaza.logic.billing.LineItem

data class QuoteEditableCore(
    val items: List<LineItem>,
    val discountType: DiscountType,
    val paymentTerms: String,
    val downPaymentPercentage: Double,
    val pricesIncludeSalesTax: Boolean,
    val showLogoOverride: Boolean?,
)
