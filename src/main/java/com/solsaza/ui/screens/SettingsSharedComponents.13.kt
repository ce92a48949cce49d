package com.solsaza.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.solsaza.logic.clampToDataEntryMaxLength
import com.solsaza.logic.dataEntryExceedsLimit
import com.solsaza.logic.dataEntryLimitExceededToastText
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.theme.AppTextSizes

// Outlined text field of the legal compliance section: picks the supporting error message, then
// uses the state-backed inner field when there is no visual transformation, or a BasicTextField
// with the outlined decoration otherwise.
@Composable
private fun complianceOutlinedTextField(
    inputModifier: Modifier,
    emailInvalid: Boolean,
    phoneInvalid: Boolean,
    customInvalid: Boolean,
    customError: String?,
    visualTransformation: VisualTransformation,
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
    semanticsModifier: Modifier,
    readOnlyClickModifier: Modifier,
    imeAction: ImeAction,
    outputTransformation: OutputTransformation?,
    suffix: (@Composable () -> Unit)?,
    err: Color,
    env: PlatformEnvironment,
    keyboardActions: KeyboardActions,
    colors: TextFieldColors,
    tfModifier: Modifier,
) {
    // Both branches take this merged modifier, with inputModifier applied after tfModifier.
    val mergedTf = tfModifier.then(inputModifier)
    // Only one message is shown, checked in this order: email, then phone, then custom.
    val supporting: (@Composable () -> Unit)? =
        when {
            emailInvalid ->
                {
                    { Text("Enter a valid email address.", color = err, fontSize = AppTextSizes.sm) }
                }
            phoneInvalid ->
                {
                    { Text("Enter a valid 10-digit US number.", color = err, fontSize = AppTextSizes.sm) }
                }
            // A custom error flag with no message shows no supporting text.
            customInvalid && customError != null ->
                {
                    { Text(customError, color = err, fontSize = AppTextSizes.sm) }
                }
            else -> null
        }

    if (visualTransformation == VisualTransformation.None) {
        // An output transformation takes the place of the suffix.
        LegalComplianceOutlinedInnerStateBacked(
            outlineLabel,
            value,
            editable,
            onValueChange,
            keyboardType,
            placeholder,
            capitalization,
            singleLine,
            minLines,
            maxLines,
            fieldInvalid,
            isPhone,
            isEmail,
            mergedTf,
            semanticsModifier,
            readOnlyClickModifier,
            supporting,
            imeAction,
            if (outputTransformation != null) null else suffix,
            outputTransformation,
        )
    } else {
        // One interaction source is shared by the text field, the decoration and the container, so
        // focus drives both the label and the border.
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on the mapping flags, env and the callback, so changing any of them rebuilds the
        // handler instead of reusing one that holds old values.
        val onInput =
            remember(isPhone, isEmail, env, onValueChange) {
                { input: String ->
                    val mapped =
                        when {
                            isPhone -> PhoneNumberFormat.nanpDigitsStored(input)
                            isEmail -> ProfileTextFormat.normalizeEmail(input)
                            else -> input
                        }
                    // The limit is checked on the mapped text, so a phone entry is measured by its
                    // stored digits and an email after normalizing, not by what was typed. Going
                    // over 75 shows a toast but does not reject the edit.
                    if (dataEntryExceedsLimit(mapped.length, 75)) {
                        env.showToast(dataEntryLimitExceededToastText(75))
                    }
                    // The value is still passed on, cut to 75 characters. For example, an
                    // 80-character paste shows the toast and keeps the first 75.
                    onValueChange(clampToDataEntryMaxLength(mapped, 75))
                }
            }
        // A non-editable field is read-only, but the decoration and container stay enabled, so it
        // is not drawn as disabled. maxLines is raised to at least minLines and capped at 24:
        // minLines 3 with maxLines 2 gives 3, and maxLines 40 gives 24.
        BasicTextField(
            value = value,
            onValueChange = onInput,
            modifier = mergedTf.then(semanticsModifier).then(readOnlyClickModifier),
            readOnly = !editable,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            keyboardOptions =
                KeyboardOptions(
                    capitalization = capitalization,
                    keyboardType = keyboardType,
                    imeAction = imeAction,
                ),
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines.coerceAtLeast(minLines).coerceAtMost(24),
            minLines = if (singleLine) 1 else minLines,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(if (fieldInvalid) err else cobaltPrimary),
            decorationBox = { innerTextField ->
                OutlinedTextFieldDefaults.DecorationBox(
                    value = value,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    interactionSource = interactionSource,
                    isError = fieldInvalid,
                    label = { IndInputDefaults.Label(outlineLabel) },
                    placeholder =
                        if (placeholder.isNotBlank()) {
                            {
                                Text(placeholder, style = IndInputDefaults.outlineFieldPlaceholderStyle())
                            }
                        } else {
                            // A blank placeholder leaves the slot empty rather than drawing an
                            // empty Text.
                            null
                        },
                    suffix = suffix,
                    supportingText = supporting,
                    colors = colors,
                    contentPadding = OutlinedTextFieldDefaults.contentPadding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                    container = {
                        OutlinedTextFieldDefaults.Container(
                            enabled = true,
                            isError = fieldInvalid,
                            interactionSource = interactionSource,
                            colors = colors,
                            shape = IndInputDefaults.shape,
                            focusedBorderThickness = 1.dp,
                            unfocusedBorderThickness = 1.dp,
                            modifier = Modifier,
                        )
                    },
                )
            },
        )
    }
}
