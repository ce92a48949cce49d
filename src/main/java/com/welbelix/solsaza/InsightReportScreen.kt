/*
 * Adapts the shared insight report screen to Android by building its platform callbacks from the
 * current context: printing, SMS and email handoff, and encrypted snapshot export. Each callback
 * is remembered so the shared screen receives stable lambdas across recompositions. The other
 * parameters are passed through unchanged.
 */
package com.welbelix.solsaza

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.welbelix.solsaza.ar.ArChaseHandoff
import com.welbelix.solsaza.export.PasswordProtectedSingleFileZip
import com.welbelix.solsaza.export.ProtectedExportPassword
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.navigation.ReportType
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.screens.InsightReportScreen as SharedInsightReportScreen
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

@Composable
fun InsightReportScreen(
    reportType: ReportType,
    dataRevision: Int,
    expenseRegistry: ExpenseRegistry,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenClient: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val env = LocalEnv.current
    // Keyed on context, so a new context yields a new lambda and none captures a stale one.
    val printHtml = remember(context) { { jobName: String, htmlBody: String ->
        ReportWebViewPrinter.printHtml(context, jobName, htmlBody)
    }}
    val sendSms = remember(context) { { quote: Quote, client: BusinessClient ->
        ArChaseHandoff.sendSms(context, quote, client)
    }}
    // Also keyed on env, because the lambda captures env to show the toast.
    val sendEmail = remember(context, env) { { quote: Quote, client: BusinessClient ->
        if (!ArChaseHandoff.sendEmail(context, quote, client)) {
            env.showToast("No email on file for this client.")
        }
    }}
    // Writes the snapshot into a password-protected zip in the cache and offers it through the share sheet.
    val exportSnapshot = remember(context) { { snap: String, year: Int ->
        val pwd = ProtectedExportPassword.masterPassword()
        // A null password makes this export a no-op; the missing-password notice is a separate
        // callback handed to the shared screen.
        if (pwd != null) {
            val dir = File(context.cacheDir, "encrypted_exports").apply { mkdirs() }
            // The millisecond timestamp keeps repeated exports for the same year from overwriting
            // one another.
            val zipFile = File(dir, "tax_snapshot_${year}_${System.currentTimeMillis()}.zip")
            val inner = "N78-Ops_tax_snapshot_${year}.txt"
            // use closes the stream even if write throws; ok is write's own success result, and
            // only a true result is shared.
            val ok = BufferedOutputStream(FileOutputStream(zipFile)).use { out ->
                PasswordProtectedSingleFileZip.write(out, pwd.toCharArray(), inner, snap)
            }
            if (ok) {
                // The authority must match a FileProvider declared for this package, with a path
                // covering the cache subfolder, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", zipFile)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "N78-Ops tax snapshot ($year)")
                    // Lets the chosen app read the content URI without broader storage access.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(send, "Share snapshot"))
            }
        }
    }}
    val notifyMissingMasterPassword = remember(context) { {
        ProtectedExportPassword.notifyMissingMasterPassword(context)
    }}
    SharedInsightReportScreen(
        reportType = reportType,
        dataRevision = dataRevision,
        expenseRegistry = expenseRegistry,
        onBack = onBack,
        onReturnToDashboard = onReturnToDashboard,
        onOpenClient = onOpenClient,
        printHtml = printHtml,
        sendSms = sendSms,
        sendEmail = sendEmail,
        exportSnapshot = exportSnapshot,
        notifyMissingMasterPassword = notifyMissingMasterPassword,
    )
}
