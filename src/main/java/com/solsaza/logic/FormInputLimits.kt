package com.solsaza.logic

/** Shared max length for user-entered text fields. */
const val DATA_ENTRY_MAX_LENGTH = 75

/** Truncate the receiver to at most [maxLength] characters. */
fun String.clampToDataEntryMaxLength(maxLength: Int): String =
    if (length <= maxLength) this else take(maxLength)

/** True when a value of [length] characters would exceed the data-entry cap. */
fun dataEntryExceedsLimit(length: Int, maxLength: Int): Boolean =
    maxLength < Int.MAX_VALUE && length > maxLength

/**
 * The default is the shared 75-character cap. Pass the same maxLength used for clamping so the
 * text matches.
 */
fun dataEntryLimitExceededToastText(maxLength: Int = DATA_ENTRY_MAX_LENGTH): String =
    "This field allows up to $maxLength characters."
