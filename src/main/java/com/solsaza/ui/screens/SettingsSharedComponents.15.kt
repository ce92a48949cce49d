package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.PaymentMethodIdFormat
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.localEnv
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Outlined text field for an additional invoice payment id, with a validation message and an
 * "On invoice" quote toggle beside it.
 */
@Composable
fun AdditionalInvoicePaymentOutlinedField(
    outlineLabel: String,
    idHint: String,
    value: String,
    editable: Boolean,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val env = localEnv.current
    val fieldState = rememberTextFieldState(value)
    // Keep the field in step with outside changes of the value.
    LaunchedEffect(value) {
        // Skip the reset when the text already matches, so the value echoed back from our own
        // onValueChange does not move the cursor to the end while the user types.
        if (fieldState.text.toString() != value) {
            fieldState.setTextAndPlaceCursorAtEnd(value)
        }
    }
    LaunchedEffect(fieldState) {
        // Emits only when the text or baseline pair changes; equal pairs are dropped by
        // distinctUntilChanged.
        snapshotFlow { fieldState.text.toString() to value }
            .distinctUntilChanged()
            .collect { (text, baseline) ->
                if (text != baseline) {
                    // The delay runs inside collect, so later edits wait until this report
                    // finishes.
                    delay(env.textFieldDebounceMs)
                    onValueChange(text)
                }
            }
    }
    // Validation reads the live field text, not the debounced value, so errors appear while
    // typing, before onValueChange fires.
    val raw = fieldState.text.toString()
    // A field that is not editable never shows an error.
    val emailErr =
        editable && PaymentMethodIdFormat.emailInvalidWhenContainsAt(raw)
    val phoneErr =
        editable && PaymentMethodIdFormat.phoneInvalidWhenNanpSized(raw)
    val fieldError = emailErr || phoneErr
    // Email is checked first, so when both checks fail only the email message is shown.
    val errMsg =
        when {
            emailErr -> "Enter a valid email address."
            phoneErr -> "Enter a valid 10-digit US number."
            else -> null
        }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedTextField(
            state = fieldState,
            modifier = Modifier.weight(1f),
            enabled = editable,
            readOnly = !editable,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            labelPosition = TextFieldLabelPosition.Attached(alwaysMinimize = true),
            label = { IndInputDefaults.Label(outlineLabel) },
            placeholder = { Text(idHint, style = IndInputDefaults.outlineFieldPlaceholderStyle()) },
            supportingText =
                if (fieldError) {
                    {
                        // errMsg is non-null here because fieldError is true only when emailErr or
                        // phoneErr is true.
                        Text(
                            errMsg!!,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = AppTextSizes.sm,
                        )
                    }
                } else {
                    null
                },
            isError = fieldError,
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    keyboardType = KeyboardType.Text,
                ),
            lineLimits = TextFieldLineLimits.MultiLine(minHeightInLines = 1, maxHeightInLines = 8),
            shape = IndInputDefaults.shape,
            colors = IndInputDefaults.outlinedColors(enabled = true),
        )
        // The toggle is locked together with the field by the same editable flag.
        PrintedQuoteToggleColumn(
            checked = quoteChecked,
            onCheckedChange = onQuoteCheckedChange,
            enabled = editable,
            toggleSemanticsDescription = "On invoice",
        )
    }
}
