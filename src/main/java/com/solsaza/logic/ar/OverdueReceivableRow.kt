package com.solsaza.logic.ar

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

/**
 * Row for the AR “Overdue” list.
 */
data class OverdueReceivableRow(
    val clientId: String,
    val client: BusinessClient,
    val quote: Quote,
    val daysOutstanding: Int,
    val outstandingAmount: Money
)
