package com.welbelix.solsaza

import com.solsaza.ui.UiCopy

/**
 * Short shared wordings for missing data; a blank text shows the field placeholder.
 */
object AppGlossary {
    const val NO_PHONE = "No phone on file"

    fun textOrPlaceholder(text: String): String = text.ifBlank { UiCopy.ClientRegistry.fieldPlaceholder }
}
