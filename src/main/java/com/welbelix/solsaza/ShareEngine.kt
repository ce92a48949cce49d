/*
 * Hands quotes, invoices and data exports to external mail or share apps through Android intents,
 * and reports either a Boolean or a QuoteEmailHandoffOutcome. PDF sends first copy the file into a
 * cache folder exposed through a FileProvider content URI and grant read access to likely
 * handlers. They then walk an ordered list of intent variants: pinned to installed mail packages,
 * then unpinned, then through a chooser, and finally a pre-filled email without the attachment.
 * Hosted-link sends put the link and body on the clipboard and run a similar cascade with plain
 * text. Generic shares go through startSendIntentPreferDefaultHandler, which resolves a host
 * activity or falls back to FLAG_ACTIVITY_NEW_TASK.
 */
package com.welbelix.solsaza

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.util.Log
import androidx.core.content.FileProvider
import com.welbelix.solsaza.delivery.OutboundCommBcc
import com.welbelix.solsaza.delivery.QuoteDeliveryActivityHost
import com.welbelix.solsaza.delivery.ShareFileNames
import com.welbelix.solsaza.platform.AppLog
import com.welbelix.solsaza.platform.isAliveForExternalLaunch
import com.solsaza.intent.buildMailtoExtrasSendToIntent
import com.solsaza.intent.buildMailtoQueryRecipientsIntent
import com.solsaza.intent.buildMailtoSendToIntent
import com.solsaza.intent.buildMailtoUriOnlySendToIntent
import com.solsaza.intent.buildRfc822SendIntent
import com.solsaza.intent.buildSendToWithCopyExtrasIntent
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import com.solsaza.logic.financial.FinancialDocumentNumbers
import com.solsaza.network.HostedDocumentViewUrl
import java.io.File

/**
 * pruneSharedPdfCache keeps this many newest files in shared_pdfs after each successful copy, so
 * copying a ninth distinct file deletes the oldest one.
 */
private const val SHARED_PDF_CACHE_MAX_FILES = 8

private const val TAG = "ShareEngine"

/**
 * Packages tried first, pinned, by the PDF and hosted-link paths; entries that are not installed
 * are skipped.
 */
private val GMAIL_PACKAGES = listOf("com.google.android.gm", "com.google.android.gm.lite")

/**
 * Order of the pinned launches in launchEmailWithAttempts and launchPdfAttempt; only installed
 * entries are tried.
 */
private val EMAIL_APP_PACKAGES = listOf("com.google.android.gm", "com.google.android.gm.lite", "com.microsoft.office.outlook")

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. If the chain
 * ends without one, it asks the application for its resumed main activity. It returns null when
 * neither exists or when the application context is not a SolsaZaApp.
 */
private fun Context.findHostActivity(): Activity? {
    var c: Context = this
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return (applicationContext as? SolsaZaApp)?.resumedMainActivity()
}

private fun resolveEmailComposeActivity(ctx: Context): Activity? = QuoteDeliveryActivityHost.composeActivity(ctx)

/**
 * Launches a copy of the intent, so the caller's instance stays unchanged for later attempts.
 * MainActivity routes through its own launchEmailCompose. The result is false when
 * isAliveForExternalLaunch fails or when any exception is thrown.
 */
private fun launchEmailIntentDirect(activity: Activity, intent: Intent): Boolean {
    if (!activity.isAliveForExternalLaunch()) return false
    return try {
        if (activity is MainActivity) activity.launchEmailCompose(Intent(intent)) else activity.startActivity(Intent(intent))
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "Email compose not found (direct)", e)
        false
    } catch (e: SecurityException) {
        Log.w(TAG, "SecurityException launching email compose (direct)", e)
        false
    } catch (e: Exception) {
        AppLog.w(TAG, "Email compose launch failed (direct): ${e.javaClass.simpleName}")
        false
    }
}

/**
 * Same false-on-failure contract as the direct launch, but it wraps a copy of the intent in a
 * system chooser titled chooserTitle.
 */
private fun launchEmailIntentWithChooser(
    activity: Activity,
    intent: Intent,
    chooserTitle: String
): Boolean {
    if (!activity.isAliveForExternalLaunch()) return false
    return try {
        activity.startActivity(Intent.createChooser(Intent(intent), chooserTitle))
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "Email compose not found (chooser)", e)
        false
    } catch (e: SecurityException) {
        Log.w(TAG, "SecurityException launching email compose (chooser)", e)
        false
    } catch (e: Exception) {
        AppLog.w(TAG, "Email compose launch failed (chooser): ${e.javaClass.simpleName}")
        false
    }
}

/**
 * For each base intent in order, tries a copy pinned to each installed EMAIL_APP_PACKAGES entry,
 * then the unpinned intent directly, then a chooser only if some activity resolves. The first
 * success returns true. An empty list returns false. Example: with one installed package, each
 * attempt makes at most three launches.
 */
private fun launchEmailWithAttempts(
    context: Context,
    activity: Activity,
    attempts: List<Intent>,
    chooserTitle: String
): Boolean {
    for (base in attempts) {
        for (pkg in EMAIL_APP_PACKAGES) {
            if (isPackageInstalled(context, pkg)) {
                val intent = Intent(base).setPackage(pkg)
                if (launchEmailIntentDirect(activity, intent)) return true
            }
        }
        if (launchEmailIntentDirect(activity, base)) return true
        if (queryIntentHandlers(context.packageManager, base).isNotEmpty() &&
            launchEmailIntentWithChooser(activity, base, chooserTitle)
        ) return true
    }
    return false
}

/**
 * Unlike launchEmailIntentDirect, this launches the given instance itself and catches only
 * ActivityNotFoundException and SecurityException. MainActivity goes through
 * launchExternalComposeForResult.
 */
private fun launchExternalComposeIntent(activity: Activity, intent: Intent): Boolean {
    if (!activity.isAliveForExternalLaunch()) return false
    return try {
        if (activity is MainActivity) {
            activity.launchExternalComposeForResult(intent)
        } else {
            activity.startActivity(intent)
        }
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "No activity for external compose intent", e)
        false
    } catch (e: SecurityException) {
        Log.w(TAG, "SecurityException launching external compose intent", e)
        false
    }
}

/**
 * Uses the ResolveInfoFlags overload on API 33 and above and the int overload below that, both
 * with MATCH_ALL. The list is empty when nothing resolves, and callers use that emptiness to skip
 * the chooser.
 */
@Suppress("DEPRECATION")
private fun queryIntentHandlers(pm: PackageManager, intent: Intent) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
    } else {
        pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
    }

/**
 * Any throwable, including NameNotFoundException, counts as not installed, so the pinned attempt
 * for that package is simply skipped.
 */
private fun isPackageInstalled(context: Context, packageName: String): Boolean {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0)
        }
        true
    } catch (_: Throwable) {
        false
    }
}

/**
 * Returns null for a missing or zero-length file, which sends the caller to the attachment-free
 * fallback. The file is copied under its sanitized name into cacheDir/shared_pdfs, overwriting any
 * same-named file. If the copy fails, the original path is offered instead. getUriForFile throws
 * for paths outside the provider's configured roots, and that is caught here as null.
 */
private fun preparePdfShareUri(context: Context, pdfFile: File): Uri? {
    if (!pdfFile.isFile || pdfFile.length() <= 0L) return null
    val authority = "${context.packageName}.fileprovider"
    val shareDir = File(context.cacheDir, "shared_pdfs").apply { mkdirs() }
    val sanitized = ShareFileNames.sanitizeShareFileName(pdfFile.name, "quote.pdf")
    val shareFile = File(shareDir, sanitized)
    // Yields true only when copyTo completes; a partial or failed copy leaves copied false and
    // skips pruning.
    val copied = runCatching {
        pdfFile.copyTo(shareFile, overwrite = true)
        true
    }.getOrDefault(false)
    val source = if (copied) {
        pruneSharedPdfCache(shareDir, SHARED_PDF_CACHE_MAX_FILES)
        shareFile
    } else {
        pdfFile
    }
    return runCatching { FileProvider.getUriForFile(context, authority, source) }.getOrNull()
}

/**
 * Sorts files oldest first by lastModified and deletes the surplus. Example: 11 files with
 * keepLast 8 deletes the 3 oldest. A null listing, a zero limit or a failed delete does not throw.
 */
private fun pruneSharedPdfCache(shareDir: File, keepLast: Int) {
    if (keepLast <= 0) return
    val files = shareDir.listFiles { f -> f.isFile } ?: return
    if (files.size <= keepLast) return
    files.sortBy { it.lastModified() }
    val toDelete = files.size - keepLast
    for (i in 0 until toDelete) {
        runCatching { files[i].delete() }
    }
}

/**
 * Grants read access to the fixed candidate packages and then to every package resolving the
 * intent. Each grant has its own runCatching, so one rejected grant does not stop the rest. For a
 * pinned intent, the query usually yields only that package.
 */
private fun grantStreamReadToHandlers(context: Context, uri: Uri, intent: Intent) {
    val candidates = buildList {
        addAll(GMAIL_PACKAGES)
        add("com.microsoft.office.outlook")
    }
    for (pkg in candidates) {
        runCatching {
            context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
    val pm = context.packageManager
    for (ri in queryIntentHandlers(pm, intent)) {
        runCatching {
            context.grantUriPermission(
                ri.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }
}

/**
 * Builds an ACTION_SEND whose URI travels both as EXTRA_STREAM and as ClipData, so the read-grant
 * flag applies to the receiver. EXTRA_EMAIL is added only for a non-empty recipient. The copy
 * address goes into both CC and BCC only when it is non-empty and differs from the recipient
 * ignoring case. Body text is added only when includeBodyText is true and the text is not blank.
 */
private fun buildPdfEmailIntent(
    context: Context,
    uri: Uri,
    streamLabel: String,
    to: String,
    subject: String,
    bodyText: String,
    copyEmail: String = OutboundCommBcc.resolveCopyEmail(),
    mimeType: String = "message/rfc822",
    includeBodyText: Boolean = true
): Intent = Intent(Intent.ACTION_SEND).apply {
    type = mimeType
    clipData = ClipData.newUri(context.contentResolver, streamLabel, uri)
    putExtra(Intent.EXTRA_STREAM, uri)
    putExtra(Intent.EXTRA_SUBJECT, subject)
    if (to.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
    if (copyEmail.isNotEmpty() && !copyEmail.equals(to, ignoreCase = true)) {
        putExtra(Intent.EXTRA_CC, arrayOf(copyEmail))
        putExtra(Intent.EXTRA_BCC, arrayOf(copyEmail))
    }
    if (includeBodyText && bodyText.isNotBlank()) {
        putExtra(Intent.EXTRA_TEXT, bodyText)
    }
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

/** Stream-only PDF first, then data+type PDF, then PDF with body text, then RFC822. */
private fun buildPdfEmailIntentAttempts(
    context: Context,
    uri: Uri,
    streamLabel: String,
    to: String,
    subject: String,
    bodyText: String,
    copyEmail: String = OutboundCommBcc.resolveCopyEmail()
): List<Intent> = listOf(
    buildPdfEmailIntent(
        context,
        uri,
        streamLabel,
        to,
        subject,
        bodyText,
        copyEmail,
        mimeType = "application/pdf",
        includeBodyText = false
    ),
    Intent(Intent.ACTION_SEND).apply {
        // Unlike the other variants, this one also sets the URI as intent data with the PDF type,
        // so resolution considers the data URI too. It never carries EXTRA_TEXT.
        type = "application/pdf"
        setDataAndType(uri, "application/pdf")
        clipData = ClipData.newUri(context.contentResolver, streamLabel, uri)
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        if (to.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        if (copyEmail.isNotEmpty() && !copyEmail.equals(to, ignoreCase = true)) {
            putExtra(Intent.EXTRA_CC, arrayOf(copyEmail))
            putExtra(Intent.EXTRA_BCC, arrayOf(copyEmail))
        }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    },
    buildPdfEmailIntent(
        context,
        uri,
        streamLabel,
        to,
        subject,
        bodyText,
        copyEmail,
        mimeType = "application/pdf",
        includeBodyText = true
    ),
    buildPdfEmailIntent(context, uri, streamLabel, to, subject, bodyText, copyEmail)
)

/** Puts the quote email body on the clipboard so the user can paste it if prefill is empty. */
private fun copyQuoteEmailBodyToClipboard(context: Context, bodyText: String) {
    // Blank text writes nothing, so the clipboard keeps whatever it held before.
    val text = bodyText.trim()
    if (text.isEmpty()) return
    runCatching {
        // This return leaves the whole function when the clipboard service is unavailable, without
        // reaching onFailure.
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(ClipData.newPlainText("Quote email", text))
    }.onFailure {
        Log.w(TAG, "Could not copy quote email body to clipboard", it)
    }
}

/**
 * Same pattern as the body copy: trimmed input, a skip on blank, and a non-local return when there
 * is no clipboard service.
 */
private fun copyHostedViewUrlToClipboard(context: Context, viewUrl: String) {
    val url = viewUrl.trim()
    if (url.isEmpty()) return
    runCatching {
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(ClipData.newPlainText("Quote view link", url))
    }.onFailure {
        Log.w(TAG, "Could not copy hosted view link to clipboard", it)
    }
}

/** Prefer Gmail for hosted “view online” links (plain text only — no PDF attachment). */
private fun launchHostedLinkEmailToGmail(
    context: Context,
    activity: Activity,
    to: String,
    subject: String,
    bodyText: String
): Boolean {
    // Resolved once and reused for all six variants of every package.
    val copy = OutboundCommBcc.resolveCopyEmail()
    // Only installed GMAIL_PACKAGES entries are used, each with six compose forms. There is no
    // chooser and no unpinned try, so a false result lets callers continue their own cascade.
    for (pkg in GMAIL_PACKAGES) {
        if (!isPackageInstalled(context, pkg)) continue
        // Each compose form is tried pinned to this Gmail package until one launches.
        val intents = listOf(
            buildRfc822SendIntent(to, subject, bodyText, copy),
            buildSendToWithCopyExtrasIntent(to, subject, bodyText, copy),
            buildMailtoQueryRecipientsIntent(to, subject, bodyText, copy),
            buildMailtoSendToIntent(to, subject, bodyText, copy),
            buildMailtoExtrasSendToIntent(to, subject, bodyText, copy),
            buildMailtoUriOnlySendToIntent(to, subject, bodyText, copy)
        )
        for (intent in intents) {
            val pinned = Intent(intent).setPackage(pkg)
            if (launchEmailIntentDirect(activity, pinned)) return true
        }
    }
    return false
}

/**
 * Sends hosted quote as **plain-text** email with the public view link (no PDF file).
 */
fun Context.launchHostedLinkQuoteEmail(
    recipientEmail: String,
    subject: String,
    bodyText: String,
    chooserTitle: String,
    viewUrl: String = ""
): QuoteEmailHandoffOutcome {
    // When viewUrl is blank, a link is rebuilt from a token found in the body. With no token, url
    // stays empty.
    val url = viewUrl.trim().ifBlank {
        HostedDocumentViewUrl.extractToken(bodyText)?.let { "https://docs.example/q/v/$it" } ?: ""
    }
    // setPrimaryClip replaces the previous clip, so when both the link and the body are present,
    // the body is what remains on the clipboard.
    if (url.isNotEmpty()) {
        copyHostedViewUrlToClipboard(this, url)
    }
    if (bodyText.isNotBlank()) {
        copyQuoteEmailBodyToClipboard(this, bodyText)
    }
    // Without a host activity the result is MailtoOnly if a link was found, or Failed otherwise.
    // This happens before the recipient is checked.
    val activity = resolveEmailComposeActivity(this) ?: return when {
        url.isNotEmpty() -> QuoteEmailHandoffOutcome.MailtoOnly
        else -> QuoteEmailHandoffOutcome.Failed
    }
    val to = recipientEmail.trim()
    // A blank recipient fails here even though the clipboard has already been written.
    if (to.isEmpty()) {
        return QuoteEmailHandoffOutcome.Failed
    }
    // Order: pinned with the full body, then pinned with the bare link as the body when it
    // differs, then the general cascade, then a chooser-only last resort.
    if (launchHostedLinkEmailToGmail(this, activity, to, subject, bodyText)) {
        return QuoteEmailHandoffOutcome.LinkDelivered
    }
    if (url.isNotEmpty() && url != bodyText.trim() &&
        launchHostedLinkEmailToGmail(this, activity, to, subject, url)
    ) {
        return QuoteEmailHandoffOutcome.LinkDelivered
    }
    val copy = OutboundCommBcc.resolveCopyEmail()
    val attempts = listOf(
        buildMailtoQueryRecipientsIntent(to, subject, bodyText, copy),
        buildSendToWithCopyExtrasIntent(to, subject, bodyText, copy),
        buildRfc822SendIntent(to, subject, bodyText, copy),
        buildMailtoSendToIntent(to, subject, bodyText, copy),
        buildMailtoExtrasSendToIntent(to, subject, bodyText, copy)
    )
    if (launchEmailWithAttempts(this, activity, attempts, chooserTitle)) {
        return QuoteEmailHandoffOutcome.LinkDelivered
    }
    // Same RFC822 form as the third attempt, offered only through a chooser and only when a
    // handler resolves.
    val minimal = buildRfc822SendIntent(to, subject, bodyText, copy)
    if (queryIntentHandlers(packageManager, minimal).isNotEmpty() &&
        launchEmailIntentWithChooser(activity, minimal, chooserTitle)
    ) {
        return QuoteEmailHandoffOutcome.LinkDelivered
    }
    return QuoteEmailHandoffOutcome.Failed
}

/**
 * Opens Gmail, Outlook, or chooser with the quote/invoice PDF attached (Gmail first).
 * On failure, opens mailto with manual-attach instructions (see [QuoteEmailHandoffOutcome]).
 */
fun Context.launchPdfQuoteEmail(
    pdfFile: File,
    recipientEmail: String,
    subject: String,
    bodyText: String,
    chooserTitle: String,
    kind: CustomerEmailKind = CustomerEmailKind.QUOTE
): QuoteEmailHandoffOutcome {
    // Returns Failed before touching the file when there is no host activity.
    val activity = resolveEmailComposeActivity(this) ?: return QuoteEmailHandoffOutcome.Failed
    val to = recipientEmail.trim()
    // Sanitized file name, or "quote.pdf" as the default, used as the ClipData label.
    val streamLabel = ShareFileNames.sanitizeShareFileName(pdfFile.name, "quote.pdf")
    // When no shareable URI exists, the fallback gets an empty body, so the email contains only
    // the manual-attach note.
    val uri = preparePdfShareUri(this, pdfFile) ?: run {
        return launchQuoteMailtoFallback(activity, to, subject, bodyText = "", chooserTitle, kind)
    }

    val attempts = buildPdfEmailIntentAttempts(this, uri, streamLabel, to, subject, bodyText)

    // First pass pins every attempt to each installed GMAIL_PACKAGES entry. The second pass
    // retries the same attempts unpinned, with the wider handler cascade inside launchPdfAttempt.
    for (pkg in GMAIL_PACKAGES) {
        if (!isPackageInstalled(this, pkg)) continue
        for (base in attempts) {
            val gmailIntent = Intent(base).setPackage(pkg)
            if (launchPdfAttempt(this, uri, activity, chooserTitle, gmailIntent)) {
                return QuoteEmailHandoffOutcome.PdfAttached
            }
        }
    }

    for (base in attempts) {
        if (launchPdfAttempt(this, uri, activity, chooserTitle, base)) {
            return QuoteEmailHandoffOutcome.PdfAttached
        }
    }

    return launchQuoteMailtoFallback(activity, to, subject, bodyText = "", chooserTitle, kind)
}

/**
 * Adds the read-grant flag to the passed intent itself, grants the URI to candidate handlers, then
 * tries pinned EMAIL_APP_PACKAGES copies, the intent directly, and a chooser only when a handler
 * resolves.
 */
private fun launchPdfAttempt(
    context: Context,
    uri: Uri,
    activity: Activity,
    chooserTitle: String,
    intent: Intent
): Boolean {
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    grantStreamReadToHandlers(context, uri, intent)
    for (pkg in EMAIL_APP_PACKAGES) {
        if (isPackageInstalled(context, pkg)) {
            val pinned = Intent(intent).setPackage(pkg)
            if (launchEmailIntentDirect(activity, pinned)) return true
        }
    }
    if (launchEmailIntentDirect(activity, intent)) return true
    return queryIntentHandlers(context.packageManager, intent).isNotEmpty() &&
        launchEmailIntentWithChooser(activity, intent, chooserTitle)
}

/**
 * Opens an email app pre-filled; user must attach the PDF manually (typically from SolsaZa/Downloads).
 */
fun launchQuoteMailtoFallback(
    activity: Activity,
    recipientEmail: String,
    subject: String,
    bodyText: String,
    chooserTitle: String,
    kind: CustomerEmailKind = CustomerEmailKind.QUOTE
): QuoteEmailHandoffOutcome {
    // When this activity cannot launch, the function retries once with the resumed main activity,
    // but only if that one passes the same check; otherwise it returns Failed. The retry cannot
    // recurse again because the resolved activity is already alive.
    if (!activity.isAliveForExternalLaunch()) {
        val resolved = (activity.applicationContext as? SolsaZaApp)?.resumedMainActivity()
            ?.takeIf { it.isAliveForExternalLaunch() } ?: return QuoteEmailHandoffOutcome.Failed
        return launchQuoteMailtoFallback(resolved, recipientEmail, subject, bodyText, chooserTitle, kind)
    }
    // The note starts with the document word for kind, so invoices and quotes get matching
    // wording.
    val docWord = FinancialDocumentNumbers.deliveryDocWord(kind)
    val note = "$docWord PDF could not be attached automatically. " +
        "Tap the paperclip in Gmail, choose Attach file, then open Downloads or Files and select the PDF from SolsaZa, " +
        "or try Send again from the app."
    // Example: body "Hi" becomes "Hi", a blank line, then the note. A blank body yields the note
    // alone.
    val body = buildString {
        if (bodyText.isNotBlank()) {
            append(bodyText.trim())
            append("\n\n")
        }
        append(note)
    }
    val copy = OutboundCommBcc.resolveCopyEmail()
    // The full body, including the note, goes to the clipboard before any launch, so it can still
    // be pasted if prefill is lost.
    copyQuoteEmailBodyToClipboard(activity, body)
    // The recipient is trimmed for this pinned try, but the later attempts receive recipientEmail
    // as passed.
    if (launchHostedLinkEmailToGmail(activity, activity, recipientEmail.trim(), subject, body)) {
        return QuoteEmailHandoffOutcome.MailtoOnly
    }
    val attempts = listOf(
        buildMailtoQueryRecipientsIntent(recipientEmail, subject, body, copy),
        buildSendToWithCopyExtrasIntent(recipientEmail, subject, body, copy),
        buildRfc822SendIntent(recipientEmail, subject, body, copy),
        buildMailtoSendToIntent(recipientEmail, subject, body, copy),
        buildMailtoExtrasSendToIntent(recipientEmail, subject, body, copy)
    )
    // Any successful launch counts as MailtoOnly, because no attachment is ever included on this
    // path.
    return if (launchEmailWithAttempts(activity, activity, attempts, chooserTitle)) {
        QuoteEmailHandoffOutcome.MailtoOnly
    } else {
        QuoteEmailHandoffOutcome.Failed
    }
}

/**
 * Launches [intent] (e.g. ACTION_SEND) with the default handler when one resolves, or the only
 * handler when there is exactly one; otherwise ACTION_CHOOSER with [chooserFallbackTitle].
 *
 * @param alwaysChooser When true, skip direct launch and use the system chooser, retrying other MIME types for stream shares.
 */
fun Context.startSendIntentPreferDefaultHandler(
    intent: Intent,
    chooserFallbackTitle: String,
    alwaysChooser: Boolean = false
): Boolean {
    // With no host, every launch gets FLAG_ACTIVITY_NEW_TASK from the current context. A host that
    // fails isAliveForExternalLaunch returns false with nothing launched.
    val host = findHostActivity()
    val launchCtx: Context = host ?: this
    if (host == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    else if (!host.isAliveForExternalLaunch()) return false

    // The chooser copies the target's read-grant flag. Without a host, only
    // ActivityNotFoundException and SecurityException are turned into false.
    fun launchChooser(forIntent: Intent): Boolean {
        val chooser = Intent.createChooser(forIntent, chooserFallbackTitle)
        if (host == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (forIntent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) {
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return if (host != null) launchExternalComposeIntent(host, chooser)
        else try {
            launchCtx.startActivity(chooser)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    // Without a host, FLAG_ACTIVITY_NEW_TASK is added to the target instance itself before
    // startActivity.
    fun launchResolved(target: Intent): Boolean {
        if (host != null) return launchExternalComposeIntent(host, target)
        return try {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launchCtx.startActivity(target)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    if (alwaysChooser) {
        if (launchChooser(intent)) return true
        @Suppress("DEPRECATION")
        val stream = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri ?: return false
        for (fallbackType in listOf("message/rfc822", "application/pdf", "text/plain", "*/*")) {
            if (fallbackType == intent.type) continue
            val fallback = Intent(intent).apply {
                type = fallbackType
            }
            if (launchChooser(fallback)) return true
        }
        return false
    }

    val pm = this.packageManager
    @Suppress("DEPRECATION")
    val flags = PackageManager.MATCH_ALL
    // No matching activity at all returns false without showing a chooser.
    val all = pm.queryIntentActivities(intent, flags)
    if (all.isEmpty()) return false
    // When a default handler resolves, the original intent is launched. A single handler is
    // targeted by explicit class, with a chooser if that launch fails. Several handlers with no
    // default go straight to the chooser.
    val defaultHandler = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    if (defaultHandler != null && launchResolved(intent)) return true
    if (all.size == 1) {
        val ri = all[0]
        val targeted = Intent(intent).setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
        return launchResolved(targeted) || launchChooser(intent)
    }
    return launchChooser(intent)
}

/**
 * For .txt / .csv exports: FileProvider + ACTION_SEND. Uses the **default** communication app when
 * one is set; otherwise a chooser limited to packages that handle the export MIME type.
 */
fun launchTextExportShare(
    context: Context,
    fileName: String,
    content: String,
    chooserTitle: String = "Export data..."
): Boolean {
    return try {
        // Writes the content to cacheDir/exports under the sanitized name, overwriting any earlier
        // export of that name. The MIME type comes from the unsanitized fileName suffix. Any
        // exception is logged and returns false.
        val exportDir = File(context.cacheDir, "exports").also { it.mkdirs() }
        val safeName = ShareFileNames.sanitizeShareFileName(fileName, "export.txt")
        val exportFile = File(exportDir, safeName).apply { writeText(content) }
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, exportFile)
        val mime = if (fileName.endsWith(".csv", ignoreCase = true)) "text/csv" else "text/plain"
        val share = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startSendIntentPreferDefaultHandler(share, chooserTitle, alwaysChooser = false)
    } catch (e: Exception) {
        AppLog.logFailure("ShareEngine", "Text export share failed", e)
        false
    }
}

/** Profile email when it is set and valid, otherwise empty. */
private fun profileEmailForHandoffToField(): String {
    // The trimmed profile email must pass EmailValidation; otherwise the result is empty, and the
    // caller then leaves out EXTRA_EMAIL.
    val profileEc = ProfileManager.profile.email.trim()
    return if (profileEc.isNotEmpty() && EmailValidation.isValid(profileEc)) profileEc else ""
}

/**
 * Client data export: prefill only (no auto-send).
 * Default communication app when set; otherwise chooser filtered to handlers for [mimeType].
 */
fun Context.shareClientDataExport(
    streamUri: Uri,
    mimeType: String,
    chooserFallbackTitle: String,
    subject: String? = null
): Boolean {
    // Prefills the recipient with the user's own valid profile email and sets the subject only
    // when it is non-blank after trimming. The launch goes through the default-handler path, never
    // forcing a chooser.
    val share = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, streamUri)
        profileEmailForHandoffToField().takeIf { it.isNotEmpty() }?.let {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(it))
        }
        subject?.trim()?.takeIf { it.isNotEmpty() }?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return startSendIntentPreferDefaultHandler(share, chooserFallbackTitle, alwaysChooser = false)
}
