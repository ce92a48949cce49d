package com.solsaza.ui.screens

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

/*
 * Outlined legal-compliance text field. Delegates to LegalComplianceOutlinedFieldWithQuoteToggle
 * with both boolean flags off and a no-op toggle callback.
 */
@Composable
fun LegalComplianceOutlinedField(
    outlineLabel: String,
    value: String,
    editable: Boolean,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    placeholder: String = "",
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    customInvalid: Boolean = false,
    customError: String? = null,
    isEmail: Boolean = false,
    isPhone: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    readOnlyTap: (() -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    suffix: (@Composable () -> Unit)? = null,
    outputTransformation: OutputTransformation? = null,
) {
    // Arguments are passed by position, so their order must match the callee's parameters exactly;
    // the two literal false values sit fourth and twenty-first, and moving either one changes
    // which flag is off. The remembered lambda is the same instance on every recomposition, so the
    // toggle callback does not change between recompositions. maxLines arrives as 1 when
    // singleLine is true, otherwise Int.MAX_VALUE, unless the caller sets it.
    LegalComplianceOutlinedFieldWithQuoteToggle(
        outlineLabel,
        value,
        editable,
        false,
        // no-op toggle callback
        remember { { _: Boolean -> } },
        onValueChange,
        keyboardType,
        modifier,
        inputModifier,
        placeholder,
        capitalization,
        singleLine,
        minLines,
        maxLines,
        customInvalid,
        customError,
        isEmail,
        isPhone,
        visualTransformation,
        false,
        readOnlyTap,
        imeAction,
        keyboardActions,
        suffix,
        outputTransformation,
    )
}
