/*
 * Builds, detects, inserts and removes the logo markup of HTML documents. buildLogoImgBlock wraps
 * a sanitized image source in two nested styled divs around an img with
 * DocumentQuoteTheme.LOGO_IMG_CLASS. EMBEDDED_LOGO_IMG matches that same class, so hasEmbeddedLogo
 * and stripInlineLogoBlocks find those blocks again. injectLogo places a block at the theme's
 * anchor comment or before the title div.
 */
package com.solsaza.logic.export

object DocumentLogoHtml {

    /**
     * Group 1 captures the src value, and the class attribute must come before src inside the tag
     * or the img is not matched.
     */
    private val EMBEDDED_LOGO_IMG = Regex(
        """<img\b[^>]*\bclass="[^"]*\bn78-doc-logo\b[^"]*"[^>]*\bsrc="([^"]+)"""",
        RegexOption.IGNORE_CASE
    )

    fun hasEmbeddedLogo(html: String): Boolean {
        val src = EMBEDDED_LOGO_IMG.find(html)?.groupValues?.getOrNull(1) ?: return false
        // Only a data:image URI longer than 32 characters counts, so a remote URL or a bare prefix
        // returns false.
        return src.startsWith("data:image/") && src.length > 32
    }

    fun buildLogoImgBlock(
        logoSrc: String,
        alignEnd: Boolean = false,
        inHeaderRow: Boolean = true
    ): String? {
        val safe = HtmlDocumentImageSrc.sanitizeImageDataUriForHtmlAttribute(logoSrc) ?: return null
        val imgAlign = if (alignEnd) "right" else "left"
        return buildString {
            append("<div style=\"")
            append(DocumentQuoteTheme.logoContainerStyle(alignEnd = alignEnd, inHeaderRow = inHeaderRow))
            append("\"><div style=\"")
            append(DocumentQuoteTheme.logoWrapperStyle())
            append("\"><img class=\"")
            append(DocumentQuoteTheme.LOGO_IMG_CLASS)
            append("\" src=\"")
            append(safe)
            append("\" alt=\"Logo\" align=\"")
            append(imgAlign)
            append("\" style=\"")
            append(DocumentQuoteTheme.logoImgStyle(alignEnd))
            append("\"/>")
            append("</div></div>")
        }
    }

    /** Removes each embedded logo with its enclosing div and any outer div this leaves empty, or only the img tag when no enclosing div is found. */
    fun stripInlineLogoBlocks(html: String): String {
        // This gate checks only the first match, so if that src is not a data:image URI, nothing
        // is removed at all.
        if (!hasEmbeddedLogo(html)) return html
        var out = html
        while (true) {
            val match = EMBEDDED_LOGO_IMG.find(out) ?: break
            val imgStart = match.range.first
            val divStart = out.lastIndexOf("<div", imgStart, ignoreCase = true)
            val divEnd = out.indexOf("</div>", match.range.last, ignoreCase = true)
            if (divStart >= 0 && divEnd >= 0) {
                out = out.removeRange(divStart, divEnd + "</div>".length)
                // An outer div that held only the removed block is now empty and goes too.
                val outerStart = out.lastIndexOf("<div", divStart - 1, ignoreCase = true)
                // For buildLogoImgBlock output, the nearest <div before the img is the wrapper, so
                // removing it leaves the container as an opening tag directly followed by </div>,
                // which this check then deletes.
                if (outerStart >= 0 && out.indexOf('>', outerStart) == divStart - 1 &&
                    out.startsWith("</div>", divStart, ignoreCase = true)
                ) {
                    out = out.removeRange(outerStart, divStart + "</div>".length)
                }
                continue
            }
            // With no enclosing div pair, the matched span is cut out so the next find does not
            // return it again.
            out = out.removeRange(match.range)
        }
        return out
    }

    fun injectLogo(html: String, logoSrc: String): String {
        // The block uses the defaults: left-aligned with header-row margin:0. Only the first
        // anchor occurrence is replaced.
        val block = buildLogoImgBlock(logoSrc) ?: return html
        val anchor = DocumentQuoteTheme.LOGO_ANCHOR_HTML
        val anchorIdx = html.indexOf(anchor)
        if (anchorIdx >= 0) {
            return html.substring(0, anchorIdx) + block + html.substring(anchorIdx + anchor.length)
        }
        val titleMarker = "<div style=\"font-size:38px"
        val titleIdx = html.indexOf(titleMarker)
        if (titleIdx < 0) return html
        return html.substring(0, titleIdx) + block + html.substring(titleIdx)
    }
}
