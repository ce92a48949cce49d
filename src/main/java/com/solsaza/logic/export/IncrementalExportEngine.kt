/*
 * Selects quotes and expenses with activity after an export cutoff and turns them into CSV text or
 * passes them to the desktop IIF generator. getUnexportedRecords compares the cutoff with
 * epoch-millisecond values taken from quote timestamps, payment and refund ledgers, expense dates
 * and expense ids. The resulting ExportData then goes to generateCsvQbo or generateIifQbd.
 * isoToEpochMillis turns unreadable timestamps into 0, so for a positive cutoff they never count
 * as new activity.
 */
package com.solsaza.logic.export

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ExpenseRegistry.ExpenseEntry
import com.solsaza.logic.billing.Quote
import com.solsaza.registry.InternalSettings
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toInstant

object IncrementalExportEngine {

    data class ExportData(
        val unexportedQuotes: List<Quote>,
        val unexportedExpenses: List<ExpenseEntry>
    )

    fun getUnexportedRecords(
        lastExportTimestamp: Long,
        clients: List<BusinessClient>,
        expenses: List<ExpenseEntry>
    ): ExportData {
        val allQuotes = clients.flatMap { it.quotes }
        /**
         * A quote is exported whole, with every item, as soon as any one of its timestamps passes
         * the cutoff.
         */
        val unexportedQuotes = allQuotes.filter { quoteHasActivityAfter(it, lastExportTimestamp) }
        /**
         * The test is strictly greater, so a record stamped exactly at the cutoff counts as
         * already exported.
         */
        val unexportedExpenses = expenses.filter { expenseActivityEpochMillis(it) > lastExportTimestamp }
        return ExportData(unexportedQuotes, unexportedExpenses)
    }

    fun generateCsvQbo(data: ExportData): String {
        val sb = StringBuilder()
        // The five header columns must stay in the same order as the fields that each appendLine
        // writes below.
        sb.appendLine("Date,Client,Item,Amount,Tax")

        data.unexportedQuotes.forEach { quote ->
            quote.items.forEach { item ->
                val date = quote.date.replace(",", "")
                val client = quote.clientName.replace(",", " ")
                val itemName = item.description.replace(",", " ")

                // Calculate unit price times quantity
                val amount = item.quantity * item.unitPrice.amountAsDouble
                val tax = if (item.isTaxable) "Taxable" else "Non-Taxable"

                sb.appendLine("$date,$client,$itemName,${formatNumber(amount)},$tax")
            }
        }

        data.unexportedExpenses.forEach { expense ->
            val date = expense.date.replace(",", "")
            val client = expense.vendor.replace(",", " ")
            val itemName = expense.description.replace(",", " ")

            // The sign is flipped so that expenses subtract in the same Amount column that quote
            // items add to.
            val amount = -expense.rawAmount // Expenses are represented as negative amounts

            val tax = "Non-Taxable" // Default tax for expenses

            sb.appendLine("$date,$client,$itemName,${formatNumber(amount)},$tax")
        }

        return sb.toString()
    }

    fun generateIifQbd(data: ExportData, settings: InternalSettings): String {
        return QuickBooksAccountantExport.generateDesktopIif(
            data.unexportedQuotes, data.unexportedExpenses, settings
        )
    }

    /**
     * True if the quote's date or any lifecycle or ledger timestamp lies after [lastExportTimestamp].
     */
    internal fun quoteHasActivityAfter(quote: Quote, lastExportTimestamp: Long): Boolean {
        // The quote's own date is checked first, so the lifecycle and ledger lists are built only
        // when that date is not newer.
        if (quote.dateTimestamp > lastExportTimestamp) return true
        val fromLifecycle = listOf(
            quote.invoiceSentAt,
            quote.paidAt,
            quote.refundedAt,
            quote.lastPaymentReceivedAt,
            quote.depositReceivedAt,
            quote.approvedAt,
            quote.sentToCustomerAt,
            quote.lastSentAt
        )
        val fromLedgers = quote.paymentLedger.map { it.recordedAtIso } + quote.refundLedger.map { it.recordedAtIso }
        return (fromLifecycle + fromLedgers).any { iso -> isoToEpochMillis(iso) > lastExportTimestamp }
    }

    private fun expenseActivityEpochMillis(expense: ExpenseEntry): Long {
        // The second dash-separated part of the id is read as a number, so "a-123-b" gives 123. An
        // id without a dash, or with a non-numeric second part, gives 0.
        val idMax = expense.id.split("-").let { parts ->
            if (parts.size >= 2) parts[1].toLongOrNull() ?: 0L else 0L
        }
        val dateMax = isoToEpochMillis(expense.date)
        // Taking the larger value makes the expense count as new when either its id number or its
        // date passes the cutoff.
        return maxOf(idMax, dateMax)
    }

    internal fun isoToEpochMillis(iso: String?): Long {
        val s = iso?.trim().orEmpty()
        // Null, blank, short or malformed input, or an impossible date such as month 13, yields 0,
        // which never passes a positive export cutoff. A full timestamp keeps its time part;
        // a plain date, or a time part that cannot be read, uses midnight in the system time zone.
        if (s.length < 10 || s[4] != '-' || s[7] != '-') return 0L
        // Each runCatching returns from the function as soon as its parse succeeds. An instant
        // with an offset is tried first, then a date-time without a zone. If both fail, only the
        // date prefix is used.
        if (s.length > 10) {
            runCatching { return Instant.parse(s).toEpochMilliseconds() }
            runCatching { return LocalDateTime.parse(s).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds() }
        }
        val y = s.substring(0, 4).toIntOrNull() ?: return 0L
        val m = s.substring(5, 7).toIntOrNull() ?: return 0L
        val d = s.substring(8, 10).toIntOrNull() ?: return 0L
        return runCatching {
            LocalDate(y, m, d).atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds()
        }.getOrElse { 0L }
    }

    private fun formatNumber(value: Double): String {
        // Rounds to cents, so 7.456 becomes 745.6, then 746, then 7.46. The padding below turns
        // "7.5" into "7.50" and "7.0" into "7.00".
        val rounded = kotlin.math.round(value * 100.0) / 100.0
        val str = rounded.toString()
        val parts = str.split(".")
        return if (parts.size == 2 && parts[1].length == 1) "${str}0" else str
    }
}
