package com.solsaza.logic

import com.solsaza.logic.billing.Quote

/**
 * Single line on **A/R by client**: the client id and its open receivable quote.
 */
internal data class ActiveReceivableRow(
    val clientId: String,
    val quote: Quote,
)
