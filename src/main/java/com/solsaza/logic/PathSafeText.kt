package com.solsaza.logic

/** Removes characters forbidden in Windows file names and trims the result. */
object PathSafeText {
    private val windowsForbidden = Regex("""[\\/:*?"<>|]+""")

    /**
     * Only the ends are trimmed, so "a / b" becomes "a  b".
     */
    fun stripWindowsForbidden(s: String): String =
        s.replace(windowsForbidden, "").trim()
}
