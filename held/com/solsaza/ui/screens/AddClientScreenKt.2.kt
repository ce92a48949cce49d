/*
 * Renders the add-client form without holding any state of its own. Every field's text lives in a
 * MutableState<InputFieldState> supplied by the caller, and each edit is written back through
 * withValue. The validity flags arrive precomputed, except for the contact-name check, which is
 * done inline. The isFirstClientEver flag picks between a short form (business, contact name,
 * phone and email) and a full form that adds street, unit, city, state and ZIP, with
 * print-on-quote toggles. In the full form, focus moves from phone to street through the caller's
 * FocusRequester, and all address-related toggles share one boolean state.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.PersonNameValidation
import com.solsaza.logic.withValue
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.TextDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * The ColumnScope receiver lets the caller place this inside its own Column. Each field sets
 * ImeAction.Next except the last one in each branch, which sets Done: email in the short form, ZIP
 * in the full form.
 */
@Composable
private fun ColumnScope.addClientFormContent(
    isFirstClientEver: Boolean,
    business: MutableState<InputFieldState>,
    companyInvalid: Boolean,
    phoneInvalid: Boolean,
    emailInvalid: Boolean,
    zipInvalid: Boolean,
    usStateInvalid: Boolean,
    showAddressOnQuotes: MutableState<Boolean>,
    showEmailOnQuotes: MutableState<Boolean>,
    showPhoneOnQuotes: MutableState<Boolean>,
    name: MutableState<InputFieldState>,
    contact: MutableState<InputFieldState>,
    email: MutableState<InputFieldState>,
    street: MutableState<InputFieldState>,
    street2: MutableState<InputFieldState>,
    city: MutableState<InputFieldState>,
    state: MutableState<InputFieldState>,
    frStreet: FocusRequester,
    zipCode: MutableState<InputFieldState>,
) {
    // Spaces every child 8 dp apart, including the intro text and the state row.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The intro line shows only for the first client, and the same flag picks the short form
        // below.
        if (isFirstClientEver) {
            Text(
                text = "Quotes need a client first — takes about 30 seconds.",
                color = TextDim,
                fontSize = AppTextSizes.button,
                lineHeight = AppTextSizes.lineSubtitle
            )
        }
        // Newlines are turned into spaces before storing, so a pasted "Acme\nPlumbing" is saved as
        // "Acme Plumbing" and still fits the single-line field.
        LegalComplianceOutlinedField(
            label = business.value.label,
            value = business.value.value,
            enabled = true,
            onValueChange = { v -> business.value = business.value.withValue(v.replace('\n', ' ')) },
            keyboardType = KeyboardType.Text,
            placeholder = "Name",
            keyboardCapitalization = KeyboardCapitalization.Words,
            singleLine = true,
            maxLines = 1,
            isError = companyInvalid,
            errorText = "That business name is too long, uses unsupported characters, or is too short after cleanup.",
            imeAction = ImeAction.Next
        )
        // The error is computed here rather than passed in. A blank name never shows an error, and
        // a non-blank one shows it whenever PersonNameValidation.isValid rejects it, so "J" could
        // be flagged while "" is not.
        LegalComplianceOutlinedField(
            label = name.value.label,
            value = name.value.value,
            enabled = true,
            onValueChange = { v -> name.value = name.value.withValue(v) },
            keyboardType = KeyboardType.Text,
            placeholder = "Primary person for calls and email",
            keyboardCapitalization = KeyboardCapitalization.Words,
            isError = name.value.value.isNotBlank() && !PersonNameValidation.isValid(name.value.value),
            errorText = "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed).",
            imeAction = ImeAction.Next
        )
        if (isFirstClientEver) {
            // First client: phone and email only, without print-on-quote toggles.
            LegalComplianceOutlinedField(
                label = contact.value.label,
                value = contact.value.value,
                enabled = true,
                onValueChange = { contact.value = contact.value.withValue(it) },
                keyboardType = KeyboardType.Phone,
                placeholder = "(XXX) XXX-XXXX",
                keyboardCapitalization = KeyboardCapitalization.None,
                isError = contact.value.value.isNotBlank() && phoneInvalid,
                errorText = "Enter a valid 10-digit US number.",
                isPhone = true,
                visualTransformation = PhoneVisualTransformation(),
                imeAction = ImeAction.Next
            )
            // Email is the last field of the short form, so Done ends input here. emailInvalid is
            // passed through unchanged, while the phone field above hides its error as long as its
            // text is blank.
            LegalComplianceOutlinedField(
                label = email.value.label,
                value = email.value.value,
                enabled = true,
                onValueChange = { email.value = email.value.withValue(it) },
                keyboardType = KeyboardType.Email,
                placeholder = "name@example.com",
                keyboardCapitalization = KeyboardCapitalization.None,
                isError = emailInvalid,
                isEmail = true,
                imeAction = ImeAction.Done
            )
        } else {
            // Not the first client: email, phone and address fields carry print-on-quote toggles.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = email.value.label,
                value = email.value.value,
                enabled = true,
                showOnQuote = showEmailOnQuotes.value,
                onShowOnQuoteChange = { showEmailOnQuotes.value = it },
                onValueChange = { email.value = email.value.withValue(it) },
                keyboardType = KeyboardType.Email,
                placeholder = "name@example.com",
                keyboardCapitalization = KeyboardCapitalization.None,
                isError = emailInvalid,
                isEmail = true,
                imeAction = ImeAction.Next
            )
            // Here phoneInvalid is passed through as is, so an empty phone shows the error
            // whenever the caller flags it. Pressing Next calls requestFocus on frStreet, which
            // jumps to the street field; this works only because that requester is attached to the
            // street field in this same branch.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = contact.value.label,
                value = contact.value.value,
                enabled = true,
                showOnQuote = showPhoneOnQuotes.value,
                onShowOnQuoteChange = { showPhoneOnQuotes.value = it },
                onValueChange = { contact.value = contact.value.withValue(it) },
                keyboardType = KeyboardType.Phone,
                placeholder = "(XXX) XXX-XXXX",
                keyboardCapitalization = KeyboardCapitalization.None,
                isError = phoneInvalid,
                errorText = "Enter a valid 10-digit US number.",
                isPhone = true,
                visualTransformation = PhoneVisualTransformation(),
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { frStreet.requestFocus() })
            )
            // Attaching frStreet here is what makes the phone field's onNext land on this field.
            // Without the modifier, the requester would have no target when requestFocus is
            // called.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = street.value.label,
                value = street.value.value,
                enabled = true,
                showOnQuote = showAddressOnQuotes.value,
                onShowOnQuoteChange = { showAddressOnQuotes.value = it },
                onValueChange = { street.value = street.value.withValue(it) },
                keyboardType = KeyboardType.Text,
                modifier = Modifier.focusRequester(frStreet),
                placeholder = "Number and street (service location)",
                keyboardCapitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
            // Street, street2, city, ZIP and the state row all read and write the same
            // showAddressOnQuotes state. Flipping any one of these toggles therefore flips all of
            // them, and they always show the same value.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = street2.value.label,
                value = street2.value.value,
                enabled = true,
                showOnQuote = showAddressOnQuotes.value,
                onShowOnQuoteChange = { showAddressOnQuotes.value = it },
                onValueChange = { street2.value = street2.value.withValue(it) },
                keyboardType = KeyboardType.Text,
                placeholder = "Unit, suite, floor (optional)",
                keyboardCapitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
            // City stores whatever is typed, with no filtering and no error flag, unlike the ZIP
            // field.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = city.value.label,
                value = city.value.value,
                enabled = true,
                showOnQuote = showAddressOnQuotes.value,
                onShowOnQuoteChange = { showAddressOnQuotes.value = it },
                onValueChange = { city.value = city.value.withValue(it) },
                keyboardType = KeyboardType.Text,
                placeholder = "City",
                keyboardCapitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            )
            // State picker with its error line, plus the address toggle, on one row; ZIP field below.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the picker and its error line all the row width left after the
                // toggle column is measured.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The picker treats the stored text as the current state code and writes a
                    // picked code back through withValue.
                    IndUsStateSelector(
                        currentUsStateCode = state.value.value,
                        onPick = { code -> state.value = state.value.withValue(code) },
                        fieldLabel = state.value.label,
                        dropdownPlaceholder = "Select state",
                        deselectClickLabel = "Clear state",
                        modifier = Modifier.fillMaxWidth(),
                        isError = usStateInvalid
                    )
                    // The selector only receives isError, so the message is drawn here beneath it,
                    // with a 4 dp gap and the theme's error color.
                    if (usStateInvalid) {
                        Text(
                            text = "Enter a valid US state or DC.",
                            modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = AppTextSizes.button
                        )
                    }
                }
                // The state picker has no toggle of its own, so this column supplies one bound to
                // the shared address flag.
                PrintedQuoteToggleColumn(
                    showOnQuote = showAddressOnQuotes.value,
                    onShowOnQuoteChange = { showAddressOnQuotes.value = it },
                    enabled = true
                )
            }
            // Only digits are kept, and at most nine of them, so a ZIP+4 is stored without its
            // hyphen. Typing "12345-6789" stores "123456789", pasting "123456789012" keeps
            // "123456789", and "ab12" stores "12". As the last field of the full form, it sets
            // ImeAction.Done.
            LegalComplianceOutlinedFieldWithQuoteToggle(
                label = zipCode.value.label,
                value = zipCode.value.value,
                enabled = true,
                showOnQuote = showAddressOnQuotes.value,
                onShowOnQuoteChange = { showAddressOnQuotes.value = it },
                onValueChange = { input ->
                    val current = zipCode.value
                    zipCode.value = current.withValue(input.filter { it.isDigit() }.take(9))
                },
                keyboardType = KeyboardType.Number,
                placeholder = "12345 or ZIP+4",
                keyboardCapitalization = KeyboardCapitalization.None,
                singleLine = true,
                isError = zipInvalid,
                errorText = "Enter a valid US ZIP code (5 digits or ZIP+4).",
                imeAction = ImeAction.Done
            )
        }
    }
}
