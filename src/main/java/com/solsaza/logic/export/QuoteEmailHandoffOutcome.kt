package com.solsaza.logic.export

/** Outcome of handing a quote email off to the composer. */
enum class QuoteEmailHandoffOutcome {
    LinkDelivered,
    PdfAttached,
    MailtoOnly,
    /**
     * The only outcome where openedEmailUi() is false.
     */
    Failed
}
