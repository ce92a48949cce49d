package com.welbelix.solsaza.delivery

/** Surfaces delivery failures to the user. */
fun interface QuoteDeliveryErrorSink {
    /**
     * Implementations may discard the message, as QuoteDeliveryUi.silent does.
     */
    fun showError(title: String, message: String)
}
