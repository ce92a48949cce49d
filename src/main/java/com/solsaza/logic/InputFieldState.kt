package com.solsaza.logic

/**
 * Value and validation state of one input field.
 */
data class InputFieldState(
    val value: String = "",
    val errorMessage: String? = null,
    val isRequired: Boolean = false,
    val label: String = "",
) {
    /**
     * Any non-null message counts as an error, even an empty one.
     */
    val hasError: Boolean get() = errorMessage != null
    val text: String get() = value
}
