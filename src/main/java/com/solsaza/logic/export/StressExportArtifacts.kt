/*
 * Collects every client, quote and expense once and turns them into all export formats as
 * in-memory strings, plus record counts, in a single call. generate reads the client and expense
 * lists first, flattens the quotes out of the clients, and passes those same lists to each
 * exporter. Each artifact in the result is therefore built from the lists read at the start of the
 * call.
 */
package com.solsaza.logic.export

import com.solsaza.logic.AnalyticsEngine
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuickBooksVault
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.RegistryExporter
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.toQuickBooksVaultTransaction
import com.solsaza.registry.InternalSettings

/**
 * Builds all export text artifacts in memory, without writing files.
 */
object StressExportArtifacts {

    /**
     * Holds one string per export format and a count per record type, so callers can check
     * artifact text against the sizes of the inputs.
     */
    data class TextBundle(
        val backupJson: String,
        val clientRegistryCsv: String,
        val quotesAccountantCsv: String,
        val taxYearQuotesCsv: String,
        val quickBooksIncrementalIif: String,
        val quickBooksIncrementalCsv: String,
        val quickBooksVaultIif: String,
        val quickBooksDesktopIif: String,
        val quickBooksOnlineJournalCsv: String,
        val taxLiabilitySnapshot: String,
        val clientCount: Int,
        val quoteCount: Int,
        val expenseCount: Int,
        val quoteStatusCounts: Map<QuoteStatus, Int>,
    )

    fun generate(
        registryManager: RegistryManager,
        settings: InternalSettings,
        expenseRegistry: ExpenseRegistry,
        calendarYear: Int,
    ): TextBundle {
        val clients = ClientManager.getAllClients()
        val expenses = expenseRegistry.getAllEntries()
        val allQuotes = clients.flatMap { it.quotes }
        val exportData = IncrementalExportEngine.getUnexportedRecords(0L, clients, expenses)
        val vault = QuickBooksVault(settings)
        val metrics = AnalyticsEngine(expenseRegistry).calculateMetrics()
        /**
         * A business name that is empty or only whitespace falls back to a fixed literal, so the
         * snapshot header always has a name.
         */
        val business = ProfileManager.profile.businessName.ifBlank { "N78-Ops" }

        /**
         * associateWith runs over every enum entry, so a status with no quotes still maps to 0.
         * For example, with three quotes of which two share one status, that status maps to 2,
         * another to 1 and the rest to 0.
         */
        val quoteStatusCounts = QuoteStatus.entries.associateWith { status ->
            allQuotes.count { QuoteStatusRegistry.getQuoteStatus(it) == status }
        }

        val taxLiabilitySnapshot = buildString {
            appendLine("$business — Tax liability snapshot ($calendarYear)")
            appendLine("Approved: ${metrics.approvedRevenue}")
            appendLine("Tax reserve estimate: ${metrics.taxLiabilityBuffer}")
            appendLine("Total deductions: ${metrics.totalExpenses}")
            appendLine("Net profit: ${metrics.netProfit}")
        }

        val backupEngine = BackupRoutine(registryManager, registryManager.fileRegistry)

        /**
         * Kotlin evaluates the named arguments in the order they are written, so the backup
         * payload is built first and the QuickBooks exports last.
         */
        return TextBundle(
            backupJson = backupEngine.buildBackupJsonPayload(),
            clientRegistryCsv = RegistryExporter(registryManager).exportToCSV(),
            quotesAccountantCsv = CsvExportEngine.generateAccountantPackCsv(allQuotes),
            taxYearQuotesCsv = CsvExportEngine.generateTaxYearCsv(calendarYear, allQuotes),
            quickBooksIncrementalIif = IncrementalExportEngine.generateIifQbd(exportData, settings),
            quickBooksIncrementalCsv = IncrementalExportEngine.generateCsvQbo(exportData),
            quickBooksVaultIif = vault.generateIIFString(expenses.map { it.toQuickBooksVaultTransaction() }),
            quickBooksDesktopIif = QuickBooksAccountantExport.generateDesktopIif(allQuotes, expenses, settings),
            quickBooksOnlineJournalCsv = QuickBooksAccountantExport.generateOnlineJournalCsv(allQuotes, expenses, settings),
            taxLiabilitySnapshot = taxLiabilitySnapshot,
            clientCount = clients.size,
            quoteCount = allQuotes.size,
            expenseCount = expenses.size,
            quoteStatusCounts = quoteStatusCounts,
        )
    }
}
