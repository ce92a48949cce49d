/*
 * Builds the email handoffs for quotes. Hosted-link and PDF emails are passed straight to Context
 * extension functions, and their outcomes are returned. HTML shares are built here: the markup is
 * written into the cache, exposed through a FileProvider content URI, and sent as an ACTION_SEND
 * email intent. The recipient for that intent comes from effectiveRecipientEmail.
 */
package com.welbelix.solsaza.delivery

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.welbelix.solsaza.launchHostedLinkQuoteEmail
import com.welbelix.solsaza.launchPdfQuoteEmail
import com.welbelix.solsaza.startSendIntentPreferDefaultHandler
import com.welbelix.solsaza.platform.AppLog
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import java.io.File

private const val TAG = "QuoteEmailHandoff"

object QuoteEmailHandoff {
    /** Uses the requested address if given, otherwise a valid profile email, otherwise "". */
    fun effectiveRecipientEmail(requested: String): String {
        val r = requested.trim()
        if (r.isNotEmpty()) return r
        val p = ProfileManager.profile.email.trim()
        if (p.isNotEmpty() && EmailValidation.isValid(p)) return p
        return ""
    }

    fun launchHostedLinkEmail(
        context: Context,
        recipientEmail: String,
        subject: String,
        bodyText: String,
        chooserTitle: String,
        viewUrl: String = "",
    ): QuoteEmailHandoffOutcome =
        context.launchHostedLinkQuoteEmail(recipientEmail, subject, bodyText, chooserTitle, viewUrl)

    /**
     * When no kind is passed, the email is sent as a quote.
     */
    fun launchPdfEmail(
        context: Context,
        pdfFile: File,
        recipientEmail: String,
        subject: String,
        bodyText: String,
        chooserTitle: String,
        kind: CustomerEmailKind = CustomerEmailKind.QUOTE,
    ): QuoteEmailHandoffOutcome =
        context.launchPdfQuoteEmail(pdfFile, recipientEmail, subject, bodyText, chooserTitle, kind)

    /**
     * Returns the result of the send call. Any exception, including a failed file write or URI
     * lookup, is logged and gives false.
     */
    fun launchHtmlFileShare(
        context: Context,
        html: String,
        fileName: String,
        recipientEmail: String,
        subject: String,
        chooserTitle: String,
        bodyText: String = "",
    ): Boolean {
        return try {
            val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
            // Keeps only the text after the last slash or backslash. Runs of other characters
            // become "_". For example, "../My Quote.html" becomes "My_Quote.html". A name with
            // nothing usable left becomes "quote.html". A repeated name overwrites the earlier
            // file.
            val safeName = ShareFileNames.sanitizeShareFileName(fileName, "quote.html")
            val outFile = File(exportDir, safeName)
            outFile.writeText(html)
            // Throws when no provider with this authority covers the exports directory. That
            // exception is caught below and gives false.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                outFile,
            )
            val email = effectiveRecipientEmail(recipientEmail)
            val intent = Intent(Intent.ACTION_SEND).apply {
                // This MIME type narrows the handlers to email apps.
                type = "message/rfc822"
                // The read grant below applies to URIs in the ClipData, so the receiving app can
                // open the file and not just be given its URI.
                clipData = ClipData.newUri(context.contentResolver, safeName, uri)
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                // An empty address leaves the To field unset.
                if (email.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                OutboundCommBcc.applyEmailBcc(this, email)
                if (bodyText.isNotBlank()) putExtra(Intent.EXTRA_TEXT, bodyText)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startSendIntentPreferDefaultHandler(intent, chooserTitle, true)
        } catch (e: Exception) {
            AppLog.logFailure(TAG, "HTML file share failed", e)
            false
        }
    }
}
