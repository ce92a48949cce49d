@file:JvmName("InputFieldStateKt")

package com.solsaza.logic

/** Update the input field value; clears any prior error unless [clearError] is false. */
fun InputFieldState.withValue(newValue: String, clearError: Boolean = true): InputFieldState =
    if (clearError) copy(value = newValue, errorMessage = null) else copy(value = newValue)

/** Set or clear the validation error. */
fun InputFieldState.withError(message: String?): InputFieldState =
    copy(errorMessage = message)
