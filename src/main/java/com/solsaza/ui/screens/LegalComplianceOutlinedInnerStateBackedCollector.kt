/*
 * Turns each raw string from a Legal/compliance outlined field into its stored form: NANP digits
 * for phone fields, normalized text for email fields, unchanged otherwise. The result is clamped
 * to 75 characters, with a toast when it runs over, then written back into fieldState and reported
 * through onValueChange.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.logic.clampToDataEntryMaxLength
import com.solsaza.logic.dataEntryExceedsLimit
import com.solsaza.logic.dataEntryLimitExceededToastText
import com.solsaza.ui.PlatformEnvironment
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects normalized outlined-field text for Legal / compliance inputs and pushes changes back to
 * [fieldState] and [onValueChange].
 */
internal class LegalComplianceOutlinedInnerStateBackedCollector(
    private val isPhone: Boolean,
    private val isEmail: Boolean,
    private val env: PlatformEnvironment,
    private val fieldState: TextFieldState,
    private val value: String,
    private val onValueChange: (String) -> Unit
) : FlowCollector<String> {
    override suspend fun emit(raw: String) {
        // isPhone is checked first, so a collector with both flags set treats input as a phone
        // number.
        val filtered = when {
            isPhone -> PhoneNumberFormat.nanpDigitsStored(raw)
            isEmail -> ProfileTextFormat.normalizeEmail(raw)
            else -> raw
        }
        // The toast is decided on the unclamped length, before clamping, so overlong input still
        // warns even though it is then cut to 75.
        if (dataEntryExceedsLimit(filtered.length, 75)) {
            env.showToast(dataEntryLimitExceededToastText(75))
        }
        val clampedInner = filtered.clampToDataEntryMaxLength(75)
        // The comparison keeps the field's text and cursor untouched when it already holds the
        // clamped result.
        if (fieldState.text.toString() != clampedInner) {
            fieldState.setTextAndPlaceCursorAtEnd(clampedInner)
        }
        // value is fixed when this collector is built, so changes are judged against that
        // snapshot.
        if (clampedInner != value) onValueChange(clampedInner)
    }
}
