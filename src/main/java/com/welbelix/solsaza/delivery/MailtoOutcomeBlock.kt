/*
 * Opens the quote email through the mailto fallback with an empty body, forwarding recipient,
 * subject, chooser title and kind, and returns that launcher's outcome.
 */
package com.welbelix.solsaza.delivery

import android.app.Activity

import com.welbelix.solsaza.launchQuoteMailtoFallback
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.export.QuoteEmailHandoffOutcome

suspend fun mailtoOutcomeBlock(
    activity: Activity,
    recipientEmail: String,
    subject: String,
    chooserTitle: String,
    kind: CustomerEmailKind,
): QuoteEmailHandoffOutcome =
    launchQuoteMailtoFallback(activity, recipientEmail, subject, "", chooserTitle, kind)
