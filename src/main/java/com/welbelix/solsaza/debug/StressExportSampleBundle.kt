/*
 * Writes a fresh timestamped folder of sample exports under the app's external Documents
 * directory, built from the clients, quotes and expenses the registry holds when it is called.
 * exportAll reads that data once, then runs each export in its own runCatching block, so a failing
 * step only adds a line to a shared error list and later steps still run. Files are written
 * through a local helper or directly, and each finished write bumps a shared counter. A manifest
 * with counts, file descriptions and the collected errors is written last.
 */
package com.welbelix.solsaza.debug

import android.content.Context
import android.os.Build
import android.os.Environment
import com.welbelix.solsaza.AccountantPackExporter
import com.welbelix.solsaza.BuildConfig
import com.welbelix.solsaza.delivery.QuoteDocumentAssets
import com.solsaza.logic.AnalyticsEngine
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuickBooksVault
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.RegistryExporter
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.core.SupportDiagnostics
import com.solsaza.logic.export.CsvExportEngine
import com.solsaza.logic.export.IncrementalExportEngine
import com.solsaza.logic.export.QuickBooksAccountantExport
import com.solsaza.logic.navigation.ReportType
import com.solsaza.logic.toQuickBooksVaultTransaction
import com.solsaza.registry.RegistryBackedInternalSettings
import com.solsaza.ui.reports.TierReportPrintHtml
import java.io.File
import java.time.Instant
import java.util.Calendar

/** On-device sample exports from whatever mock/live data is in the registry. */
object StressExportSampleBundle {

    /**
     * Returned to the caller: errors holds one "label: message" line per failed step, and
     * fileCount counts only writes that completed, the manifest included.
     */
    data class ExportResult(
        val outputDir: File,
        val manifestText: String,
        val fileCount: Int,
        val errors: List<String>,
    )

    /**
     * Does all file I/O synchronously on the calling thread, and returns early without writing
     * anything when ClientManager has no registry manager.
     */
    fun exportAll(context: Context): ExportResult {
        /**
         * In this early result outputDir is File("."), not a folder this method created.
         */
        val rm = ClientManager.registryManager ?: return ExportResult(
            outputDir = File("."),
            manifestText = "No registry manager.",
            fileCount = 0,
            errors = listOf("No registry"),
        )
        val errors = mutableListOf<String>()
        var fileCount = 0
        /**
         * Each run gets its own subfolder named by the epoch-millisecond time, e.g.
         * solsaza/stress-samples/1700000000000, so repeated runs don't overwrite one another.
         */
        val root = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
            "solsaza/stress-samples/${System.currentTimeMillis()}",
        ).apply { mkdirs() }

        /**
         * The counter increments only after writeText returns, so a failed write is logged instead
         * of counted. Because the helper catches its own write failures, the outer runCatching
         * blocks around write calls catch only exceptions thrown while building the text.
         */
        fun write(name: String, text: String) {
            runCatching {
                File(root, name).writeText(text, Charsets.UTF_8)
                fileCount++
            }.onFailure { e -> errors.add("$name: ${e.message}") }
        }

        fun writeBytes(name: String, bytes: ByteArray) {
            runCatching {
                File(root, name).writeBytes(bytes)
                fileCount++
            }.onFailure { e -> errors.add("$name: ${e.message}") }
        }

        /**
         * Data is read once here, so every export below and the manifest's client, quote and
         * expense counts work from the same snapshot lists.
         */
        val clients = ClientManager.getAllClients()
        val expenseRegistry = ExpenseRegistry(rm)
        val expenses = expenseRegistry.getAllEntries()
        /**
         * Flattens every client's quotes into one list for the QuickBooks, CSV and manifest steps.
         */
        val allQuotes = clients.flatMap { it.quotes }
        val settings = RegistryBackedInternalSettings(rm)
        /**
         * Takes the current year from a default Calendar instance and uses it for the tax-year CSV
         * and the snapshot heading.
         */
        val taxYear = Calendar.getInstance().get(Calendar.YEAR)

        runCatching {
            write(
                "01_portable_backup.json",
                BackupRoutine(rm, rm.fileRegistry).buildBackupJsonPayload(),
            )
        }.onFailure { e -> errors.add("backup: ${e.message}") }

        runCatching {
            write("02_client_registry.csv", RegistryExporter(rm).exportToCSV())
        }.onFailure { e -> errors.add("client csv: ${e.message}") }

        /**
         * The zip is streamed straight to a file rather than through write, so the counter is
         * bumped by hand after use closes the stream. If writeZip throws partway, a partial zip
         * can remain in the folder without being counted.
         */
        runCatching {
            File(root, "03_accountant_pack_all_time.zip").outputStream().buffered().use { out ->
                AccountantPackExporter.writeZip(
                    context = context,
                    clients = clients,
                    expenses = expenses,
                    settings = settings,
                    out = out,
                    dateRange = null,
                    exportPeriodDescription = "Stress sample — all dates",
                )
            }
            fileCount++
        }.onFailure { e -> errors.add("accountant zip: ${e.message}") }

        /**
         * Files 04 to 08 share one block: an exception while building any of their contents skips
         * the remaining files in the block, and the failure is logged under "quickbooks".
         */
        runCatching {
            // One incremental transaction list feeds both the desktop IIF and the online CSV, so
            // those two files describe the same set of records.
            val incrementalTxs = IncrementalExportEngine.getUnexportedRecords(0L, clients, expenses)
            write(
                "04_quickbooks_incremental_desktop.iif",
                IncrementalExportEngine.generateIifQbd(incrementalTxs, settings),
            )
            write(
                "05_quickbooks_incremental_online.csv",
                IncrementalExportEngine.generateCsvQbo(incrementalTxs),
            )
            val vault = QuickBooksVault(settings)
            // The vault file covers expenses only, each converted through
            // toQuickBooksVaultTransaction.
            val vaultTxs = expenses.map { entry -> entry.toQuickBooksVaultTransaction() }
            write("06_quickbooks_vault_expenses.iif", vault.generateIIFString(vaultTxs))
            write(
                "07_quickbooks_desktop_accountant.iif",
                QuickBooksAccountantExport.generateDesktopIif(allQuotes, expenses, settings),
            )
            write(
                "08_quickbooks_online_journal_accountant.csv",
                QuickBooksAccountantExport.generateOnlineJournalCsv(allQuotes, expenses, settings),
            )
        }.onFailure { e -> errors.add("quickbooks: ${e.message}") }

        runCatching {
            write("09_quotes_accountant.csv", CsvExportEngine.generateAccountantPackCsv(allQuotes))
        }.onFailure { e -> errors.add("quotes csv: ${e.message}") }

        runCatching {
            write("10_tax_year_quotes.csv", CsvExportEngine.generateTaxYearCsv(taxYear, allQuotes))
        }.onFailure { e -> errors.add("tax year csv: ${e.message}") }

        runCatching {
            // Prefers the first SENT quote, scanning clients in list order; if no client has one,
            // it falls back to the first quote of the first client that has any quote. Example:
            // client A with draft q1 and client B with sent q2 gives B/q2; if q2 were also a
            // draft, A/q1 is used.
            val sample = clients
                .firstNotNullOfOrNull { client ->
                    client.quotes.firstOrNull { QuoteStatusRegistry.getQuoteStatus(it) == QuoteStatus.SENT }
                        ?.let { client to it }
                }
                ?: clients.firstNotNullOfOrNull { client ->
                    client.quotes.firstOrNull()?.let { client to it }
                }
            // With no quotes at all, file 11 is skipped and no error is recorded.
            if (sample != null) {
                val (client, quote) = sample
                write(
                    "11_sample_quote_${quote.quoteId}.html",
                    QuoteDocumentAssets.renderHtml(
                        context = context,
                        quote = quote,
                        client = client,
                        kind = CustomerEmailKind.QUOTE,
                        displayDateLabel = quote.date,
                        includeApprovalPackFooter = false,
                    ),
                )
            }
        }.onFailure { e -> errors.add("sample quote html: ${e.message}") }

        /**
         * Report files go into a reports subfolder and are written directly rather than through
         * write, so each block increments the counter itself.
         */
        val reportsDir = File(root, "reports").apply { mkdirs() }
        /**
         * One HTML file per ReportType entry, each in its own runCatching so one failing type
         * doesn't stop the others; file names use the lowercased enum name.
         */
        ReportType.entries.forEach { type ->
            runCatching {
                val html = TierReportPrintHtml.buildInsightReportPrintBody(type, expenseRegistry)
                File(reportsDir, "insight_${type.name.lowercase()}.html").writeText(html, Charsets.UTF_8)
                fileCount++
            }.onFailure { e -> errors.add("insight $type: ${e.message}") }
        }

        runCatching {
            // Metrics are computed here and again in the tax snapshot step, so each of the two
            // steps can fail independently.
            val metrics = AnalyticsEngine(expenseRegistry).calculateMetrics()
            File(reportsDir, "business_status.html").writeText(
                TierReportPrintHtml.buildBusinessStatusPrintBody(metrics),
                Charsets.UTF_8,
            )
            fileCount++
        }.onFailure { e -> errors.add("business status: ${e.message}") }

        runCatching {
            // The total is summed from rawAmount over the same list passed to the builder, so the
            // printed total matches the listed rows.
            val expenseTotal = expenses.sumOf { it.rawAmount }
            File(reportsDir, "expense_ledger.html").writeText(
                TierReportPrintHtml.buildExpensePrintBody(expenses, expenseTotal),
                Charsets.UTF_8,
            )
            fileCount++
        }.onFailure { e -> errors.add("expense ledger: ${e.message}") }

        runCatching {
            val metrics = AnalyticsEngine(expenseRegistry).calculateMetrics()
            // A blank or whitespace-only business name falls back to a fixed label, so the heading
            // always has a name.
            val biz = ProfileManager.profile.businessName.trim().ifBlank { "N78-Ops" }
            // Metric values are written in their default string form with no number formatting
            // applied.
            val taxText = buildString {
                appendLine("$biz — Tax liability snapshot ($taxYear)")
                appendLine("Approved: ${metrics.approvedRevenue}")
                appendLine("Tax reserve estimate: ${metrics.taxLiabilityBuffer}")
                appendLine("Total deductions: ${metrics.totalExpenses}")
                appendLine("Net profit: ${metrics.netProfit}")
            }
            File(reportsDir, "tax_liability_snapshot.txt").writeText(taxText, Charsets.UTF_8)
            fileCount++
        }.onFailure { e -> errors.add("tax snapshot: ${e.message}") }

        runCatching {
            // These diagnostics come from build constants and the device model, not from registry
            // data.
            write(
                "99_feedback_diagnostics.txt",
                SupportDiagnostics.buildFeedbackSettingsSummary(
                    appVersionLabel = BuildConfig.VERSION_NAME,
                    deviceSummary = Build.MODEL,
                    isDebugBuild = BuildConfig.DEBUG,
                    basicOnlyBuild = BuildConfig.BASIC_ONLY,
                ),
            )
        }.onFailure { e -> errors.add("diagnostics: ${e.message}") }

        /**
         * Built after every step above, so the Errors section lists every earlier failure, but it
         * can't report on its own write.
         */
        val manifest = buildString {
            appendLine("SolsaZa stress export sample bundle")
            appendLine("Generated: ${Instant.now()}")
            appendLine("Folder: ${root.absolutePath}")
            appendLine()
            appendLine("--- Live registry (at export time) ---")
            appendLine("Clients in memory: ${clients.size}")
            appendLine("Quotes: ${allQuotes.size}")
            appendLine("Expenses: ${expenses.size}")
            appendLine("Quote status counts:")
            // Loops over all statuses so zero counts are listed too, re-querying
            // QuoteStatusRegistry for each quote on each pass, so the work grows with statuses
            // times quotes.
            QuoteStatus.entries.forEach { status ->
                val count = allQuotes.count { QuoteStatusRegistry.getQuoteStatus(it) == status }
                appendLine("  ${status.name}: $count")
            }
            appendLine()
            appendLine("--- Files (open on PC via USB: Phone > Documents > SolsaZa > stress-samples) ---")
            appendLine("01_portable_backup.json — full restore backup (clients+quotes embedded)")
            appendLine("02_client_registry.csv — spreadsheet export (no quote lines)")
            appendLine("03_accountant_pack_all_time.zip — IIF, QBO CSV, quotes_accountant.csv, quotes/*.html")
            appendLine("04–08 — QuickBooks IIF/CSV variants (incremental + accountant + vault)")
            appendLine("09_quotes_accountant.csv — flat quote metadata")
            appendLine("10_tax_year_quotes.csv — calendar-year quote rollup")
            appendLine("11_sample_quote_*.html — one customer quote document")
            appendLine("reports/*.html — print/PDF source for Insights + Business Status + Expenses")
            appendLine("reports/tax_liability_snapshot.txt — Insights tax liability share text")
            appendLine("99_feedback_diagnostics.txt — SETTINGS_FOR_SUPPORT appendix (see docs/FEEDBACK_DATA_COLLECTION.md)")
            appendLine()
            appendLine("In-app only (not files here): quote PDF email/share, encrypted backup .zip, password ZIPs.")
            if (errors.isNotEmpty()) {
                appendLine()
                appendLine("--- Errors ---")
                errors.forEach { appendLine(it) }
            }
        }
        /**
         * This write sits outside any runCatching, so a failure here propagates to the caller
         * instead of being added to errors, and the counter only includes the manifest once the
         * write has finished.
         */
        File(root, "MANIFEST.txt").writeText(manifest, Charsets.UTF_8)
        fileCount++

        return ExportResult(
            outputDir = root,
            manifestText = manifest,
            fileCount = fileCount,
            errors = errors,
        )
    }
}
