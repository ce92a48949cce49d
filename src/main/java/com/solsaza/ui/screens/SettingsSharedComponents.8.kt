package com.solsaza.ui.screens

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.PlatformEnvironment
import kotlinx.coroutines.flow.distinctUntilChanged

// Outlined text field backed by a TextFieldState that is kept in step with [value];
// edits made in the field are passed on through [onValueChange].
@Composable
private fun LegalComplianceOutlinedInnerStateBacked(
    outlineLabel: String,
    value: String,
    editable: Boolean,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    placeholder: String,
    capitalization: KeyboardCapitalization,
    singleLine: Boolean,
    minLines: Int,
    maxLines: Int,
    fieldInvalid: Boolean,
    isPhone: Boolean,
    isEmail: Boolean,
    tfModifier: Modifier,
    semanticsModifier: Modifier,
    readOnlyClickModifier: Modifier,
    supportingText: (@Composable () -> Unit)?,
    imeAction: ImeAction,
    suffix: (@Composable () -> Unit)?,
    outputTransformation: OutputTransformation?,
) {
    val env = LocalEnv.current
    val fieldState = rememberTextFieldState(initialText = value)
    LaunchedEffect(value) {
        // Overwriting identical text would move the cursor to the end on every recomposition, so
        // the field is only set when it differs.
        if (fieldState.text.toString() != value) {
            fieldState.setTextAndPlaceCursorAtEnd(value)
        }
    }
    // The keys restart the collector when the filtering mode changes.
    LaunchedEffect(fieldState, isPhone, isEmail) {
        snapshotFlow { fieldState.text.toString() }
            .distinctUntilChanged()
            .collect { raw ->
                val filtered = when {
                    isPhone -> filterPhoneDisplayInput(raw)
                    // Email input in the browser keeps only printable ASCII, codes 32 to 126.
                    isEmail && env == PlatformEnvironment.Browser -> raw.filter { it.code in 32..126 }
                    else -> raw
                }
                // A filtered result is written back into the field before it is reported, so the
                // field never shows characters that were rejected.
                if (filtered != raw) {
                    fieldState.setTextAndPlaceCursorAtEnd(filtered)
                    onValueChange(filtered)
                } else if (filtered != value) {
                    onValueChange(filtered)
                }
            }
    }
    val outlinedLimits = if (singleLine) {
        TextFieldLineLimits.Default
    } else {
        // Visible height is capped at 24 lines, and an unbounded maxLines also becomes 24. For
        // example, minLines 3 with maxLines 2 gives 3, and maxLines 40 gives 24.
        val max = if (maxLines == Int.MAX_VALUE) 24 else maxLines.coerceIn(minLines.coerceAtLeast(1), 24)
        TextFieldLineLimits.MultiLine(minHeightInLines = minLines.coerceAtLeast(1), maxHeightInLines = max)
    }
    // The field stays enabled so readOnlyClickModifier still receives taps, and readOnly blocks
    // editing instead.
    OutlinedTextField(
        state = fieldState,
        modifier = tfModifier.then(semanticsModifier).then(readOnlyClickModifier),
        enabled = true,
        readOnly = !editable,
        textStyle = IndInputDefaults.valueTextStyleProminent(),
        lineLimits = outlinedLimits,
        shape = IndInputDefaults.shape,
        colors = IndInputDefaults.outlinedColors(enabled = false),
        labelPosition = TextFieldLabelPosition.Attached(alwaysMinimize = true),
        label = { IndInputDefaults.Label(outlineLabel) },
        placeholder = if (placeholder.isNotBlank()) {
            { Text(placeholder, style = IndInputDefaults.outlineFieldPlaceholderStyle()) }
        } else {
            null
        },
        suffix = suffix,
        supportingText = supportingText,
        isError = fieldInvalid,
        outputTransformation = outputTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            capitalization = capitalization,
            imeAction = imeAction,
        ),
    )
}
