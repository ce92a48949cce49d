package com.solsaza.logic

import kotlinx.serialization.Serializable

/**
 * Stored by constant name; renaming or removing an entry breaks decoding saved settings.
 */
@Serializable
enum class DateDisplayStyle {
    /** Use the device's locale default. */
    FOLLOW_SYSTEM,
    /** US-style month-first MM/DD/YYYY. */
    US_MM_DD_YYYY,
    /** Year-first YYYY-MM-DD (ISO 8601). */
    ISO_YYYY_MM_DD,
    /** Day-first DD/MM/YYYY. */
    EU_DD_MM_YYYY
}
