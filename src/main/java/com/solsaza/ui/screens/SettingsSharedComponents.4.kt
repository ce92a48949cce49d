package com.solsaza.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.solsaza.R
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.theme.AppTextSizes

/**
 * Settings text field that checks email and phone input, normalizes it before calling
 * onValueChange, and shows at most one error message.
 */
@Composable
fun SettingsField(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    isPhone: Boolean = false,
    isEmail: Boolean = false,
    /** Lecture seule. */
    readOnly: Boolean = false,
    /** Rouge when invalid. */
    customInvalid: Boolean = false,
    /** Shown under the field when customInvalid; silencieux if null. */
    customError: String? = null,
    /** Largeur mini du label. */
    labelMinWidth: Dp? = null,
    /**
     * When true, the field is single-line. For multi-line descriptions
     * pass `singleLine = false` + minLines/maxLines.
     */
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    /**
     * Optional : if provided, the IME shows a "Done" action button on the
     * keyboard and invokes this callback when the user taps it.
     */
    onImeAction: (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    // Blank values and read-only fields are never flagged, so an empty optional email or phone
    // shows no error.
    val emailInvalid = !readOnly && isEmail && value.isNotBlank() && !EmailValidation.isValid(value)
    val phoneInvalid = !readOnly && isPhone && value.isNotBlank() && !PhoneNumberFormat.isValidNanpOrBlank(value)
    // customInvalid alone marks the field as an error, even when customError gives no message.
    val fieldInvalid = emailInvalid || phoneInvalid || customInvalid

    // Email fields get the email-address content type for autofill.
    val baseModifier = modifier.fillMaxWidth()
    val actualModifier = if (isEmail) baseModifier.semantics { contentType = ContentType.EmailAddress } else baseModifier

    // Edits on a read-only field are dropped in onValueChange before reaching the caller, on top
    // of passing readOnly down.
    IndInputDefaults.UnboxedSettingsField(
        value = value,
        onValueChange = {
            if (readOnly) return@UnboxedSettingsField
            when {
                // Phone wins over email if both flags are set. Only the nanpDigitsStored form
                // reaches the caller, and PhoneVisualTransformation formats it for display, so
                // stored state stays in that form.
                isPhone -> onValueChange(PhoneNumberFormat.nanpDigitsStored(it))
                isEmail -> onValueChange(ProfileTextFormat.normalizeEmail(it))
                else -> onValueChange(it)
            }
        },
        label = label,
        modifier = actualModifier,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        readOnly = readOnly,
        isError = fieldInvalid,
        suffix = suffix,
        labelMinWidth = labelMinWidth,
        trailingContent = trailingContent,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            keyboardType = keyboardType,
            imeAction = if (onImeAction != null) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { onImeAction?.invoke() }),
        visualTransformation = if (isPhone) PhoneVisualTransformation() else VisualTransformation.None,
        supportingText = when {
            // Only one message is shown, in this order: email, then phone, then the custom error.
            emailInvalid -> {
                { Text(stringResource(R.string.settings_email_invalid), color = MaterialTheme.colorScheme.error) }
            }
            phoneInvalid -> {
                { Text(stringResource(R.string.settings_phone_nanp_hint), color = MaterialTheme.colorScheme.error) }
            }
            customInvalid && customError != null -> {
                { Text(customError, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button) }
            }
            else -> null
        },
        textAlign = TextAlign.Start,
    )
}
