package com.welbelix.solsaza.delivery

import kotlin.text.Regex

/** Reduces a name to a safe file name, using the fallback when nothing usable remains. */
object ShareFileNames {

    fun sanitizeExportFileName(rawName: String, fallback: String = "export.dat"): String {
        // Both separators are cut off, so "a/b\c.pdf" becomes "c.pdf".
        val base = rawName.substringAfterLast('/').substringAfterLast('\\')
        // Runs of other characters become one underscore, so "my quote (1).pdf" becomes
        // "my_quote_1_.pdf".
        val cleaned = base.replace(Regex("[^a-zA-Z0-9._-]+"), "_").trim('_')
        return cleaned.ifBlank { fallback }
    }

    fun sanitizeShareFileName(rawName: String, fallback: String = "export.dat"): String =
        sanitizeExportFileName(rawName, fallback)
}
