package com.solsaza.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.solsaza.logic.EmailValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.localEnv

// Legal-compliance outlined text field, optionally shown beside a printed-quote toggle.
@Composable
fun LegalComplianceOutlinedFieldWithQuoteToggle(
    outlineLabel: String,
    value: String,
    editable: Boolean,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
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
    showPrintedQuoteToggle: Boolean = true,
    /** When non-null and [editable] is false, runs on a tap of the read-only field. */
    readOnlyTap: (() -> Unit)? = null,
    /** Forwarded to the field together with [keyboardActions]. */
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    suffix: (@Composable () -> Unit)? = null,
    outputTransformation: OutputTransformation? = null,
    toggleSemanticsDescription: String = "On quote",
) {
    val env = localEnv.current
    // A blank or read-only email never counts as invalid, so empty optional fields and locked
    // fields show no format error.
    val emailInvalid = editable && isEmail && value.isNotBlank() && !EmailValidation.isValid(value)
    // Phone checks follow the same rule as email: only editable, non-blank values are tested.
    val phoneInvalid = editable && isPhone && value.isNotBlank() && !PhoneNumberFormat.isValidNanpOrBlank(value)
    // customInvalid is not gated on editable, so a caller's own error still shows on a read-only
    // field.
    val invalid = emailInvalid || phoneInvalid || customInvalid
    // The tap handler attaches only when the field is read-only and a callback exists, so editable
    // fields keep normal focus and typing.
    val rowClickM = if (!editable && readOnlyTap != null) {
        Modifier.clickable(onClick = readOnlyTap)
    } else {
        Modifier
    }
    // The email content type is set only for email fields, as an autofill hint.
    val a11yEmailM = if (isEmail) {
        Modifier.semantics { contentType = ContentType.EmailAddress }
    } else {
        Modifier
    }
    // Colors are always built in their non-error form, so any error look comes only from invalid
    // and err passed below.
    val fieldColors = IndInputDefaults.outlinedColors(isError = false)
    val err = MaterialTheme.colorScheme.error
    if (showPrintedQuoteToggle) {
        // Single-line fields center the toggle against the field. Multi-line fields pin it to the
        // top so it stays by the label as the field grows.
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top
        ) {
            // Weight 1f gives the field all width left after the toggle column. The caller's
            // modifier sits on the Row, not on the field.
            complianceOutlinedTextField(
                inputModifier = inputModifier,
                emailInvalid = emailInvalid,
                phoneInvalid = phoneInvalid,
                customInvalid = customInvalid,
                customError = customError,
                visualTransformation = visualTransformation,
                outlineLabel = outlineLabel,
                value = value,
                editable = editable,
                onValueChange = onValueChange,
                keyboardType = keyboardType,
                placeholder = placeholder,
                capitalization = capitalization,
                singleLine = singleLine,
                minLines = minLines,
                maxLines = maxLines,
                invalid = invalid,
                isPhone = isPhone,
                isEmail = isEmail,
                a11yEmailM = a11yEmailM,
                rowClickM = rowClickM,
                imeAction = imeAction,
                outputTransformation = outputTransformation,
                suffix = suffix,
                err = err,
                env = env,
                keyboardActions = keyboardActions,
                fieldColors = fieldColors,
                modifier = Modifier.weight(1f),
            )
            // The toggle follows editable, so a locked field's quote choice cannot be changed
            // either.
            PrintedQuoteToggleColumn(
                checked = quoteChecked,
                onCheckedChange = onQuoteCheckedChange,
                enabled = editable,
                toggleSemanticsDescription = toggleSemanticsDescription,
            )
        }
    } else {
        // Without the toggle, the caller's modifier goes straight to the field at full width.
        complianceOutlinedTextField(
            inputModifier = inputModifier,
            emailInvalid = emailInvalid,
            phoneInvalid = phoneInvalid,
            customInvalid = customInvalid,
            customError = customError,
            visualTransformation = visualTransformation,
            outlineLabel = outlineLabel,
            value = value,
            editable = editable,
            onValueChange = onValueChange,
            keyboardType = keyboardType,
            placeholder = placeholder,
            capitalization = capitalization,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            invalid = invalid,
            isPhone = isPhone,
            isEmail = isEmail,
            a11yEmailM = a11yEmailM,
            rowClickM = rowClickM,
            imeAction = imeAction,
            outputTransformation = outputTransformation,
            suffix = suffix,
            err = err,
            env = env,
            keyboardActions = keyboardActions,
            fieldColors = fieldColors,
            modifier = modifier.fillMaxWidth(),
        )
    }
}
