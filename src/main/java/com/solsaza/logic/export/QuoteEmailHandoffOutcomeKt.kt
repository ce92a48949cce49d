@file:JvmName("QuoteEmailHandoffOutcomeKt")

package com.solsaza.logic.export

/** Always false: no handoff outcome marks the quote as sent. */
fun QuoteEmailHandoffOutcome.shouldMarkSent(): Boolean = false

/** True for every outcome except [QuoteEmailHandoffOutcome.Failed]. */
fun QuoteEmailHandoffOutcome.openedEmailUi(): Boolean =
    this == QuoteEmailHandoffOutcome.LinkDelivered ||
        this == QuoteEmailHandoffOutcome.PdfAttached ||
        this == QuoteEmailHandoffOutcome.MailtoOnly
