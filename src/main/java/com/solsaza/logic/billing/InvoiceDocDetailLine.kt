package com.solsaza.logic.billing

/** One "label value" line of an invoice's payment details, e.g. "Paid:" / "$120.00 on May 3". */
data class InvoiceDocDetailLine(
    val label: String,
    val value: String,
)
