/*
 * Hands an already-written PDF to an outside app, using one of three launches: a send intent
 * pinned to an HP package, the system print dialog, or a share chooser. printPdfFile decides the
 * order of these launches. Each launch path first resolves a live host Activity through
 * PdfPrintAdapter and returns false when none is found. Before sharing, the file is copied into
 * the cache and exposed through FileProvider. Read access to the content URI is given both by
 * intent flags and by explicit grants to each resolved handler and each HP package. A true result
 * only means that something was launched, not that printing finished.
 */
package com.welbelix.solsaza.delivery

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.welbelix.solsaza.MainActivity
import com.welbelix.solsaza.platform.isAliveForExternalLaunch
import com.welbelix.solsaza.startSendIntentPreferDefaultHandler
import java.io.File

private const val TAG = "PdfFilePrintHandoff"

/**
 * Order matters: launchPdfShareChooser tries these packages in this order, and the first installed
 * one that accepts the send intent wins.
 */
private val HP_PRINT_PACKAGES = listOf(
    "com.hp.android.printservice",
    "com.hp.printercontrol",
    "com.hp.android.print",
    "com.hp.smart",
)

/**
 * Sends an existing quote/invoice PDF to the best available print surface:
 *
 * 1. HP print apps — `ACTION_SEND` share intent with the HP package pinned.
 * 2. Fallback: [PrintManager] + [PdfFilePrintDocumentAdapter] when no HP app is installed or the
 *    HP launch fails.
 * 3. If device print UI refuses to start: share chooser for other apps.
 */
object PdfFilePrintHandoff {

    /**
     * @return true when a print path or share sheet was started.
     */
    fun printPdfFile(
        context: Context,
        pdfFile: File,
        jobName: String,
        shareChooserTitle: String,
    ): Boolean {
        // A missing path, a directory or a zero-byte file stops here before any Activity lookup,
        // so no empty document reaches a printer.
        if (!pdfFile.isFile || pdfFile.length() <= 0L) {
            Log.w(TAG, "Print skipped: missing PDF ${pdfFile.absolutePath}")
            return false
        }
        // With no live host Activity this is false, so the HP-first branch is skipped.
        val hpInstalled = PdfPrintAdapter.quoteDeliveryHostActivity(context)
            ?.let { host -> HP_PRINT_PACKAGES.any { pkg -> isPackageInstalledForPrint(host, pkg) } }
            ?: false
        // When an HP package is present, the share path runs first, and it may already end in the
        // general chooser if every pinned HP launch fails.
        if (hpInstalled && launchPdfShareChooser(context, pdfFile, shareChooserTitle)) {
            return true
        }
        if (printViaPrintManager(context, pdfFile, jobName)) {
            return true
        }
        // If an HP app is installed and the first share attempt failed, this repeats that same
        // attempt once the print dialog has also failed.
        return launchPdfShareChooser(context, pdfFile, shareChooserTitle)
    }

    private fun printViaPrintManager(context: Context, pdfFile: File, jobName: String): Boolean {
        val host = PdfPrintAdapter.quoteDeliveryHostActivity(context) ?: return false
        if (!host.isAliveForExternalLaunch()) return false
        val printManager = host.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return false
        // The attributes ask for portrait US Letter at 300 dpi with no minimum margins; they seed
        // the print dialog, where the user can still change them.
        val attrs = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.NA_LETTER.asPortrait())
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        // print can throw on a dead or misconfigured host; a true result here only means the job
        // was handed to the print framework.
        return try {
            printManager.print(jobName, PdfFilePrintDocumentAdapter(pdfFile, jobName), attrs)
            true
        } catch (e: Exception) {
            Log.w(TAG, "PrintManager.print failed", e)
            false
        }
    }

    private fun launchPdfShareChooser(context: Context, pdfFile: File, chooserTitle: String): Boolean {
        val host = PdfPrintAdapter.quoteDeliveryHostActivity(context) ?: return false
        if (!host.isAliveForExternalLaunch()) return false
        // This copies the PDF on every call, so a second attempt in printPdfFile makes a fresh
        // copy.
        val uri = preparePrintShareUri(host, pdfFile) ?: return false

        for (pkg in HP_PRINT_PACKAGES) {
            if (!isPackageInstalledForPrint(host, pkg)) continue
            val direct = createSendIntent(uri).setPackage(pkg)
            if (launchWithHandler(host, uri, direct)) {
                Log.d(TAG, "Opened HP handler: $pkg")
                return true
            }
        }

        val chooser = ShareCompat.IntentBuilder(host)
            .setType("application/pdf")
            .addStream(uri)
            .setChooserTitle(chooserTitle)
            .createChooserIntent()
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser intent is resolved and each resolving package gets an explicit read grant,
        // in addition to the FLAG_GRANT_READ_URI_PERMISSION flag on the intent.
        grantUriToIntentHandlers(host, uri, chooser)
        return host.startSendIntentPreferDefaultHandler(chooser, chooserTitle, true)
    }

    private fun createSendIntent(uri: Uri): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

    private fun launchWithHandler(activity: Activity, uri: Uri, intent: Intent): Boolean {
        grantUriToIntentHandlers(activity, uri, intent)
        return launchPrintCompose(activity, intent)
    }

    // Copies the PDF under cache/shared_pdfs with a sanitized name, falling back to document.pdf,
    // and overwrites any earlier copy of the same name. The authority packageName +
    // ".fileprovider" must match a FileProvider declared for the app, and the file must lie in one
    // of its configured paths.
    private fun preparePrintShareUri(context: Context, pdfFile: File): Uri? {
        val shareDir = File(context.cacheDir, "shared_pdfs").apply { mkdirs() }
        val shareFile = File(
            shareDir,
            ShareFileNames.sanitizeShareFileName(pdfFile.name, "document.pdf"),
        )
        pdfFile.copyTo(shareFile, overwrite = true)
        val authority = "${context.packageName}.fileprovider"
        return FileProvider.getUriForFile(context, authority, shareFile)
    }

    private fun grantUriToIntentHandlers(context: Context, uri: Uri, intent: Intent) {
        val pm = context.packageManager
        // MATCH_ALL lists every matching activity without the default-only filtering, so more
        // packages receive the grant.
        val handlers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        }
        for (info in handlers) {
            // runCatching is used per package, so one rejected grant does not stop the remaining
            // packages from being granted.
            runCatching { context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        // HP packages are granted even when they did not appear in the resolved handlers.
        for (pkg in HP_PRINT_PACKAGES) {
            runCatching { context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }

    // getPackageInfo throws when the package is absent, so isSuccess turns that into false; a
    // package hidden by package-visibility rules also reads as not installed.
    private fun isPackageInstalledForPrint(host: Activity, packageName: String): Boolean =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                host.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                host.packageManager.getPackageInfo(packageName, 0)
            }
        }.isSuccess

    private fun launchPrintCompose(host: Activity, intent: Intent): Boolean {
        if (!host.isAliveForExternalLaunch()) return false
        return try {
            // MainActivity launches through its own result-aware helper; any other host uses a
            // plain startActivity.
            if (host is MainActivity) host.launchExternalComposeForResult(intent) else host.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}
