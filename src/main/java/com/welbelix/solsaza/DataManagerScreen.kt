package com.welbelix.solsaza

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.export.AccountantExportDateRange
import com.solsaza.logic.export.AccountantExportFilter
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val AccountantIsoDate: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

private fun resolveAccountantExportDateRange(
    preset: AccountantPeriodPreset,
    customFrom: String,
    customTo: String
): AccountantExportDateRange {
    val today = LocalDate.now()
    return when (preset) {
        AccountantPeriodPreset.AllTime -> AccountantExportDateRange(null, null)
        AccountantPeriodPreset.YearToDate ->
            AccountantExportDateRange(today.withDayOfYear(1).format(AccountantIsoDate), today.format(AccountantIsoDate))
        AccountantPeriodPreset.Last90Days ->
            AccountantExportDateRange(today.minusDays(90).format(AccountantIsoDate), today.format(AccountantIsoDate))
        AccountantPeriodPreset.Custom ->
            AccountantExportDateRange(
                customFrom.trim().takeIf { it.length >= 10 }?.take(10),
                customTo.trim().takeIf { it.length >= 10 }?.take(10)
            )
    }
}

private fun accountantExportPeriodLabel(
    preset: AccountantPeriodPreset,
    range: AccountantExportDateRange
): String {
    if (range.isAllTime) return "All dates (no period filter)"
    // A range open on one side shows "start" or "end" for that side.
    val from = range.fromInclusive?.take(10) ?: "start"
    val to = range.toInclusive?.take(10) ?: "end"
    return when (preset) {
        AccountantPeriodPreset.YearToDate -> "Year to date ($from through $to)"
        AccountantPeriodPreset.Last90Days -> "Last 90 days ($from through $to)"
        AccountantPeriodPreset.Custom -> "$from through $to"
        AccountantPeriodPreset.AllTime -> "All dates (no period filter)"
    }
}

private fun accountantExportPreviewCounts(
    clients: List<BusinessClient>,
    expenses: List<ExpenseRegistry.ExpenseEntry>,
    range: AccountantExportDateRange
): Pair<Int, Int> {
    // First is matching quotes across all clients, second is matching expenses.
    val quotes = clients.sumOf { client ->
        client.quotes.count { AccountantExportFilter.quoteMatches(it, range) }
    }
    val expenseCount = expenses.count { AccountantExportFilter.expenseMatches(it, range) }
    return quotes to expenseCount
}

private fun deletePathRecursiveBestEffort(path: File): Boolean {
    if (!path.exists()) return true
    return try {
        // Keep deleting the remaining entries even after a failure.
        var ok = true
        path.walkBottomUp().forEach { if (!it.delete()) ok = false }
        // True only when every entry was deleted and the path is gone. A missing path already
        // counts as success.
        ok && !path.exists()
    } catch (error: Exception) {
        false
    }
}

/** Replaces path separators and reserved characters, trims dots, and ensures a .json or .zip extension. */
fun sanitizeImportFileName(raw: String): String {
    var name = raw.replace(Regex("""[/\\:*?"<>|]"""), "_").trim().trim('.').take(120)
    // The fallback then gets ".zip" appended below, giving "N78_import.bin.zip". The 120-character
    // cap applies before the extension, so results can reach 124 characters.
    if (name.isEmpty()) name = "N78_import.bin"
    val lower = name.lowercase()
    if (!lower.endsWith(".json") && !lower.endsWith(".zip")) {
        name += ".zip"
    }
    return name
}

/**
 * Shares [uri] through a chooser; the URI is also set as clip data and read permission is
 * granted so share targets can open the stream.
 */
fun shareAccountantExportUri(context: Context, uri: Uri, suggestedFileName: String) {
    val ext = suggestedFileName.substringAfterLast('.', "").lowercase()
    val mime = when (ext) {
        "zip" -> "application/zip"
        else -> "application/octet-stream"
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, suggestedFileName)
        clipData = ClipData.newUri(context.contentResolver, suggestedFileName, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, "Share for accountant")
    // The chooser needs the read grant as well so the target picked from it can open the URI.
    // Launch failures are swallowed without notice.
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    runCatching {
        context.startActivity(chooser)
    }
}
