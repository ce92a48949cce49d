package com.solsaza.logic.export

/**
 * Shared guards for `data:image/...;base64` URLs embedded in exported HTML `<img src="...">`.
 */
object HtmlDocumentImageSrc {
    /** Upper bound on the length of an embedded logo data URI. */
    const val MAX_EMBEDDED_LOGO_DATA_URI_CHARS = 4_000_000

    /** Max chars of the Base64 payload after the data URI prefix. */
    private const val MAX_BASE64_CHARS = 4_000_000

    const val JPEG_DATA_URI_PREFIX = "data:image/jpeg;base64,"
    const val PNG_DATA_URI_PREFIX = "data:image/png;base64,"

    /**
     * Returns [prefix] + Base64-only payload when [raw] is an allowed JPEG/PNG data URI, else null.
     * Payload may only hold letters, digits, '+', '/' and '=' so the string is safe to splice
     * inside a double-quoted attribute.
     */
    fun sanitizeImageDataUriForHtmlAttribute(raw: String?): String? {
        // Nothing is trimmed here, so leading whitespace makes the prefix checks fail and null is
        // returned.
        val trimmed = raw?.takeIf { it.isNotBlank() } ?: return null
        val prefix = when {
            trimmed.startsWith(PNG_DATA_URI_PREFIX) -> PNG_DATA_URI_PREFIX
            trimmed.startsWith(JPEG_DATA_URI_PREFIX) -> JPEG_DATA_URI_PREFIX
            else -> return null
        }
        val payload = trimmed.removePrefix(prefix)
        // An empty payload is rejected. The limit applies to the payload alone, not the prefix.
        if (payload.isEmpty() || payload.length > MAX_BASE64_CHARS) return null
        // Any quote, angle bracket, whitespace or other symbol rejects the whole string.
        if (!payload.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }) {
            return null
        }
        // Rebuilt from a known prefix and the checked payload.
        return prefix + payload
    }
}
