/*
 * Sends an outstanding-balance reminder for one quote to its client by SMS or email. Both use the
 * same ArChaseTemplateRegistry templates, filled with the formatted outstanding receivable. Each
 * method returns false when the client has no usable contact.
 */
package com.welbelix.solsaza.ar

import android.content.Context
import com.welbelix.solsaza.CommHubService
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ar.ArChaseTemplateRegistry
import com.solsaza.logic.billing.Quote

object ArChaseHandoff {

    fun sendSms(context: Context, quote: Quote, client: BusinessClient): Boolean {
        val digits = PhoneNumberFormat.digitsOnly(client.contact)
        // The digits are only used to reject a contact that has none. The raw contact string is
        // what gets passed to the service.
        if (digits.isEmpty()) return false
        val total = ArChaseTemplateRegistry.formatOutstandingForTemplate(quote.outstandingReceivable)
        val templates = ArChaseTemplateRegistry.buildTemplates(quote, client, total)
        CommHubService(context).sendSms(
            phoneNumber = client.contact,
            body = templates.smsBody,
        )
        // True means the message was handed to the service, not that it was delivered. Unlike
        // sendEmail, the service result is not checked.
        return true
    }

    fun sendEmail(context: Context, quote: Quote, client: BusinessClient): Boolean {
        val total = ArChaseTemplateRegistry.formatOutstandingForTemplate(quote.outstandingReceivable)
        val templates = ArChaseTemplateRegistry.buildTemplates(quote, client, total)
        // The client's email is used first. The quote's email is the fallback when the client's
        // email is blank after trimming.
        val address = client.email.trim().ifBlank { quote.clientEmail.trim() }
        if (address.isEmpty()) return false
        return CommHubService(context).emailClient(
            emailAddress = address,
            subject = templates.emailSubject,
            body = templates.emailBody,
        )
    }
}
