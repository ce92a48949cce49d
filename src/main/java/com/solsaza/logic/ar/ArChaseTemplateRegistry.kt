/*
 * Builds the SMS text, email subject and email body used to chase an unpaid quote or invoice,
 * filling in the client name, quote ID, the business phone from the shared profile and an amount
 * string that arrives already formatted. formatOutstandingForTemplate can produce that amount
 * string, and buildTemplates returns all three texts together in ChaseTemplates.
 */
package com.solsaza.logic.ar

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

/** Builds follow-up copy for AR chase. */
object ArChaseTemplateRegistry {

    fun buildTemplates(
        quote: Quote,
        client: BusinessClient,
        outstandingFormatted: String,
    ): ChaseTemplates {
        val quoteId = quote.quoteId.trim()
        // The greeting name falls back from the client record to the name stored on the quote,
        // then to "there", so two blank names give "Hi there,".
        val clientName = client.name.trim().ifEmpty { quote.clientName.trim().ifEmpty { "there" } }
        // The call-back number is the business's own; a blank formatted phone makes the SMS end
        // "or call me." instead of showing an empty number.
        val phone = PhoneNumberFormat.formatNanp(ProfileManager.profile.phone).trim().ifEmpty { "me" }
        // Any non-null invoiceSentAt switches the wording to "invoice", even if the value is
        // blank.
        val invoiceLabel = if (quote.invoiceSentAt != null) "invoice" else "quote"
        val smsBody =
            "Hi $clientName, following up on $invoiceLabel $quoteId for $outstandingFormatted. " +
                "Reply when you can, or call $phone."
        val emailSubject = "Payment reminder: $quoteId ($outstandingFormatted due)"
        val emailBody =
            buildString {
                append("Hi ").append(clientName).append(",\n\n")
                append("This is a friendly reminder that ")
                append(outstandingFormatted)
                append(" is outstanding on ")
                append(invoiceLabel).append(" ").append(quoteId).append(".\n\n")
                append("Please reply to confirm timing or let me know if you have questions.\n\n")
                append("Thank you.")
            }
        return ChaseTemplates(smsBody = smsBody, emailSubject = emailSubject, emailBody = emailBody)
    }

    /**
     * A blank result from formatForInput still renders as "$0.00" rather than a bare "$".
     */
    fun formatOutstandingForTemplate(amount: Money): String = "$" + Money.formatForInput(amount).ifEmpty { "0.00" }

    data class ChaseTemplates(
        val smsBody: String,
        val emailSubject: String,
        val emailBody: String,
    )
}
