package com.solsaza.ui.screens

/**
 * Selects how the form's fields are grouped into cards.
 */
internal enum class BusinessProfileFormLayout {
    /** Fields shown in separate cards. */
    SeparateCards,

    /** All fields shown in one combined card. */
    SingleCombinedCard,
}
