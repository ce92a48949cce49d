/*
 * Builds plain-text SMS bodies for quotes, invoices and receipts. Each public entry point passes
 * its kind to smartBillingSmsBody, which picks the amount to show. smartQuoteTemplateInput then
 * merges the client snapshot and the business profile into a SmartQuoteDeliveryTemplateInput,
 * which is handed to the plain-text body builder.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.financial.FinancialDocumentNumbers
import com.solsaza.logic.model.Money

private fun smartQuoteTemplateInput(
    quote: Quote,
    client: BusinessClient,
    kind: CustomerEmailKind,
    totalFormatted: String,
): SmartQuoteDeliveryTemplateInput {
    // All later fields are read from q, the quote with the client snapshot applied, not from the
    // quote that was passed in.
    val q = quote.withClientProfileSnapshot(client)
    val p = ProfileManager.profile
    // Uses the business name only when it is enabled and filled in, then falls back to the owner
    // name, then to a fixed label, so this value is never blank.
    val business =
        when {
            p.showBusinessNameOnDocuments && p.businessName.isNotBlank() -> p.businessName
            p.ownerName.isNotBlank() -> p.ownerName
            else -> "N78-Ops"
        }
    val jobName = q.clientName.ifBlank { q.quoteId }
    val dateStr =
        when (kind) {
            // Receipts use the receipt date when receiptDateIso returns one; otherwise, and for
            // every other kind, a blank quote date shows as a dash.
            CustomerEmailKind.RECEIPT -> FinancialDocumentNumbers.receiptDateIso(q) ?: q.date.ifBlank { "—" }
            else -> q.date.ifBlank { "—" }
        }
    val docNo = FinancialDocumentNumbers.displayNumber(q, kind)
    return SmartQuoteDeliveryTemplateInput(
        businessName = business,
        jobName = jobName,
        date = dateStr,
        totalFormatted = totalFormatted,
        quoteId = docNo,
        serviceLocation = q.address,
        phoneFormatted =
            com.solsaza.logic.PhoneNumberFormat.formatNanp(q.clientPhone).trim(),
        email = q.clientEmail.trim(),
        items =
            q.items.map { li ->
                SmartQuoteLineItem(
                    description = li.description,
                    quantity = li.quantity,
                    unitPriceFormatted = MoneyFormat.formatUsd(li.unitPrice),
                    subtotalFormatted = MoneyFormat.formatUsd(li.subtotal),
                )
            },
    )
}

private fun Money.fmtUsd(): String = MoneyFormat.formatUsd(this)

fun smartBillingSmsBody(quote: Quote, client: BusinessClient, kind: CustomerEmailKind): String {
    // Receipts show the amount received instead of the grand total; quotes and invoices show the
    // grand total.
    val display =
        when (kind) {
            CustomerEmailKind.RECEIPT -> quote.amountReceived
            else -> quote.grandTotal
        }
    val input = smartQuoteTemplateInput(quote, client, kind, display.fmtUsd())
    return buildPlainTextBillingEmailBackupBody(kind, input)
}

fun smartQuoteSmsBody(quote: Quote, client: BusinessClient): String =
    smartBillingSmsBody(quote, client, CustomerEmailKind.QUOTE)

fun smartInvoiceSmsBody(quote: Quote, client: BusinessClient): String =
    smartBillingSmsBody(quote, client, CustomerEmailKind.INVOICE)

fun smartReceiptSmsBody(quote: Quote, client: BusinessClient): String =
    smartBillingSmsBody(quote, client, CustomerEmailKind.RECEIPT)
