package com.solsaza.logic.export

/**
 * MIME types accepted for a logo in hosted documents (JPEG/PNG).
 */
object HostedDocumentLogo {
    /**
     * These match the two data URI prefixes allowed in HtmlDocumentImageSrc.
     */
    const val MIME_JPEG = "image/jpeg"
    const val MIME_PNG = "image/png"
}
