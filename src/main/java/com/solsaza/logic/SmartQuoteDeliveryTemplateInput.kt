/*
 * Carries preformatted strings for a billing message; every field except businessName, jobName,
 * date and totalFormatted defaults to empty.
 */
package com.solsaza.logic

data class SmartQuoteDeliveryTemplateInput(
    val businessName: String,
    val documentFinePrint: String = "",
    val jobName: String,
    val date: String,
    val totalFormatted: String,
    val quoteId: String = "",
    val serviceLocation: String = "",
    val phoneFormatted: String = "",
    val email: String = "",
    val items: List<SmartQuoteLineItem> = emptyList(),
)
