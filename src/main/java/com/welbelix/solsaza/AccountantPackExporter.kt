/*
 * Both public writers run the same pipeline: filteredPack narrows quotes and expenses to the
 * optional date range, the CSV is built from the kept quotes, then the optional QuickBooks
 * entries, the CSV and one HTML file per quote are written in that order. writeZip uses
 * java.util.zip, while writePasswordProtectedZipForPc uses zip4j with per-entry AES parameters.
 * Each call keeps its own set of used entry names. Any exception becomes false, so false may
 * follow a partly written stream.
 */
package com.welbelix.solsaza

import android.content.Context
import com.welbelix.solsaza.delivery.QuoteDocumentAssets
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.AccountantExportDateRange
import com.solsaza.logic.export.AccountantExportFilter
import com.solsaza.logic.export.CsvExportEngine
import com.solsaza.logic.export.QuickBooksAccountantExport
import com.solsaza.registry.InternalSettings
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.model.enums.EncryptionMethod
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * ZIPs for accountant handoff: HTML quote documents + quotes_accountant.csv.
 * Optional encrypted ZIP (AES-256) for PC; optional QuickBooks Desktop (.IIF) and Online (journal CSV) blocks.
 */
object AccountantPackExporter {

    /**
     * Matches every character outside ASCII letters, digits, dot, underscore and hyphen; each one
     * becomes a single underscore.
     */
    private val zipPathSafe = Regex("[^a-zA-Z0-9._-]")

    /** The quote id with unsafe characters replaced; a numeric suffix keeps ids that then collide distinct. */
    private fun distinctQuoteEntryName(quoteId: String, usedNames: MutableSet<String>): String {
        val base = zipPathSafe.replace(quoteId, "_")
        var name = base
        var n = 2
        // add returns false for a taken name, so the suffix grows until one is free: ids "Q/1"
        // then "Q:1" both give base "Q_1"; the first keeps it, the second becomes "Q_1_2".
        while (!usedNames.add(name)) name = "${base}_${n++}"
        return name
    }

    /**
     * quotePairs keeps each quote's client for HTML rendering; quotes holds the same quotes in the
     * same order for the CSV and QuickBooks generators.
     */
    private data class FilteredPack(
        val quotePairs: List<Pair<BusinessClient, Quote>>,
        val expenses: List<ExpenseRegistry.ExpenseEntry>,
        val quotes: List<Quote>
    )

    private fun filteredPack(
        clients: List<BusinessClient>,
        expenses: List<ExpenseRegistry.ExpenseEntry>,
        dateRange: AccountantExportDateRange?
    ): FilteredPack {
        /**
         * Order is client order, then each client's quote order; a null range goes to
         * AccountantExportFilter unchanged, which decides what null matches.
         */
        val quotePairs = clients.flatMap { c -> c.quotes.map { c to it } }
            .filter { (_, q) -> AccountantExportFilter.quoteMatches(q, dateRange) }
        val expFiltered = expenses.filter { AccountantExportFilter.expenseMatches(it, dateRange) }
        return FilteredPack(
            quotePairs = quotePairs,
            expenses = expFiltered,
            quotes = quotePairs.map { it.second }
        )
    }

    /**
     * Uses the quote's own date as the shown label and leaves out the approval pack footer.
     */
    private fun encodedQuoteHtml(context: Context, client: BusinessClient, quote: Quote): ByteArray {
        val html = QuoteDocumentAssets.renderHtml(
            context,
            quote,
            client,
            CustomerEmailKind.QUOTE,
            displayDateLabel = quote.date,
            includeApprovalPackFooter = false
        )
        return html.toByteArray(Charsets.UTF_8)
    }

    private fun quickBooksZipEntries(
        quotes: List<Quote>,
        expenses: List<ExpenseRegistry.ExpenseEntry>,
        settings: InternalSettings,
        periodDescription: String
    ): List<Pair<String, ByteArray>> {
        // All three texts are built before any entry is written, and they land under a quickbooks/
        // folder.
        val iif = QuickBooksAccountantExport.generateDesktopIif(quotes, expenses, settings)
        val journal = QuickBooksAccountantExport.generateOnlineJournalCsv(quotes, expenses, settings)
        val readme = QuickBooksAccountantExport.readmeText(periodDescription)
        return listOf(
            "quickbooks/README.txt" to readme.toByteArray(Charsets.UTF_8),
            "quickbooks/quickbooks_desktop.iif" to iif.toByteArray(Charsets.UTF_8),
            "quickbooks/quickbooks_online_journal.csv" to journal.toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * An empty list means the writers' forEach adds nothing, leaving only the CSV and quote files.
     */
    private fun zipEntriesForPack(
        includeQuickBooks: Boolean,
        quotes: List<Quote>,
        expenses: List<ExpenseRegistry.ExpenseEntry>,
        settings: InternalSettings,
        periodDescription: String
    ): List<Pair<String, ByteArray>> =
        if (includeQuickBooks) quickBooksZipEntries(quotes, expenses, settings, periodDescription) else emptyList()

    /**
     * Returns true only if every entry was written and the archive closed without an exception.
     */
    fun writeZip(
        context: Context,
        clients: List<BusinessClient>,
        expenses: List<ExpenseRegistry.ExpenseEntry>,
        settings: InternalSettings,
        out: OutputStream,
        dateRange: AccountantExportDateRange?,
        exportPeriodDescription: String,
        includeQuickBooks: Boolean = true
    ): Boolean {
        return try {
            val pack = filteredPack(clients, expenses, dateRange)
            val csv = CsvExportEngine.generateAccountantPackCsv(pack.quotes)
            // use closes the ZipOutputStream, which writes the central directory and closes the
            // buffer and out with it.
            ZipOutputStream(out.buffered()).use { zos ->
                zipEntriesForPack(
                    includeQuickBooks = includeQuickBooks,
                    quotes = pack.quotes,
                    expenses = pack.expenses,
                    settings = settings,
                    periodDescription = exportPeriodDescription
                ).forEach { (path, bytes) ->
                    zos.putNextEntry(ZipEntry(path))
                    zos.write(bytes)
                    zos.closeEntry()
                }
                // The CSV entry is written even when no quote matched the range.
                zos.putNextEntry(ZipEntry("quotes_accountant.csv"))
                zos.write(csv.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
                val usedNames = HashSet<String>()
                for ((c, q) in pack.quotePairs) {
                    // IDs that differ only in replaced characters give the same entry name.
                    // java.util.zip rejects a duplicate name, so a numeric suffix keeps each one distinct.
                    val name = distinctQuoteEntryName(q.quoteId, usedNames)
                    zos.putNextEntry(ZipEntry("quotes/Quote_$name.html"))
                    zos.write(encodedQuoteHtml(context, c, q))
                    zos.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Same entry order and naming as writeZip, but every entry is encrypted with the given
     * password.
     */
    fun writePasswordProtectedZipForPc(
        context: Context,
        clients: List<BusinessClient>,
        expenses: List<ExpenseRegistry.ExpenseEntry>,
        settings: InternalSettings,
        out: OutputStream,
        password: CharArray,
        dateRange: AccountantExportDateRange?,
        exportPeriodDescription: String,
        includeQuickBooks: Boolean = true
    ): Boolean {
        return try {
            val pack = filteredPack(clients, expenses, dateRange)
            val csv = CsvExportEngine.generateAccountantPackCsv(pack.quotes)
            // The password is given once here; each entry still needs its own encryption
            // parameters, which putEncrypted supplies.
            net.lingala.zip4j.io.outputstream.ZipOutputStream(
                out.buffered(),
                password
            ).use { zos ->
                zipEntriesForPack(
                    includeQuickBooks = includeQuickBooks,
                    quotes = pack.quotes,
                    expenses = pack.expenses,
                    settings = settings,
                    periodDescription = exportPeriodDescription
                ).forEach { (path, bytes) ->
                    putEncrypted(zos, path, bytes)
                }
                putEncrypted(zos, "quotes_accountant.csv", csv.toByteArray(Charsets.UTF_8))
                val usedNames = HashSet<String>()
                for ((c, q) in pack.quotePairs) {
                    val name = distinctQuoteEntryName(q.quoteId, usedNames)
                    putEncrypted(zos, "quotes/Quote_$name.html", encodedQuoteHtml(context, c, q))
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun encryptedEntryParams(fileNameInZip: String): ZipParameters {
        val p = ZipParameters()
        p.compressionMethod = CompressionMethod.DEFLATE
        p.compressionLevel = CompressionLevel.NORMAL
        p.fileNameInZip = fileNameInZip
        // Fresh parameters per entry: DEFLATE at normal level, encrypted with 256-bit AES.
        p.isEncryptFiles = true
        p.encryptionMethod = EncryptionMethod.AES
        p.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
        return p
    }

    private fun putEncrypted(
        zos: net.lingala.zip4j.io.outputstream.ZipOutputStream,
        path: String,
        bytes: ByteArray
    ) {
        // closeEntry must finish this entry before the next putNextEntry starts another.
        zos.putNextEntry(encryptedEntryParams(path))
        zos.write(bytes)
        zos.closeEntry()
    }
}
