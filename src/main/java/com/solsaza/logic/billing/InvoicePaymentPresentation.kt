package com.solsaza.logic.billing

import com.solsaza.logic.model.Money

/**
 * Invoice payment presentation: amount due now, due date display, detail lines and summary lines.
 */
data class InvoicePaymentPresentation(
    val amountDueNow: Money,
    val amountDueHeaderLabel: String,
    val paymentDueDisplay: String,
    val docDetailLines: List<InvoiceDocDetailLine>,
    val headerSummaryLines: List<String>,
    val totalsSummaryLines: List<String>,
    val statusBanner: String?,
)
