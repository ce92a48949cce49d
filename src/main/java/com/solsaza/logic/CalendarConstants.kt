package com.solsaza.logic

object CalendarConstants {
    const val INTERNAL_TAG = "IND_MANAGED_ENTITY"
    private const val LEGACY_INTERNAL_TAG = "PB9_MANAGED_ENTITY"
    /**
     * Changing INTERNAL_TAG changes this text and APP_ID_PATTERN, so previously written tags stop
     * matching.
     */
    const val APP_IDENTIFIER_TAG = "Origin: SolsaZa [$INTERNAL_TAG]"
    val LEGACY_APP_IDENTIFIER_TAG: String = "Origin: SolsaZa [$LEGACY_INTERNAL_TAG]"

    // Matches the app tag followed by an "[ID:...]" marker; group 1 captures the id.
    val APP_ID_PATTERN: Regex = Regex(Regex.escape(APP_IDENTIFIER_TAG) + "\\[ID:(.*)\\]")
}
