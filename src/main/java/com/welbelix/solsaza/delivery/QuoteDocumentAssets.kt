/*
 * Builds quote document HTML for hosted upload and for PDF printing, together with an optional
 * separate logo payload. For hosted upload, buildHostedUploadPackage first picks the first
 * rendered variant that fits the character limit, trying leaner variants in turn. It then settles
 * the logo in one of three ways: strip inline logo blocks when a separate payload exists, embed a
 * data URI inline, or strip the logo as a last resort. Every logo decision is gated by
 * shouldShowLogoOnDocument and reads shared state from ProfileManager.profile and JobPhotoStorage.
 * Failure paths write a short hint string into Nivo78DocHostRuntime.lastHostedUploadFailureHint
 * before returning null.
 */
package com.welbelix.solsaza.delivery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.welbelix.solsaza.JobPhotoStorage
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.DocumentLogoHtml
import com.solsaza.logic.export.HostedLogoUpload
import com.solsaza.logic.export.HtmlDocumentImageSrc
import com.solsaza.logic.export.QuoteDocumentRenderRequest
import com.solsaza.logic.export.QuoteDocumentRenderer
import com.solsaza.logic.financial.FinancialDocumentNumbers
import com.solsaza.network.Nivo78DocHostRuntime
import java.io.File

/**
 * Shared HTML preparation for quote document exports and delivery.
 */
object QuoteDocumentAssets {
    /** Largest HTML length accepted for hosted upload. */
    private const val MAX_HOSTED_HTML_CHARS = 2_097_152

    /**
     * Result of a successful package build; when logo is non-null, html has had its inline logo
     * blocks stripped, because the image travels in the separate payload.
     */
    data class HostedUploadPackage(
        val html: String,
        val logo: HostedLogoUpload?,
    )

    /**
     * Returns null and sets the hint "package_build_failed" when no render fits or every logo
     * strategy yields null; a "logo_embed_failed" hint set by an inline attempt stays in place if
     * a later stripped fallback succeeds.
     */
    fun buildHostedUploadPackage(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        displayDateLabel: String,
        includeApprovalPackFooter: Boolean,
        initialHtml: String,
    ): HostedUploadPackage? {
        val app = context.applicationContext
        /**
         * With preferLeanHtml the first candidate is a render with omitLogo = true, so the fitted
         * HTML usually has no inline logo image; the logo is added back below.
         */
        val fittedHtml = fitHtmlForHostedUpload(
            app,
            quote,
            client,
            kind,
            displayDateLabel,
            includeApprovalPackFooter,
            initialHtml,
            preferLeanHtml = true,
        ) ?: run {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "package_build_failed"
            return null
        }
        val logo = buildHostedLogoUploadPayload(app, quote)
        /**
         * Fallback order: with a payload, strip the inline blocks, else strip via
         * hostedHtmlWithoutLogo; without a payload, try the inline data URI route and finally the
         * stripped HTML.
         */
        val finalHtml = when {
            logo != null -> prepareHostedHtmlForUpload(app, quote, fittedHtml, true)
                ?: hostedHtmlWithoutLogo(app, quote, fittedHtml)
            else -> prepareHostedHtmlForUpload(app, quote, fittedHtml, false)
                ?: prepareHostedHtmlWithInlineLogo(app, quote, fittedHtml)
                ?: hostedHtmlWithoutLogo(app, quote, fittedHtml)
        } ?: run {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "package_build_failed"
            return null
        }
        return HostedUploadPackage(html = finalHtml, logo = logo)
    }

    /**
     * Strips inline logo blocks only while the logo is shown; otherwise it returns the HTML
     * unchanged. Both the input and the result must be within MAX_HOSTED_HTML_CHARS, or the method
     * returns null.
     */
    private fun hostedHtmlWithoutLogo(
        context: Context,
        quote: Quote,
        html: String,
    ): String? {
        if (html.length > MAX_HOSTED_HTML_CHARS) return null
        val stripped = when {
            shouldShowLogoOnDocument(quote) -> DocumentLogoHtml.stripInlineLogoBlocks(html)
            else -> html
        }
        return stripped.takeIf { it.length <= MAX_HOSTED_HTML_CHARS }
    }

    /**
     * Returns null when the logo is hidden, no readable file exists, decoding or encoding fails,
     * or the bytes are empty or exceed 512 * 1024 = 524,288.
     */
    fun buildHostedLogoUploadPayload(
        context: Context,
        quote: Quote,
    ): HostedLogoUpload? {
        if (!shouldShowLogoOnDocument(quote)) return null
        val file = resolveBusinessLogoFileForDocuments(context)
            ?.takeIf { it.isFile && it.canRead() }
            ?: return null
        val bytes = encodeHostedLogoUploadBytes(context, file) ?: return null
        val maxRaw = 512 * 1024
        if (bytes.isEmpty() || bytes.size > maxRaw) return null
        // The MIME type is chosen by byte prefix first, then by file extension (case-insensitive,
        // so "logo.JPG" yields image/jpeg when neither prefix matches), and defaults to image/png.
        val mime = when {
            startsWith(bytes, PngMagic) -> "image/png"
            startsWith(bytes, JpegMagic) -> "image/jpeg"
            file.name.endsWith(".jpg", ignoreCase = true) -> "image/jpeg"
            file.name.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
            else -> "image/png"
        }
        // NO_WRAP produces a single Base64 line with no line terminators.
        return HostedLogoUpload(
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP),
            mimeType = mime,
        )
    }

    private val PngMagic = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
    private val JpegMagic = byteArrayOf(0xFF.toByte(), 0xD8.toByte())

    /**
     * The length check runs first, so the loop never indexes past a shorter value array; an empty
     * prefix always matches.
     */
    private fun startsWith(value: ByteArray, prefix: ByteArray): Boolean {
        if (value.size < prefix.size) return false
        prefix.indices.forEach { index ->
            if (value[index] != prefix[index]) return false
        }
        return true
    }

    /**
     * Returns null when BitmapFactory cannot decode the file. The encoder cap of 840 px edge and
     * 524,288 bytes equals maxRaw checked by the caller. The finally block recycles the bitmap
     * even if encoding throws.
     */
    private fun encodeHostedLogoUploadBytes(context: Context, file: File): ByteArray? {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inPremultiplied = true
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
        return try {
            DocumentImageEncoding.encodeHostedLogoUploadPngBytes(
                bitmap = bitmap,
                maxEdgePx = 840,
                maxBytes = 512 * 1024,
            )
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Tries progressively leaner renders until the HTML fits the hosted upload size limit.
     */
    fun fitHtmlForHostedUpload(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        displayDateLabel: String,
        includeApprovalPackFooter: Boolean,
        initialHtml: String,
        preferLeanHtml: Boolean = false,
    ): String? {
        val app = context.applicationContext
        if (preferLeanHtml) {
            // This lean render passes omitLogo = true, and renderHtml rethrows failures for
            // omitLogo, so an exception here reaches the caller instead of moving on to the next
            // candidate.
            acceptFittedHtml(
                renderHtml(
                    app,
                    quote,
                    client,
                    kind,
                    displayDateLabel,
                    includeApprovalPackFooter,
                    omitLogo = true,
                    compactLogo = false,
                    ultraCompactLogo = false,
                ),
            )?.let { return it }
        }
        // The caller's HTML is accepted as is when it fits, without rendering again; only oversize
        // HTML triggers the compact and ultra-compact renders.
        acceptFittedHtml(initialHtml)?.let { return it }
        val compact = renderHtml(
            app,
            quote,
            client,
            kind,
            displayDateLabel,
            includeApprovalPackFooter,
            omitLogo = false,
            compactLogo = true,
            ultraCompactLogo = false,
        )
        acceptFittedHtml(compact)?.let { return it }
        val ultraCompact = renderHtml(
            app,
            quote,
            client,
            kind,
            displayDateLabel,
            includeApprovalPackFooter,
            omitLogo = false,
            compactLogo = true,
            ultraCompactLogo = true,
        )
        // Returns null only when all candidates, including ultra-compact, exceed the limit.
        acceptFittedHtml(ultraCompact)?.let { return it }
        return null
    }

    /**
     * The limit is measured in String.length (UTF-16 chars), not encoded bytes, so non-ASCII text
     * can occupy more bytes than the count suggests.
     */
    private fun acceptFittedHtml(candidate: String): String? =
        candidate.takeIf { it.length <= MAX_HOSTED_HTML_CHARS }

    /**
     * Strips inline logo blocks when the logo is hidden or will be uploaded separately; otherwise
     * it delegates to the inline data URI path. It returns null for oversize input or output.
     */
    fun prepareHostedHtmlForUpload(
        context: Context,
        quote: Quote,
        html: String,
        separateLogoUpload: Boolean,
    ): String? {
        if (html.length > MAX_HOSTED_HTML_CHARS) return null
        if (!shouldShowLogoOnDocument(quote)) {
            return DocumentLogoHtml.stripInlineLogoBlocks(html).takeIf { it.length <= MAX_HOSTED_HTML_CHARS }
        }
        return when {
            separateLogoUpload -> DocumentLogoHtml.stripInlineLogoBlocks(html).takeIf { it.length <= MAX_HOSTED_HTML_CHARS }
            else -> prepareHostedHtmlWithInlineLogo(context, quote, html)
        }
    }

    /** Small inline logo fallback when separate logo upload is unavailable. */
    fun prepareHostedHtmlWithInlineLogo(context: Context, quote: Quote, html: String): String? {
        // Returns the HTML unchanged when the logo is hidden, already embedded, or no file and no
        // data URI exist; otherwise it injects a data URI and verifies the result.
        if (html.length > MAX_HOSTED_HTML_CHARS) return null
        if (!shouldShowLogoOnDocument(quote)) return html
        if (DocumentLogoHtml.hasEmbeddedLogo(html)) return html
        val logoFile = resolveBusinessLogoFileForDocuments(context)
        val logoUri = resolveHostedInlineLogoDataUri(context)
        // A logo file that exists but cannot be encoded is treated as a failure, with a hint,
        // instead of silently sending the document without its logo.
        if (logoFile != null && logoUri == null) {
            Nivo78DocHostRuntime.lastHostedUploadFailureHint = "logo_embed_failed"
            return null
        }
        logoUri ?: return html
        val updated = DocumentLogoHtml.injectLogo(html, logoUri)
        // injectLogo output is rechecked with hasEmbeddedLogo. Without a file this is not an error
        // and the original HTML is kept; with a file the method fails with "logo_embed_failed".
        if (!DocumentLogoHtml.hasEmbeddedLogo(updated)) {
            if (logoFile != null) {
                Nivo78DocHostRuntime.lastHostedUploadFailureHint = "logo_embed_failed"
                return null
            }
            return html
        }
        // An oversize injected result returns null without setting a hint.
        return if (updated.length <= MAX_HOSTED_HTML_CHARS) updated else null
    }

    /**
     * Same behaviour as prepareHostedHtmlWithInlineLogo under another name.
     */
    fun prepareHostedHtmlWithLogo(context: Context, quote: Quote, html: String): String? =
        prepareHostedHtmlWithInlineLogo(context, quote, html)

    /**
     * Unlike the hosted variants, it applies no size limit and never returns null; when no data
     * URI can be produced, the HTML comes back unchanged.
     */
    fun ensureLogoEmbeddedInHtml(context: Context, quote: Quote, html: String): String {
        if (!shouldShowLogoOnDocument(quote)) return html
        if (DocumentLogoHtml.hasEmbeddedLogo(html)) return html
        val logoUri = resolveHostedInlineLogoDataUri(context)
            ?: resolveDocumentLogoDataUriForDelivery(context, quote)
            ?: return html
        return DocumentLogoHtml.injectLogo(html, logoUri)
    }

    /**
     * Calls reconcileStoredBusinessLogoPath before looking up the file for the current
     * ProfileManager.profile; buildRenderRequest and resolveHostedInlineLogoDataUri follow the
     * same order.
     */
    fun resolveBusinessLogoFileForDocuments(context: Context): File? {
        val app = context.applicationContext
        JobPhotoStorage.reconcileStoredBusinessLogoPath(app)
        return JobPhotoStorage.businessLogoFileWhenPathSet(app, ProfileManager.profile)
    }

    /**
     * A non-null quote override wins: showLogoOverride = false hides the logo even if the profile
     * enables it, while null falls back to the profile setting.
     */
    fun shouldShowLogoOnDocument(quote: Quote): Boolean {
        val businessProfile = ProfileManager.profile
        return quote.showLogoOverride ?: businessProfile.showLogoOnDocuments
    }

    /**
     * The logo file is looked up and passed on only when the logo is shown; the HTML first goes
     * through prepareForWebViewPrint before packaging.
     */
    fun packageHtmlForPdf(
        context: Context,
        quote: Quote,
        html: String,
        workDir: File,
    ): DocumentWebViewHtml.PackagedHtml {
        val showLogo = shouldShowLogoOnDocument(quote)
        val logoFile = when {
            showLogo -> resolveBusinessLogoFileForDocuments(context)
            else -> null
        }
        return DocumentWebViewHtml.packageForWebView(
            workDir,
            PdfHtmlSharpness.prepareForWebViewPrint(html),
            logoFile,
            showLogo,
        )
    }

    fun buildRenderRequest(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        displayDateLabel: String,
        includeApprovalPackFooter: Boolean,
        omitLogo: Boolean = false,
        compactLogo: Boolean = false,
        ultraCompactLogo: Boolean = false,
    ): QuoteDocumentRenderRequest {
        val app = context.applicationContext
        JobPhotoStorage.reconcileStoredBusinessLogoPath(app)
        val businessProfile = ProfileManager.profile
        val showLogo = shouldShowLogoOnDocument(quote)
        val logoRequested = showLogo && !omitLogo
        // Billing documents default to compact. For example, a billing kind with compactLogo =
        // false and ultraCompactLogo = false gives wantCompact = true, while ultraCompactLogo =
        // true with compactLogo = false gives false.
        val wantCompact = compactLogo || (
            FinancialDocumentNumbers.isBillingDocument(kind) && !ultraCompactLogo
        )
        // Data URI chain: the hosted inline encoding first, then the requested size, then the most
        // compact size. The result stays null when the logo is not requested or every attempt
        // fails.
        val logoDataUri = when {
            !logoRequested -> null
            else -> resolveHostedInlineLogoDataUri(app)
                ?: resolveDocumentLogoDataUri(
                    app,
                    businessProfile,
                    compact = wantCompact,
                    ultraCompact = ultraCompactLogo,
                )
                ?: resolveDocumentLogoDataUri(
                    app,
                    businessProfile,
                    compact = true,
                    ultraCompact = true,
                )
        }
        // showLogoInDocument needs both the request and a non-blank URI. emitLogoAnchor keeps the
        // user setting even when the logo is omitted for size.
        val logoConfigured = !logoDataUri.isNullOrBlank()
        return QuoteDocumentRenderRequest(
            quote = quote,
            client = client,
            kind = kind,
            displayDateLabel = displayDateLabel,
            includeApprovalPackFooter = includeApprovalPackFooter,
            logoImageSrc = logoDataUri,
            showLogoInDocument = logoRequested && logoConfigured,
            emitLogoAnchor = showLogo,
        )
    }

    /**
     * Returns null when no logo file is set. It tries the hosted encoder with the file and a
     * possibly null bitmap, then file encoding at ultra-compact size, then at full size. The
     * bitmap is recycled on every return path.
     */
    private fun resolveHostedInlineLogoDataUri(context: Context): String? {
        val app = context.applicationContext
        JobPhotoStorage.reconcileStoredBusinessLogoPath(app)
        val businessProfile = ProfileManager.profile
        val logoFile = JobPhotoStorage.businessLogoFileWhenPathSet(app, businessProfile) ?: return null
        val logoBitmap = JobPhotoStorage.businessLogoBitmapFromFile(app, businessProfile)
        try {
            DocumentImageEncoding.encodeForHostedDocumentLogo(logoFile, logoBitmap)?.let { encoded ->
                sanitizeLogoUri(encoded)?.let { return it }
            }
            encodeAndSanitizeLogoFile(logoFile, compact = true, ultraCompact = true)?.let { return it }
            return encodeAndSanitizeLogoFile(logoFile, compact = false, ultraCompact = false)?.let { return it }
        } finally {
            logoBitmap?.recycle()
        }
    }

    /**
     * Adds only the show-logo gate before the hosted inline encoding.
     */
    private fun resolveDocumentLogoDataUriForDelivery(context: Context, quote: Quote): String? {
        if (!shouldShowLogoOnDocument(quote)) return null
        return resolveHostedInlineLogoDataUri(context)
    }

    /**
     * Tries file encoding across logoEncodeAttempts, then bitmap PNG, then bitmap JPEG, in the
     * same size order. Any exception becomes null through runCatching, and return@runCatching
     * leaves from inside forEach.
     */
    private fun resolveDocumentLogoDataUri(
        context: Context,
        profile: BusinessProfile,
        compact: Boolean,
        ultraCompact: Boolean,
    ): String? = runCatching {
        JobPhotoStorage.businessLogoFileWhenPathSet(context, profile)?.let { file ->
            logoEncodeAttempts(compact, ultraCompact).forEach { (compactAttempt, ultraCompactAttempt) ->
                encodeAndSanitizeLogoFile(file, compactAttempt, ultraCompactAttempt)?.let { return@runCatching it }
            }
        }
        val bitmap = JobPhotoStorage.businessLogoBitmapFromFile(context, profile)
            ?: return@runCatching null
        try {
            logoEncodeAttempts(compact, ultraCompact).forEach { (compactAttempt, ultraCompactAttempt) ->
                DocumentImageEncoding.encodeDocumentLogoBitmap(
                    bitmap = bitmap,
                    compact = compactAttempt,
                    ultraCompact = ultraCompactAttempt,
                )?.let { encoded ->
                    sanitizeLogoUri(encoded)?.let { return@runCatching it }
                }
            }
            logoEncodeAttempts(compact, ultraCompact).forEach { (compactAttempt, ultraCompactAttempt) ->
                DocumentImageEncoding.encodeDocumentLogoBitmapAsJpeg(
                    bitmap = bitmap,
                    compact = compactAttempt,
                    ultraCompact = ultraCompactAttempt,
                )?.let { encoded ->
                    sanitizeLogoUri(encoded)?.let { return@runCatching it }
                }
            }
            null
        } finally {
            // Recycles the bitmap after every outcome, including the early returns from inside the
            // loops.
            bitmap.recycle()
        }
    }.getOrNull()

    /**
     * The requested pair comes first, then fixed fallbacks, with duplicates removed. For example,
     * (true, false) yields [(true, false), (true, true), (false, false)], while (false, true)
     * yields all four pairs.
     */
    private fun logoEncodeAttempts(
        compact: Boolean,
        ultraCompact: Boolean,
    ): List<Pair<Boolean, Boolean>> =
        listOf(
            compact to ultraCompact,
            true to false,
            true to true,
            false to false,
        ).distinct()

    /**
     * When the sized encoding or its sanitizing gives null, this falls back to
     * encodeLogoFileBytesFallback, whose output is also sanitized.
     */
    private fun encodeAndSanitizeLogoFile(file: File, compact: Boolean, ultraCompact: Boolean): String? {
        DocumentImageEncoding.encodeLogoFileForDocument(
            file = file,
            compact = compact,
            ultraCompact = ultraCompact,
        )?.let { encoded ->
            sanitizeLogoUri(encoded)?.let { return it }
        }
        return DocumentImageEncoding.encodeLogoFileBytesFallback(file)?.let { sanitizeLogoUri(it) }
    }

    /**
     * Every logo data URI passes through this check before use; a null result makes the caller try
     * its next encoding.
     */
    private fun sanitizeLogoUri(raw: String): String? =
        HtmlDocumentImageSrc.sanitizeImageDataUriForHtmlAttribute(raw)

    /**
     * Renders a prepared request directly, without the retry-on-failure logic of the
     * parameter-based overload.
     */
    fun renderHtml(context: Context, request: QuoteDocumentRenderRequest): String =
        QuoteDocumentRenderer.render(request)

    fun renderHtmlForPdfDelivery(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        displayDateLabel: String,
        includeApprovalPackFooter: Boolean,
    ): String {
        // When a logo file exists and is shown, the inline image is omitted; packageHtmlForPdf
        // passes that file separately to packageForWebView.
        val useSidecarLogo =
            shouldShowLogoOnDocument(quote) && resolveBusinessLogoFileForDocuments(context) != null
        return renderHtml(
            context = context,
            quote = quote,
            client = client,
            kind = kind,
            displayDateLabel = displayDateLabel,
            includeApprovalPackFooter = includeApprovalPackFooter,
            omitLogo = useSidecarLogo,
            compactLogo = true,
            ultraCompactLogo = false,
        )
    }

    fun renderHtml(
        context: Context,
        quote: Quote,
        client: BusinessClient?,
        kind: CustomerEmailKind,
        displayDateLabel: String,
        includeApprovalPackFooter: Boolean,
        omitLogo: Boolean = false,
        compactLogo: Boolean = false,
        ultraCompactLogo: Boolean = false,
    ): String {
        val app = context.applicationContext
        // On failure, omitLogo and ultraCompactLogo renders rethrow; compact retries as
        // ultra-compact, and the default retries as compact. A default call therefore makes at
        // most three attempts (default, compact, ultra-compact) before the last error propagates.
        return runCatching {
            renderHtml(
                app,
                buildRenderRequest(
                    app, quote, client, kind, displayDateLabel, includeApprovalPackFooter,
                    omitLogo = omitLogo,
                    compactLogo = compactLogo,
                    ultraCompactLogo = ultraCompactLogo,
                ),
            )
        }.getOrElse { err ->
            when {
                omitLogo -> throw err
                ultraCompactLogo -> throw err
                compactLogo ->
                    renderHtml(
                        app,
                        quote,
                        client,
                        kind,
                        displayDateLabel,
                        includeApprovalPackFooter,
                        omitLogo = false,
                        compactLogo = true,
                        ultraCompactLogo = true,
                    )
                else ->
                    renderHtml(
                        app,
                        quote,
                        client,
                        kind,
                        displayDateLabel,
                        includeApprovalPackFooter,
                        omitLogo = false,
                        compactLogo = true,
                        ultraCompactLogo = false,
                    )
            }
        }
    }

}
