/*
 * Builds two CSV reports as strings from quotes. One is a tax-year report with per-quote tax
 * subtotals and a federal set-aside figure. The other is a lifecycle export with flags and
 * timestamps. Both reports use a header followed by rows joined with "\n". Text fields have commas
 * stripped or turned into semicolons so columns stay aligned. Money goes out through formatNumber
 * as fixed two-decimal strings. Quote status comes from QuoteStatusRegistry in both reports.
 */
package com.solsaza.logic.export

import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.preTaxSubtotal
import com.solsaza.logic.model.Money
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object CsvExportEngine {

    /**
     * With no quotes, or none matching, the result is the header alone. Rows carry no trailing
     * newline.
     */
    fun generateTaxYearCsv(year: Int, quotes: List<Quote>): String {
        val header = "Date,QuoteID,Client,Address,Phone,Email,TaxableSubtotal,NonTaxableSubtotal,SalesTaxRate,SalesTaxCollected,GrandTotal,FedSetAside\n"
        val rows = quotes.filter { quote ->
            try {
                // A zero timestamp falls back to matching the year prefix of the date string.
                val isYear = if (quote.dateTimestamp == 0L) {
                    quote.date.startsWith(year.toString())
                } else {
                    // The year is taken in the device's current time zone, so a quote near a year
                    // boundary can land in different years on different devices.
                    val localDate = Instant.fromEpochMilliseconds(quote.dateTimestamp).toLocalDateTime(TimeZone.currentSystemDefault())
                    localDate.year == year
                }
                // Any exception while testing a quote drops that quote from the report silently.
                isYear && countsTowardTaxYearGross(quote)
            } catch (e: Exception) { false }
        }.joinToString("\n") { quote ->
                var net = quote.grandTotal - quote.amountRefunded
                // Net is clamped at zero. For example, a grandTotal of 100.00 with 120.00 refunded
                // exports 0.00.
                if (net.cents < 0L) net = Money.zero()
                // The set-aside is computed on net after refunds, and net also fills the
                // GrandTotal column.
                val fedSetAside = net * quote.config.federalSaveRate
                val safeName = quote.clientName.replace(",", "")
                // Commas in the address become semicolons, while the name, phone and email simply
                // lose their commas.
                val safeAddress = quote.address.replace(",", ";")
                val safePhone = quote.clientPhone.replace(",", "")
                val safeEmail = quote.clientEmail.replace(",", "")
                // Items are split by isTaxable and summed with preTaxSubtotal under the quote's
                // own config.
                val taxableSub = quote.items.filter { it.isTaxable }.fold(Money.zero()) { acc, it -> acc + it.preTaxSubtotal(quote.config) }
                val nonTaxableSub = quote.items.filter { !it.isTaxable }.fold(Money.zero()) { acc, it -> acc + it.preTaxSubtotal(quote.config) }
                
                "${quote.date},${quote.quoteId},$safeName,$safeAddress,$safePhone,$safeEmail,${formatNumber(taxableSub.amountAsDouble)},${formatNumber(nonTaxableSub.amountAsDouble)},${formatNumber(quote.config.salesTaxRate)},${formatNumber(quote.totalSalesTax.amountAsDouble)},${formatNumber(net.amountAsDouble)},${formatNumber(fedSetAside.amountAsDouble)}"
            }
        return header + rows
    }

    /** Excludes obvious non-income / dead-end quotes for simple tax-year CSV. */
    private fun countsTowardTaxYearGross(quote: Quote): Boolean {
        return when (QuoteStatusRegistry.getQuoteStatus(quote)) {
            // DRAFT, DECLINED and REFUNDED quotes are left out. Every other status counts toward
            // the year.
            QuoteStatus.DRAFT, QuoteStatus.DECLINED, QuoteStatus.REFUNDED -> false
            else -> true
        }
    }

    fun generateAccountantPackCsv(quotes: List<Quote>): String {
        val header = "QuoteID,InvoiceNumber,ReceiptNumber,Client,Date,GrandTotal,AmountReceived,AmountRefunded,Paid,Refunded,Approved,Declined,Archived,LifecycleStatus,LastSentAt,SentToCustomerAt,InvoiceSentAt,ReceiptSentAt,RefundedAt,ApprovedAt,PaymentTerms\n"
        val rows = quotes.joinToString("\n") { q ->
            val safeClient = q.clientName.replace(",", "")
            // LastSentAt uses lastSentAt, falls back to sentToCustomerAt, and is empty when both
            // are null.
            val lastTs = q.lastSentAt ?: q.sentToCustomerAt ?: ""
            val safeSent = lastTs.replace(",", "")
            // Unlike the tax-year report, this one includes every quote regardless of year or
            // status.
            val lifecycle = QuoteStatusRegistry.getQuoteStatus(q).name.replace(",", "")
            listOf(
                q.quoteId,
                q.effectiveInvoiceNumber.replace(",", ""),
                q.effectiveReceiptNumber.replace(",", ""),
                safeClient,
                q.date.replace(",", ""),
                formatNumber(q.grandTotal.amountAsDouble),
                formatNumber(q.amountReceived.amountAsDouble),
                formatNumber(q.amountRefunded.amountAsDouble),
                if (q.isPaid) "1" else "0",
                if (q.isRefunded) "1" else "0",
                if (q.isApproved) "1" else "0",
                if (q.isDeclined) "1" else "0",
                if (q.isArchived) "1" else "0",
                lifecycle,
                safeSent,
                (q.sentToCustomerAt ?: "").replace(",", ""),
                (q.invoiceSentAt ?: "").replace(",", ""),
                (q.receiptSentToCustomerAt ?: "").replace(",", ""),
                (q.refundedAt ?: "").replace(",", ""),
                (q.approvedAt ?: "").replace(",", ""),
                q.paymentTerms.replace(",", ";"),
            ).joinToString(",")
        }
        return header + rows
    }

    /**
     * Rounds to whole cents with kotlin.math.round, then rebuilds dollars and cents from the
     * absolute value with no thousands separator. For example, 1234.5 becomes "1234.50" and -3.07
     * becomes "-3.07", while -0.004 rounds to 0 cents and becomes "0.00" without a sign.
     */
    private fun formatNumber(value: Double): String {
        val cents = kotlin.math.round(value * 100).toLong()
        val isNegative = cents < 0
        val absCents = kotlin.math.abs(cents)
        val dollars = absCents / 100
        val centsPart = absCents % 100
        
        // Zero-pad the cents part to two digits
        val centsStr = if (centsPart < 10) "0$centsPart" else centsPart.toString()
        
        val formatted = "$dollars.$centsStr"
        return if (isNegative) "-$formatted" else formatted
    }
}
