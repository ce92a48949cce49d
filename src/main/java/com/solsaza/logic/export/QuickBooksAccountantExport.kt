/*
 * Builds the QuickBooks handoff files from quotes and expenses: a readme, a tab-delimited Desktop
 * IIF file and a comma-separated journal for QuickBooks Online. Both generators make the same four
 * passes in the same order: invoices, then payments and refunds from each quote's ledger rows,
 * then expenses. They share the private filters, so both files cover the same records. Account
 * names come from the settings and are escaped for each format. Money is rounded to cents and
 * always written with two decimals; the only state is local to each call.
 */
package com.solsaza.logic.export

import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.FinancialReceivablesEngine
import com.solsaza.logic.billing.Quote
import com.solsaza.registry.InternalSettings

object QuickBooksAccountantExport {

    /**
     * @param exportPeriodDescription Human-readable scope of the export.
     */
    fun readmeText(exportPeriodDescription: String): String =
        """
        N78-Ops — QuickBooks handoff

        **Included period:** $exportPeriodDescription
        (Quotes are matched by quote date; expenses by expense date. Adjust in **Data & files** before saving.)

        • quickbooks_desktop.iif — QuickBooks Desktop: File → Utilities → Import → IIF Files.
          Includes INVOICE rows for approved, locked, unpaid quotes that count toward on-device A/R
          (excludes drafts and declined/cancelled; Accounts Receivable + income + sales tax),
          PAYMENT rows from the on-device payment ledger (partial and final payments; credits A/R),
          CHECK rows for customer refunds (bank out, A/R restored),
          and CHECK rows for expenses
          (bank + category account from your QB_CATEGORY_ACCOUNT_MAP registry mapping).

        • quickbooks_online_journal.csv — QuickBooks Online does not read IIF. Use this as a
          balanced debit/credit journal worksheet or with your accountant’s import workflow.

        • quotes_accountant.csv — Quote status and totals from N78-Ops.

        • quotes/*.html — Standalone HTML copies of each quote in this export.

        Invoice-phase rows use the assigned invoice number when present; job quote id is kept as reference in memos.
        Job profitability (owner set-aside, line costs, etc.) in the quote editor is planning only and is **not** included in these QuickBooks files.
        """.trimIndent()

    /** QuickBooks Desktop IIF (tab-delimited). */
    fun generateDesktopIif(
        quotes: List<Quote>,
        expenses: List<ExpenseRegistry.ExpenseEntry>,
        settings: InternalSettings
    ): String {
        // These header rows set the column order for every TRNS and SPL row below. Each
        // transaction is one TRNS row, its SPL split rows and a closing ENDTRNS row.
        val b = StringBuilder()
        b.appendLine("!TRNS\tTRNSID\tTRNSTYPE\tDATE\tACCNT\tNAME\tAMOUNT\tDOCNUM\tCLEAR")
        b.appendLine("!SPL\tSPLID\tTRNSTYPE\tDATE\tACCNT\tNAME\tAMOUNT\tDOCNUM\tCLEAR")
        b.appendLine("!ENDTRNS")

        // Account names are escaped once and reused for every transaction, so a tab or line break
        // in a setting cannot shift columns.
        val bank = iifEscape(settings.bankAccountNameForIif)
        val income = iifEscape(settings.incomeAccountForIif)
        val ar = iifEscape(settings.accountsReceivableAccountForIif)
        val taxPayable = iifEscape(settings.salesTaxPayableAccountForIif)

        // The TRNS row debits A/R with the grand total, and the SPL rows credit income with the
        // net and tax payable with the tax. Example: total 110 with tax 10 gives 110, -100 and
        // -10, which sum to zero.
        quotes.filter { isQuickBooksInvoiceExportRow(it) }.forEach { q ->
            val dateQ = toQuickBooksDate(QuickBooksExportDocumentSupport.invoiceDateIso(q))
            val docnum = iifEscape(QuickBooksExportDocumentSupport.documentNumber(q))
            val customer = iifEscape(QuickBooksExportDocumentSupport.customerNameForExport(q))
            val total = formatIifAmount(q.grandTotal.amountAsDouble)
            b.appendLine("TRNS\t\tINVOICE\t$dateQ\t$ar\t$customer\t$total\t$docnum\tN")
            val net = q.grandTotal.minus(q.totalSalesTax)
            b.appendLine("SPL\t\tINVOICE\t$dateQ\t$income\t$customer\t${formatIifAmount(-net.amountAsDouble)}\t$docnum\tN")
            // With zero tax the net equals the total, so one split still balances and no empty tax
            // row is written.
            if (!q.totalSalesTax.isZero()) {
                b.appendLine(
                    "SPL\t\tINVOICE\t$dateQ\t$taxPayable\t$customer\t${formatIifAmount(-q.totalSalesTax.amountAsDouble)}\t$docnum\tN"
                )
            }
            b.appendLine("ENDTRNS")
        }

        // Each payment ledger row becomes its own transaction. Its index is passed on to build the
        // document number.
        quotes.filter { isQuickBooksPaymentExportRow(it) }.forEach { q ->
            val customer = iifEscape(QuickBooksExportDocumentSupport.customerNameForExport(q))
            val paymentRows = QuickBooksExportDocumentSupport.paymentLedgerRows(q)
            paymentRows.forEachIndexed { idx, row ->
                val recordedAt = row.recordedAtIso.ifBlank { q.paidAt ?: q.date }
                val dateQ = toQuickBooksDate(recordedAt)
                val docnum = iifEscape(QuickBooksExportDocumentSupport.paymentDocumentNumber(q, row, idx))
                val amt = formatIifAmount(row.amount.amountAsDouble)
                val memo = iifEscape(QuickBooksExportDocumentSupport.paymentMemo(q, row))
                // The bank line is positive and A/R is negative, which reduces the customer's
                // balance. The NAME column of the TRNS row carries the payment memo rather than
                // the customer.
                b.appendLine("TRNS\t\tPAYMENT\t$dateQ\t$bank\t$memo\t$amt\t$docnum\tN")
                b.appendLine("SPL\t\tPAYMENT\t$dateQ\t$ar\t$customer\t-$amt\t$docnum\tN")
                b.appendLine("ENDTRNS")
            }
        }

        // Refunds mirror payments with the signs reversed: money leaves the bank and A/R goes back
        // up. The fallback date is refundedAt instead of paidAt.
        quotes.filter { isQuickBooksRefundExportRow(it) }.forEach { q ->
            val customer = iifEscape(QuickBooksExportDocumentSupport.customerNameForExport(q))
            val refundEntries = QuickBooksExportDocumentSupport.refundLedgerRows(q)
            refundEntries.forEachIndexed { idx, row ->
                val recordedAt = row.recordedAtIso.ifBlank { q.refundedAt ?: q.date }
                val dateQ = toQuickBooksDate(recordedAt)
                val docnum = iifEscape(QuickBooksExportDocumentSupport.refundDocumentNumber(q, row, idx))
                val amt = formatIifAmount(row.amount.amountAsDouble)
                val memo = iifEscape(QuickBooksExportDocumentSupport.refundMemo(q, row))
                b.appendLine("TRNS\t\tCHECK\t$dateQ\t$bank\t$memo\t-$amt\t$docnum\tN")
                b.appendLine("SPL\t\tCHECK\t$dateQ\t$ar\t$customer\t$amt\t$docnum\tN")
                b.appendLine("ENDTRNS")
            }
        }

        // Each expense is a CHECK: the bank is credited with the negated raw amount and the mapped
        // category account is debited. The expense id serves as the document number.
        expenses.forEach { e ->
            val dateQ = toQuickBooksDate(e.date)
            val docnum = iifEscape(e.id)
            val vendor = iifEscape(e.vendor)
            val neg = formatIifAmount(-e.rawAmount)
            val amt = formatIifAmount(e.rawAmount)
            val expAcc = iifEscape(settings.getMappedAccount(e.category.name))
            b.appendLine("TRNS\t\tCHECK\t$dateQ\t$bank\t$vendor\t$neg\t$docnum\tN")
            b.appendLine("SPL\t\tCHECK\t$dateQ\t$expAcc\t$vendor\t$amt\t$docnum\tN")
            b.appendLine("ENDTRNS")
        }
        return b.toString()
    }

    /**
     * Balanced debit/credit lines for QuickBooks Online.
     */
    fun generateOnlineJournalCsv(
        quotes: List<Quote>,
        expenses: List<ExpenseRegistry.ExpenseEntry>,
        settings: InternalSettings
    ): String {
        // Unlike the IIF, amounts here sit in separate Debit and Credit columns and stay positive.
        // Every line of one entry shares a journal number.
        val b = StringBuilder()
        b.appendLine("Journal Number,Journal Date,Account,Debit,Credit,Name,Memo")
        // The counter is shared by all four passes, so journal numbers run on without gaps from
        // invoices through expenses.
        var journalNo = 1
        val bank = csvEscape(settings.bankAccountNameForIif)
        val income = csvEscape(settings.incomeAccountForIif)
        val ar = csvEscape(settings.accountsReceivableAccountForIif)
        val taxPayable = csvEscape(settings.salesTaxPayableAccountForIif)

        quotes.filter { isQuickBooksInvoiceExportRow(it) }.forEach { q ->
            val jd = csvEscape(journalDateIso(QuickBooksExportDocumentSupport.invoiceDateIso(q), q.date))
            val customer = csvEscape(QuickBooksExportDocumentSupport.customerNameForExport(q))
            val docnum = QuickBooksExportDocumentSupport.documentNumber(q)
            val memo = csvEscape("N78-Ops open invoice $docnum (job ${q.quoteId})")
            val total = formatCsvMoney(q.grandTotal.amountAsDouble)
            val net = q.grandTotal.minus(q.totalSalesTax)
            val netS = formatCsvMoney(net.amountAsDouble)
            // Debit A/R with the total and credit income with the net, plus tax when nonzero, so
            // debits equal credits within each journal.
            b.appendLine("$journalNo,$jd,$ar,$total,,$customer,$memo")
            b.appendLine("$journalNo,$jd,$income,,$netS,$customer,$memo")
            if (!q.totalSalesTax.isZero()) {
                val taxS = formatCsvMoney(q.totalSalesTax.amountAsDouble)
                b.appendLine("$journalNo,$jd,$taxPayable,,$taxS,$customer,$memo")
            }
            journalNo++
        }

        quotes.filter { isQuickBooksPaymentExportRow(it) }.forEach { q ->
            val customer = csvEscape(QuickBooksExportDocumentSupport.customerNameForExport(q))
            QuickBooksExportDocumentSupport.paymentLedgerRows(q).forEachIndexed { idx, row ->
                val jd = csvEscape(journalDateIso(row.recordedAtIso.ifBlank { q.paidAt ?: q.date }, q.date))
                val amt = formatCsvMoney(row.amount.amountAsDouble)
                val docnum = QuickBooksExportDocumentSupport.paymentDocumentNumber(q, row, idx)
                val memo = csvEscape(
                    "N78-Ops payment $docnum (job ${q.quoteId}) — ${QuickBooksExportDocumentSupport.paymentMemo(q, row)}"
                )
                // A payment debits the bank and credits A/R.
                b.appendLine("$journalNo,$jd,$bank,$amt,,$customer,$memo")
                b.appendLine("$journalNo,$jd,$ar,,$amt,$customer,$memo")
                journalNo++
            }
        }

        quotes.filter { isQuickBooksRefundExportRow(it) }.forEach { q ->
            val customer = csvEscape(QuickBooksExportDocumentSupport.customerNameForExport(q))
            QuickBooksExportDocumentSupport.refundLedgerRows(q).forEachIndexed { idx, row ->
                val amt = formatCsvMoney(row.amount.amountAsDouble)
                val jd = csvEscape(journalDateIso(row.recordedAtIso.ifBlank { q.refundedAt ?: q.date }, q.date))
                val docnum = QuickBooksExportDocumentSupport.refundDocumentNumber(q, row, idx)
                val memo = csvEscape(
                    "N78-Ops refund $docnum (job ${q.quoteId}) — ${QuickBooksExportDocumentSupport.refundMemo(q, row)}"
                )
                // A refund credits the bank and debits A/R, the reverse of a payment.
                b.appendLine("$journalNo,$jd,$bank,,$amt,$customer,$memo")
                b.appendLine("$journalNo,$jd,$ar,$amt,,$customer,$memo")
                journalNo++
            }
        }

        expenses.forEach { e ->
            val jd = csvEscape(journalDateIso(null, e.date))
            val amt = formatCsvMoney(e.rawAmount)
            val vendor = csvEscape(e.vendor)
            // A blank description falls back to the category name, so the memo is never left empty
            // by a blank description.
            val memo = csvEscape(e.description.ifBlank { e.category.name })
            val acc = csvEscape(settings.getMappedAccount(e.category.name))
            // Debit the mapped expense account and credit the bank.
            b.appendLine("$journalNo,$jd,$acc,$amt,,$vendor,$memo")
            b.appendLine("$journalNo,$jd,$bank,,$amt,$vendor,$memo")
            journalNo++
        }
        return b.toString()
    }

    /**
     * Quotes that are unapproved, declined, archived or refunded, or have a zero total, are
     * rejected first. Quotes the receivables engine counts as open are then accepted. Any other
     * quote needs a sent invoice and either a paid flag or payment rows. So a paid, sent invoice
     * still gets its A/R debit next to the payment rows that credit A/R.
     */
    private fun isQuickBooksInvoiceExportRow(q: Quote): Boolean {
        if (!q.isApproved || q.isDeclined || q.isArchived || q.isRefunded || q.grandTotal.isZero()) return false
        if (FinancialReceivablesEngine.isQuoteCountingTowardActiveReceivables(q)) return true
        val invoiceSentAt = q.invoiceSentAt
        if (invoiceSentAt.isNullOrBlank()) return false
        return q.isPaid || QuickBooksExportDocumentSupport.paymentLedgerRows(q).isNotEmpty()
    }

    /**
     * Payments and refunds do not check approval: any quote that is not declined or archived and
     * has ledger rows qualifies.
     */
    private fun isQuickBooksPaymentExportRow(q: Quote): Boolean =
        !q.isDeclined && !q.isArchived && QuickBooksExportDocumentSupport.paymentLedgerRows(q).isNotEmpty()

    private fun isQuickBooksRefundExportRow(q: Quote): Boolean =
        !q.isDeclined && !q.isArchived && QuickBooksExportDocumentSupport.refundLedgerRows(q).isNotEmpty()

    /**
     * When the text starts with a dash-separated yyyy-MM-dd, only those ten characters are kept,
     * which drops any time part. Otherwise commas are stripped and the rest is kept.
     */
    private fun journalDateIso(paidAt: String?, quoteDate: String): String {
        val raw = (paidAt ?: quoteDate).trim()
        if (raw.length >= 10 && raw[4] == '-' && raw[7] == '-') {
            return raw.take(10)
        }
        return raw.replace(",", "")
    }

    /**
     * The text must split on '-' into exactly three parts. The day keeps only its leading digits,
     * so a trailing time is dropped. Converting to Int removes zero padding, so month "07" prints
     * as 7. A timestamp with a negative offset splits into more parts and falls through to the
     * escaped raw text.
     */
    private fun toQuickBooksDate(isoOrRaw: String): String {
        val t = isoOrRaw.trim()
        val parts = t.split('-')
        if (parts.size == 3) {
            val y = parts[0].toIntOrNull()
            val m = parts[1].toIntOrNull()
            val d = parts[2].takeWhile { ch -> ch.isDigit() }.toIntOrNull()
            if (y != null && m != null && d != null) {
                return "$m/$d/$y"
            }
        }
        return iifEscape(t)
    }

    /**
     * Tabs separate IIF fields and line breaks end records, so all three become spaces.
     */
    private fun iifEscape(field: String): String =
        field.replace("\t", " ").replace("\r", " ").replace("\n", " ")

    /**
     * The value is rounded to cents and printed with Double.toString. A one-digit fraction is
     * padded, so 12.5 becomes "12.50" and 12.0 becomes "12.00".
     */
    private fun formatIifAmount(value: Double): String {
        val r = kotlin.math.round(value * 100.0) / 100.0
        val s = r.toString()
        val parts = s.split(".")
        if (parts.size != 2 || parts[1].length != 1) return s
        return s + "0"
    }

    /**
     * The absolute value is turned into whole cents and the sign is added back afterward. Example:
     * -3.456 gives 346 cents, then "3.46", then "-3.46". This avoids the "-0.46" pitfall of
     * splitting a signed number.
     */
    private fun formatCsvMoney(value: Double): String {
        val cents = kotlin.math.round(kotlin.math.abs(value) * 100.0).toLong()
        val i = cents / 100
        val f = (cents % 100).toInt()
        val frac = if (f < 10) "0$f" else f.toString()
        val body = "$i.$frac"
        return if (value < 0.0) "-$body" else body
    }

    /**
     * Line breaks become spaces. A field with a comma or quote is wrapped in quotes with inner
     * quotes doubled, so a"b,c becomes "a""b,c".
     */
    private fun csvEscape(s: String): String {
        val t = s.replace("\r", " ").replace("\n", " ")
        if (t.contains(',') || t.contains('"')) {
            return "\"" + t.replace("\"", "\"\"") + "\""
        }
        return t
    }
}
