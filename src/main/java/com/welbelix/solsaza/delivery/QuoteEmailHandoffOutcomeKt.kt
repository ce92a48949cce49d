@file:JvmName("QuoteEmailHandoffOutcomeKt")

package com.welbelix.solsaza.delivery

/**
 * Only a successful attached-PDF handoff may mark the quote as sent.
 */
fun QuoteEmailHandoffOutcome.shouldMarkSent(): Boolean =
    this == QuoteEmailHandoffOutcome.PdfAttached

/** True for any path where the mail UI opened. */
fun QuoteEmailHandoffOutcome.openedEmailUi(): Boolean =
    this == QuoteEmailHandoffOutcome.PdfAttached || this == QuoteEmailHandoffOutcome.MailtoOnly
