package com.solsaza.logic.billing

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.model.Money

/** Pre-tax subtotal for totals when displaying gross-inclusive line unit prices ([TaxConfiguration.pricesIncludeSalesTax]). */
fun LineItem.preTaxSubtotal(config: TaxConfiguration): Money {
    val gross = subtotal
    if (!config.pricesIncludeSalesTax) return gross
    if (!isTaxable) return gross
    val r = config.salesTaxRate
    // Zero or negative rates return the gross, so the divisor 1 + r is always above 1.
    if (r <= 0.0) return gross
    // This backs tax out of the gross: 110.00 at a rate of 0.10 gives 100.00.
    return gross.div(1.0 + r)
}

/** Recipient name for “Hi …” greetings; prefers snapshot contact, then live [liveClient], then legal client name. */
fun Quote.emailSalutationRecipient(liveClient: BusinessClient? = null): String {
    val fromSnapshot = clientContactName.trim()
    if (fromSnapshot.isNotBlank()) return fromSnapshot
    liveClient?.name?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
    // When every name is blank, the greeting falls back to the word "there".
    return clientName.trim().ifBlank { "there" }
}

/**
 * Copies the client's profile fields onto this [Quote], leaving line items and totals unchanged.
 */
fun Quote.withClientProfileSnapshot(client: BusinessClient): Quote =
    copy(
        clientName = client.name.take(70),
        clientContactName = client.contact,
        address = client.address.take(500),
        clientEmail = client.email.trim().take(120),
    )

/**
 * Payment terms are trimmed before the 120-character cap, so the surrounding whitespace does not
 * count toward the limit.
 */
fun Quote.normalized(): Quote = copy(
    items = items.map { it.normalized() },
    paymentTerms = paymentTerms.trim().take(120)
)
