/*
 * Builds the plain-text booking confirmation from a quote and an appointment, filling in the
 * client salutation, appointment title, grand total and quote address.
 */
package com.solsaza.logic.communication

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.emailSalutationRecipient
import com.solsaza.logic.calendar.IndAppointment

object MessageTemplate {
    fun formatBookingConfirmation(
        quote: Quote,
        appointment: IndAppointment,
    ): String {
        val client = quote.emailSalutationRecipient()
        // The first $ is literal and prints before the total; the address is inserted after
        // trimIndent, so its lines never affect the indent trimming.
        return """
            Hi $client, your booking with SolsaZa is confirmed!
            
            Event: ${appointment.title}
            Total: $${quote.grandTotal}
            Location: @@ADDRESS@@
            
            Looking forward to working with you!
        """.trimIndent().replace("@@ADDRESS@@", quote.address)
    }
}
