package com.welbelix.solsaza.delivery

import android.util.Base64
import com.solsaza.logic.export.DocumentLogoHtml
import com.solsaza.logic.export.DocumentQuoteTheme
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Packages document HTML for [android.webkit.WebView]: logo via `file://` sidecar + [baseUrl].
 */
object DocumentWebViewHtml {
    private const val SIDECAR_LOGO_FILE = "n78-business-logo.png"
    private const val DEFAULT_BASE_URL = "file:///android_asset/"

    data class PackagedHtml(
        val html: String,
        /** [android.webkit.WebView.loadDataWithBaseURL] base — the work directory when a sidecar logo is used, else the asset root. */
        val baseUrl: String,
        /** Caller should clean up after export when non-null. */
        val workDir: File?,
    )

    /**
     * Prepares HTML for WebView. When no logo, uses asset [baseUrl].
     *
     * With [logoFile], we replace every inlined `data:` logo `src` with a **relative** path to a sidecar PNG
     * next to the document, and load with `file://…/` so Chromium can read the asset.
     *
     * @param allowLogoSidecar When false, never materialize a sidecar.
     */
    fun packageForWebView(
        workDir: File,
        html: String,
        logoFile: File?,
        allowLogoSidecar: Boolean = true,
    ): PackagedHtml {
        /**
         * The directory is created and returned even when no sidecar is written, so the caller can
         * always pass it to cleanup.
         */
        workDir.mkdirs()
        /**
         * A missing, non-regular or zero-length logo file counts as no logo, as does
         * allowLogoSidecar being false.
         */
        val resolvedLogo: File? =
            when {
                !allowLogoSidecar -> null
                logoFile == null -> null
                logoFile.isFile && logoFile.length() > 0L -> logoFile
                else -> null
            }
        /**
         * With no logo the HTML is returned untouched, so any inlined data: logo stays as it is.
         */
        if (resolvedLogo == null) {
            return PackagedHtml(html = html, baseUrl = DEFAULT_BASE_URL, workDir = workDir)
        }
        val dest = File(workDir, SIDECAR_LOGO_FILE)
        /**
         * Any earlier sidecar in the same directory is overwritten.
         */
        FileInputStream(resolvedLogo).use { input -> FileOutputStream(dest).use { output -> input.copyTo(output) } }
        /**
         * If the copy produced an empty file, the original HTML and asset base are used, because a
         * relative src would point at an empty image.
         */
        if (dest.length() <= 0L) {
            return PackagedHtml(html = html, baseUrl = DEFAULT_BASE_URL, workDir = workDir)
        }
        val relativeSrc = SIDECAR_LOGO_FILE
        val out =
            if (LOGO_IMG_DATA_URI_IN_HTML.containsMatchIn(html)) {
                LOGO_IMG_DATA_URI_IN_HTML.replace(html) { m -> "${m.groupValues[1]}$relativeSrc${m.groupValues[3]}" }
            } else {
                injectLogoBlock(html, relativeSrc)
            }
        return PackagedHtml(
            html = out,
            baseUrl = "file://${workDir.absolutePath}/",
            workDir = workDir,
        )
    }

    /**
     * Deletes the sidecar together with the directory. A null directory does nothing.
     */
    fun cleanup(workDir: File?) {
        workDir?.deleteRecursively()
    }

    /**
     * If the template already embedded a logo (`<img class="...n78-doc-logo...">`), swap its `src` to the sidecar file.
     * Otherwise insert a logo block at the logo anchor comment, or else before the title; without either, the HTML is
     * returned unchanged.
     */
    private fun injectLogoBlock(html: String, relativeLogo: String): String {
        if (DocumentLogoHtml.hasEmbeddedLogo(html)) {
            return LOGO_IMG_DATA_URI_IN_HTML.replace(html) { m -> "${m.groupValues[1]}$relativeLogo${m.groupValues[3]}" }
        }
        val block =
            """<div style="${DocumentQuoteTheme.logoContainerStyle(inHeaderRow = true)}"><div style="${DocumentQuoteTheme.logoWrapperStyle()}"><img class="n78-doc-logo" src="$relativeLogo" alt="Logo" align="left" style="${DocumentQuoteTheme.logoImgStyle()}"/></div></div>"""
        val anchor = "<!--N78_DOC_LOGO_ANCHOR-->"
        val idx = html.indexOf(anchor)
        if (idx >= 0) {
            // The anchor comment itself is removed and replaced by the block.
            return html.substring(0, idx) + block + html.substring(idx + anchor.length)
        }
        val titleAnchor = """<div style="font-size:38px"""
        val titleIdx = html.indexOf(titleAnchor)
        if (titleIdx >= 0) {
            // The block goes before the title div, which is kept.
            return html.substring(0, titleIdx) + block + html.substring(titleIdx)
        }
        return html
    }

    /**
     * Only case-sensitive PNG and JPEG base64 prefixes are accepted. Any other prefix, an empty
     * payload or malformed base64 gives null instead of throwing.
     */
    internal fun decodeDataUriToBytes(dataUri: String): ByteArray? {
        val prefixes = listOf("data:image/png;base64,", "data:image/jpeg;base64,")
        val prefix = prefixes.find { dataUri.startsWith(it) } ?: return null
        val encoded = dataUri.substring(prefix.length)
        if (encoded.isEmpty()) {
            return null
        }
        return runCatching { Base64.decode(encoded, Base64.DEFAULT) }.getOrNull()
    }

    /** Matches the logo `<img class="n78-doc-logo">` whose `src` is an inlined PNG/JPEG data URI. */
    private val LOGO_IMG_DATA_URI_IN_HTML =
        Regex(
            """(<img\b(?=[^>]*\bclass="n78-doc-logo")[^>]*\bsrc=")(data:image/(?:png|jpeg);base64,[^"]+)("[^>]*/>)""",
            RegexOption.IGNORE_CASE,
        )
}
