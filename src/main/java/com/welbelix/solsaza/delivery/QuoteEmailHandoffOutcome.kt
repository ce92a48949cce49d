package com.welbelix.solsaza.delivery

/**
 * Outcome of handing a quote off to an email app.
 */
enum class QuoteEmailHandoffOutcome {
    /** Mail app received a PDF attachment. */
    PdfAttached,

    /** Only a mailto draft was opened, without the PDF. */
    MailtoOnly,

    /** Could not prepare any email handoff. */
    Failed,
}
