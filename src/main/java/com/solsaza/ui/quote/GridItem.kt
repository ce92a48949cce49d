package com.solsaza.ui.quote

import com.solsaza.logic.InputFieldState

/**
 * A single grid row in the quote editor.
 * Each field uses [InputFieldState].
 */
data class GridItem(
    val rowId: Long,
    val description: InputFieldState,
    val quantity: InputFieldState,
    val unitPrice: InputFieldState,
    val isTaxable: Boolean,
    val unitCost: InputFieldState,
) {
    /** True if the description, unit price or unit cost has non-blank text. */
    fun lineHasPersistableContent(): Boolean =
        description.text.isNotBlank() ||
                unitPrice.text.isNotBlank() ||
                unitCost.text.isNotBlank()
}
