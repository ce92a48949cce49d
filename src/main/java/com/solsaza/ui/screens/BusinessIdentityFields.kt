/*
 * Renders a business identity form of business name, contact name, email and phone fields followed
 * by a logo row, separated by spacers of fieldSpacing. Each text field goes through
 * IdentityOutlinedField, which shows a show-on-documents checkbox only in Profile mode. Invalid
 * state and error text for the two name fields are worked out here per mode, while email and phone
 * take hasError and errorMessage directly from their InputFieldState. The caller owns every value
 * and toggle and receives edits only through the callbacks; focus and scroll targets are attached
 * through the attach extension.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solsaza.logic.InputFieldState
import com.solsaza.logic.OrganizationNameValidation
import com.solsaza.logic.PersonNameValidation
import com.solsaza.ui.PhoneVisualTransformation

/**
 * Shared business identity fields used in onboarding and the profile surface.
 *
 * Pass a non-null [businessNameFieldKey] / [ownerNameFieldKey] to wrap that name row
 * in its own keyed composition group.
 */
@Composable
fun BusinessIdentityFields(
    mode: BusinessIdentitySurfaceMode,
    editable: Boolean,
    businessNameField: InputFieldState,
    ownerNameField: InputFieldState,
    emailField: InputFieldState,
    phoneField: InputFieldState,
    showBusinessNameOnDocuments: Boolean,
    showOwnerNameOnDocuments: Boolean,
    showEmailOnDocuments: Boolean,
    showPhoneOnDocuments: Boolean,
    onBusinessNameChange: (String) -> Unit,
    onOwnerNameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onShowBusinessNameOnDocumentsChange: (Boolean) -> Unit,
    onShowOwnerNameOnDocumentsChange: (Boolean) -> Unit,
    onShowEmailOnDocumentsChange: (Boolean) -> Unit,
    onShowPhoneOnDocumentsChange: (Boolean) -> Unit,
    logoPath: String,
    logoRevision: Int,
    showLogoOnDocuments: Boolean,
    onShowLogoOnDocumentsChange: (Boolean) -> Unit,
    onLogoChanged: () -> Unit,
    onLogoHelpClick: (() -> Unit)? = null,
    logoSubtitle: String? = null,
    businessNameFocus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    ownerNameFocus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    emailFocus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    phoneFocus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    businessNameFieldKey: String? = null,
    ownerNameFieldKey: String? = null,
    fieldSpacing: Dp = 8.dp
) {
    // True only for Profile; in Onboarding every field is drawn without the checkbox, so the
    // show-on-documents values and their callbacks passed in are not used for the text fields.
    val showQuoteToggle = mode == BusinessIdentitySurfaceMode.Profile
    // Only the two name rows can be given a key through FieldBlock; email and phone are composed
    // directly and have no key option.
    FieldBlock(fieldKey = businessNameFieldKey) {
        IdentityOutlinedField(
            mode = mode,
            editable = editable,
            outlineLabel = businessNameField.label,
            value = businessNameField.value,
            quoteChecked = showBusinessNameOnDocuments,
            onQuoteCheckedChange = onShowBusinessNameOnDocumentsChange,
            onValueChange = onBusinessNameChange,
            keyboardType = KeyboardType.Text,
            modifier = businessNameFocus.attach(Modifier),
            placeholder = "Name",
            capitalization = KeyboardCapitalization.Words,
            singleLine = true,
            customInvalid = businessNameInvalid(mode, editable, businessNameField),
            customError = businessNameError(mode, businessNameField),
            showQuoteToggle = showQuoteToggle
        )
    }
    Spacer(Modifier.height(fieldSpacing))
    // singleLine is false here, so maxLines falls back to Int.MAX_VALUE in IdentityOutlinedField
    // and the contact name may wrap onto more lines.
    FieldBlock(fieldKey = ownerNameFieldKey) {
        IdentityOutlinedField(
            mode = mode,
            editable = editable,
            outlineLabel = ownerNameField.label,
            value = ownerNameField.value,
            quoteChecked = showOwnerNameOnDocuments,
            onQuoteCheckedChange = onShowOwnerNameOnDocumentsChange,
            onValueChange = onOwnerNameChange,
            keyboardType = KeyboardType.Text,
            modifier = ownerNameFocus.attach(Modifier),
            placeholder = "Primary person for calls and email",
            capitalization = KeyboardCapitalization.Words,
            singleLine = false,
            customInvalid = ownerInvalid(mode, editable, ownerNameField),
            customError = ownerError(mode, ownerNameField),
            showQuoteToggle = showQuoteToggle
        )
    }
    Spacer(Modifier.height(fieldSpacing))
    // The email invalid state and message come straight from the field state, with no extra check
    // in this file.
    IdentityOutlinedField(
        mode = mode,
        editable = editable,
        outlineLabel = emailField.label,
        value = emailField.value,
        quoteChecked = showEmailOnDocuments,
        onQuoteCheckedChange = onShowEmailOnDocumentsChange,
        onValueChange = onEmailChange,
        keyboardType = KeyboardType.Email,
        modifier = emailFocus.attach(Modifier),
        placeholder = "name@example.com",
        capitalization = KeyboardCapitalization.None,
        customInvalid = emailField.hasError,
        customError = emailField.errorMessage,
        isEmail = true,
        showQuoteToggle = showQuoteToggle
    )
    Spacer(Modifier.height(fieldSpacing))
    // The phone field is the only one given a visual transformation other than the default None.
    IdentityOutlinedField(
        mode = mode,
        editable = editable,
        outlineLabel = phoneField.label,
        value = phoneField.value,
        quoteChecked = showPhoneOnDocuments,
        onQuoteCheckedChange = onShowPhoneOnDocumentsChange,
        onValueChange = onPhoneChange,
        keyboardType = KeyboardType.Phone,
        modifier = phoneFocus.attach(Modifier),
        placeholder = "(XXX) XXX-XXXX",
        capitalization = KeyboardCapitalization.None,
        customInvalid = phoneField.hasError,
        customError = phoneField.errorMessage,
        isPhone = true,
        visualTransformation = PhoneVisualTransformation(),
        showQuoteToggle = showQuoteToggle
    )
    Spacer(Modifier.height(fieldSpacing))
    // The logo row follows the same editable flag as the text fields, and logoRevision is passed
    // through as profileRevision.
    BusinessLogoProfileRow(
        logoPath = logoPath,
        profileRevision = logoRevision,
        editMode = editable,
        showLogo = showLogoOnDocuments,
        onShowLogoChange = onShowLogoOnDocumentsChange,
        onLogoChanged = onLogoChanged,
        onHelpClick = onLogoHelpClick,
        subtitle = logoSubtitle
    )
}

/**
 * With a key, the content runs inside a Compose key group, so changing the key makes Compose drop
 * the content's remembered state and start it fresh; with null, the content composes in place with
 * no extra group.
 */
@Composable
private fun FieldBlock(
    fieldKey: String?,
    content: @Composable () -> Unit
) {
    if (fieldKey != null) {
        key(fieldKey) {
            content()
        }
    } else {
        content()
    }
}

/**
 * Chooses between two field components by showQuoteToggle. quoteChecked and onQuoteCheckedChange
 * reach only the toggle variant and are dropped otherwise. maxLines defaults from singleLine: true
 * gives 1, false gives Int.MAX_VALUE, with minLines 1 in both cases.
 */
@Composable
fun IdentityOutlinedField(
    mode: BusinessIdentitySurfaceMode,
    editable: Boolean,
    outlineLabel: String,
    value: String,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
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
    showQuoteToggle: Boolean
) {
    if (showQuoteToggle) {
        LegalComplianceOutlinedFieldWithQuoteToggle(
            outlineLabel = outlineLabel,
            value = value,
            editable = editable,
            quoteChecked = quoteChecked,
            onQuoteCheckedChange = onQuoteCheckedChange,
            onValueChange = onValueChange,
            keyboardType = keyboardType,
            modifier = modifier,
            placeholder = placeholder,
            capitalization = capitalization,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            customInvalid = customInvalid,
            customError = customError,
            isEmail = isEmail,
            isPhone = isPhone,
            visualTransformation = visualTransformation
        )
    } else {
        LegalComplianceOutlinedField(
            editable = editable,
            outlineLabel = outlineLabel,
            value = value,
            onValueChange = onValueChange,
            keyboardType = keyboardType,
            modifier = modifier,
            placeholder = placeholder,
            capitalization = capitalization,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            customInvalid = customInvalid,
            customError = customError,
            isEmail = isEmail,
            isPhone = isPhone,
            visualTransformation = visualTransformation
        )
    }
}

/**
 * Chains the focus requester and then the bring-into-view requester onto base, adding each only
 * when it is non-null; when both are null, base is returned unchanged.
 */
fun BusinessIdentityFieldFocus.attach(base: Modifier): Modifier {
    var m = base
    val fr = focusRequester
    if (fr != null) m = m.focusRequester(fr)
    val bir = bringIntoViewRequester
    if (bir != null) m = m.bringIntoViewRequester(bir)
    return m
}

/**
 * In Profile the name is flagged only while editable and only when
 * OrganizationNameValidation.isValidOrBlank rejects it, so a read-only profile never shows it as
 * invalid. In Onboarding it is flagged if the field state already has an error or the same check
 * fails, whatever the editable flag.
 */
private fun businessNameInvalid(
    mode: BusinessIdentitySurfaceMode,
    editable: Boolean,
    field: InputFieldState
): Boolean = when (mode) {
    BusinessIdentitySurfaceMode.Profile ->
        editable && !OrganizationNameValidation.isValidOrBlank(field.value)
    BusinessIdentitySurfaceMode.Onboarding ->
        field.hasError || !OrganizationNameValidation.isValidOrBlank(field.value)
}

/**
 * The text is built on every call whether or not the field is invalid. Profile always uses the
 * fixed message and ignores field.errorMessage; Onboarding prefers errorMessage and falls back to
 * the same fixed text when it is null.
 */
private fun businessNameError(
    mode: BusinessIdentitySurfaceMode,
    field: InputFieldState
): String = when (mode) {
    BusinessIdentitySurfaceMode.Profile ->
        "That business name is too long, uses unsupported characters, or is too short after cleanup."
    BusinessIdentitySurfaceMode.Onboarding ->
        field.errorMessage ?: "That business name is too long, uses unsupported characters, or is too short after cleanup."
}

/**
 * Profile treats a blank contact name as invalid while editable and checks the untrimmed value.
 * Onboarding accepts blank unless hasError is set and trims before checking; for example "  Al "
 * is checked as "Al" in Onboarding but as "  Al " in Profile.
 */
private fun ownerInvalid(
    mode: BusinessIdentitySurfaceMode,
    editable: Boolean,
    field: InputFieldState
): Boolean = when (mode) {
    BusinessIdentitySurfaceMode.Profile ->
        editable && (field.value.isBlank() || !PersonNameValidation.isValid(field.value))
    BusinessIdentitySurfaceMode.Onboarding ->
        field.hasError || (field.value.isNotBlank() && !PersonNameValidation.isValid(field.value.trim()))
}

private fun ownerError(
    mode: BusinessIdentitySurfaceMode,
    field: InputFieldState
): String = when (mode) {
    // A blank value gets the short prompt, because blank is one of the cases ownerInvalid flags in
    // Profile; anything else gets the rule message.
    BusinessIdentitySurfaceMode.Profile -> {
        if (field.value.isBlank()) {
            "Enter a contact name."
        } else {
            "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed)."
        }
    }
    // Onboarding never picks the short prompt here; a blank name is invalid only through hasError,
    // and then errorMessage is used if it is set, otherwise the rule message.
    BusinessIdentitySurfaceMode.Onboarding ->
        field.errorMessage ?: "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed)."
}
