/*
 * Formats the field's digits for display with PhoneNumberFormat.formatNanp. It also supplies an
 * offset mapping between digit positions and formatted positions, so the cursor and selection land
 * on the right characters.
 */
package com.solsaza.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

import com.solsaza.logic.PhoneNumberFormat

/**
 * Shows stored NANP digits as `(aaa) xxx-yyyy` while typing; the field value itself keeps only the
 * digits.
 */
class PhoneVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val formatted = PhoneNumberFormat.formatNanp(text.text)
        val offsets = object : OffsetMapping {
            // Digit i sits after "(" (i < 3), after ") " (i < 6), or after "-".
            override fun originalToTransformed(offset: Int): Int {
                // For example, a cursor after digit 4 (offset 4) maps to 7, just past the first
                // digit after ") ".
                val t = when {
                    offset <= 0 -> 0
                    offset <= 3 -> offset + 1
                    offset <= 6 -> offset + 3
                    else -> offset + 4
                }
                return t.coerceAtMost(formatted.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                val o = when {
                    offset <= 0 -> 0
                    // Example: transformed 5 or 6, inside ") ", maps back to 3; 10, just after
                    // "-", maps to 6; 11 maps to 7.
                    offset <= 4 -> offset - 1
                    offset <= 6 -> 3
                    offset <= 9 -> offset - 3
                    offset == 10 -> 6
                    else -> offset - 4
                }
                // Clamped to the digit count of the stored value.
                return o.coerceIn(0, text.length)
            }
        }
        return TransformedText(AnnotatedString(formatted), offsets)
    }
}
