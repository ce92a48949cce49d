/*
 * Opens an email composer carrying a hosted view link. If that gives no usable result, it tries a
 * plain mailto compose instead. LinkDelivered and MailtoOnly are returned directly, while Failed
 * and PdfAttached start the fallback. The function returns null and sets the hint to
 * compose_failed when no activity is found or the fallback opens no email UI.
 */
package com.welbelix.solsaza.delivery

import android.content.Context
import com.welbelix.solsaza.launchQuoteMailtoFallback
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import com.solsaza.logic.export.openedEmailUi
import com.solsaza.network.Nivo78DocHostRuntime
import kotlinx.coroutines.yield

internal suspend fun composeHostedLinkEmail(
    composeContext: Context,
    recipientEmail: String,
    subject: String,
    bodyText: String,
    chooserTitle: String,
    customerViewUrl: String,
    context: Context,
    kind: CustomerEmailKind
): QuoteEmailHandoffOutcome? {
    // Suspends once so that a pending cancellation throws here, before any external app is
    // launched.
    yield()
    val outcome = QuoteEmailHandoff.launchHostedLinkEmail(
        context = composeContext,
        recipientEmail = recipientEmail,
        subject = subject,
        bodyText = bodyText,
        chooserTitle = chooserTitle,
        viewUrl = customerViewUrl
    )
    return when (outcome) {
        QuoteEmailHandoffOutcome.LinkDelivered, QuoteEmailHandoffOutcome.MailtoOnly -> outcome

        QuoteEmailHandoffOutcome.Failed, QuoteEmailHandoffOutcome.PdfAttached -> {
            // The fallback activity comes from context, not composeContext. With no activity, the
            // code goes straight to the compose_failed hint.
            val mailtoActivity = QuoteDeliveryActivityHost.composeActivity(context)
            if (mailtoActivity != null) {
                val mailtoOutcome = launchQuoteMailtoFallback(
                    mailtoActivity,
                    recipientEmail = recipientEmail,
                    subject = subject,
                    bodyText = bodyText,
                    chooserTitle = chooserTitle,
                    kind = kind
                )
                // A mailto result that opened no email UI counts as failure and falls through to
                // the hint.
                if (mailtoOutcome.openedEmailUi()) {
                    return mailtoOutcome
                }
            }
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "compose_failed"
            null
        }
    }
}
