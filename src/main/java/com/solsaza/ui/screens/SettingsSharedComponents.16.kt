package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.PaymentMethodIdFormat
import com.solsaza.logic.clampToDataEntryMaxLength
import com.solsaza.logic.dataEntryExceedsLimit
import com.solsaza.logic.dataEntryLimitExceededToastText
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.theme.AppTextSizes

/**
 * Payment-method text field: one row with the outlined input and a **printed quote** toggle
 * aligned to the **top-end** of the row.
 */
@Composable
fun AvailablePaymentMethodOutlinedField(
    outlineLabel: String,
    idHint: String,
    value: String,
    editable: Boolean,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val env = LocalEnv.current
    // Both checks run only while editable, so a read-only value never shows an error, whatever it
    // holds.
    val pmEmailInvalid = editable && PaymentMethodIdFormat.emailInvalidWhenContainsAt(value)
    val pmNanpInvalid = editable && PaymentMethodIdFormat.phoneInvalidWhenNanpSized(value)
    val pmAnyInvalid = pmEmailInvalid || pmNanpInvalid
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Input is capped at 75 characters; a toast is shown when the limit is exceeded.
        val onToastValueChange = remember(env, onValueChange) {
            { next: String ->
                if (dataEntryExceedsLimit(next.length, 75)) {
                    // This fires on each over-limit change, so repeated typing past the cap shows
                    // the toast again every time.
                    env.showToast(dataEntryLimitExceededToastText(75))
                }
                // Every change is clamped before it reaches the caller. An over-long entry is cut
                // down to the cap rather than dropped.
                onValueChange(clampToDataEntryMaxLength(next, 75))
            }
        }
        // The field stays enabled; it is read-only when not editable.
        OutlinedTextField(
            value = value,
            onValueChange = onToastValueChange,
            modifier = Modifier.weight(1f),
            readOnly = !editable,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            label = { IndInputDefaults.Label(outlineLabel) },
            placeholder = {
                Text(
                    idHint,
                    style = IndInputDefaults.outlineFieldPlaceholderStyle(),
                )
            },
            supportingText = if (pmAnyInvalid) {
                {
                    Text(
                        when {
                            // Both checks can be true at once. The email message then wins, so
                            // only one error line is ever shown.
                            pmEmailInvalid -> "Enter a valid email address."
                            else -> "Enter a valid 10-digit US number."
                        },
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppTextSizes.sm,
                    )
                }
            } else {
                // With null, no supporting-text slot is shown while the value is valid.
                null
            },
            isError = pmAnyInvalid,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Text,
            ),
            singleLine = false,
            maxLines = 8,
            minLines = 1,
            shape = IndInputDefaults.shape,
            colors = IndInputDefaults.outlinedColors(enabled = true),
        )
        // The toggle follows editable and is disabled when editing is off, unlike the text field,
        // which stays enabled.
        PrintedQuoteToggleColumn(
            checked = quoteChecked,
            onCheckedChange = onQuoteCheckedChange,
            enabled = editable,
            toggleSemanticsDescription = "On invoice",
        )
    }
}
