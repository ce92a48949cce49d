/*
 * Builds the outgoing text for a client's quote: an SMS body that embeds the quote's grand total,
 * and an email subject naming the client.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote

class CommHubLogic {
    
    // Logic to prepare a personalized message
    fun prepareSmsMessage(client: BusinessClient, quote: Quote): String {
        val roundedTotal = quote.grandTotal.amountAsDouble
        // The first dollar sign is literal; the second starts interpolation.
        return "Hi ${client.name}, here is the quote for your request. Total: $${roundedTotal}. Sent via N78-Ops."
    }

    fun prepareEmailSubject(client: BusinessClient): String {
        return "Quote from Harbor Lane Services for ${client.name}"
    }
}
