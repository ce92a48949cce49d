/*
 * Renders the address part of a business identity form (street, second street line, city, state
 * and ZIP) in either Profile or Onboarding layout. The caller owns every value and gets each edit
 * through a callback. The only state kept here is a remembered copy of the typed ZIP text. In
 * Profile mode the state and ZIP are checked locally with UsAddressValidation, and the
 * print-on-documents checkbox appears beside the fields. In Onboarding mode errors come from the
 * InputFieldState objects and no checkbox is shown.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.logic.address.UsAddressValidation
import com.solsaza.ui.theme.AppTextSizes

/** Service location block shared by the Profile and Onboarding surfaces. */
@Composable
fun BusinessAddressFields(
    mode: BusinessIdentitySurfaceMode,
    editable: Boolean,
    streetField: InputFieldState,
    street2Field: InputFieldState,
    cityField: InputFieldState,
    stateField: InputFieldState,
    zipField: InputFieldState,
    showAddressOnDocuments: Boolean,
    onStreetChange: (String) -> Unit,
    onStreet2Change: (String) -> Unit,
    onCityChange: (String) -> Unit,
    onStateCodeChange: (String) -> Unit,
    onZipChange: (String) -> Unit,
    onShowAddressOnDocumentsChange: (Boolean) -> Unit,
    streetFocus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    street2Focus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    cityFocus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    stateFocus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    zipFocus: BusinessIdentityFieldFocus = BusinessIdentityFieldFocus(),
    fieldSpacing: Dp = 8.dp,
) {
    // Drives showQuoteToggle for the street, street 2, city and ZIP fields in Profile. In
    // Onboarding it is false, and the city and ZIP fields there also pass false directly.
    val printToggleInline = mode == BusinessIdentitySurfaceMode.Profile
    // Holds the last text typed into the ZIP field. While it is null the field shows
    // zipField.value; once it is non-null, the typed text is shown instead of what the caller
    // passes back.
    var zipTyped by rememberTypedText()
    // A state error is flagged only in Profile mode, only while editable, and never for a blank
    // value. For example, a cleared state shows no error, while a non-blank code that the
    // validator rejects turns the selector red. Onboarding never sets this flag.
    val stateInvalidProfile = mode == BusinessIdentitySurfaceMode.Profile &&
        editable &&
        stateField.value.isNotBlank() &&
        !UsAddressValidation.isValidUsStateOrBlank(stateField.value)
    // Profile validates the ZIP locally; Onboarding relies on the field's own error state.
    val zipInvalid = when (mode) {
        // A read-only profile never shows a ZIP error, and a blank ZIP is not flagged, so the
        // field may be left empty.
        BusinessIdentitySurfaceMode.Profile -> editable &&
            zipField.value.isNotBlank() &&
            !UsAddressValidation.isValidUsZipOrBlank(zipField.value)
        BusinessIdentitySurfaceMode.Onboarding -> zipField.hasError
    }
    // Profile uses one fixed message, and only when zipInvalid is true. Onboarding passes the
    // field's own message through unchanged.
    val zipError = when (mode) {
        BusinessIdentitySurfaceMode.Profile ->
            if (zipInvalid) "Enter a valid US ZIP code (5 digits or ZIP+4)." else null
        BusinessIdentitySurfaceMode.Onboarding -> zipField.errorMessage
    }

    // Every address field binds the same showAddressOnDocuments flag and callback. Ticking any one
    // of them changes the single value that all the checkboxes display.
    IdentityOutlinedField(
        mode = mode,
        editable = editable,
        outlineLabel = streetField.label,
        value = streetField.value,
        quoteChecked = showAddressOnDocuments,
        onQuoteCheckedChange = onShowAddressOnDocumentsChange,
        onValueChange = onStreetChange,
        keyboardType = KeyboardType.Text,
        modifier = streetFocus.attach(Modifier),
        placeholder = streetPlaceholder(mode),
        capitalization = KeyboardCapitalization.Words,
        singleLine = true,
        maxLines = 1,
        showQuoteToggle = printToggleInline,
    )
    // Gaps between stacked fields all use fieldSpacing, which defaults to 8 dp.
    Spacer(Modifier.height(fieldSpacing))
    // Onboarding stretches this field to full width; Profile leaves IdentityOutlinedField's
    // default width.
    IdentityOutlinedField(
        mode = mode,
        editable = editable,
        outlineLabel = street2Field.label,
        value = street2Field.value,
        quoteChecked = showAddressOnDocuments,
        onQuoteCheckedChange = onShowAddressOnDocumentsChange,
        onValueChange = onStreet2Change,
        keyboardType = KeyboardType.Text,
        modifier = street2Focus.attach(
            if (mode == BusinessIdentitySurfaceMode.Onboarding) Modifier.fillMaxWidth() else Modifier,
        ),
        placeholder = "Unit, suite, floor (optional)",
        capitalization = KeyboardCapitalization.Words,
        singleLine = true,
        maxLines = 1,
        showQuoteToggle = printToggleInline,
    )
    Spacer(Modifier.height(fieldSpacing))
    // The two modes diverge from here: Profile puts the state selector in a row with its own
    // checkbox, while Onboarding stacks city, state and ZIP at full width.
    when (mode) {
        BusinessIdentitySurfaceMode.Profile -> {
            // spacedBy adds fieldSpacing between the city field and the state row only. The gap
            // before ZIP comes from the Spacer after this Column.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(fieldSpacing),
            ) {
                // Profile's city field attaches no focus helper and no error. It sets no
                // singleLine or maxLines, so it uses IdentityOutlinedField's defaults for those.
                IdentityOutlinedField(
                    mode = mode,
                    editable = editable,
                    outlineLabel = cityField.label,
                    value = cityField.value,
                    quoteChecked = showAddressOnDocuments,
                    onQuoteCheckedChange = onShowAddressOnDocumentsChange,
                    onValueChange = onCityChange,
                    keyboardType = KeyboardType.Text,
                    placeholder = "City",
                    capitalization = KeyboardCapitalization.Words,
                    showQuoteToggle = printToggleInline,
                )
                // The selector has no inline checkbox, so a separate toggle column sits to its
                // right. The selector's weight of 1f gives it the remaining width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        IndUsStateSelector(
                            selectedCode = stateField.value,
                            onCodeChange = remember(editable, onStateCodeChange) {
                                { state ->
                                    if (editable) {
                                        onStateCodeChange(ProfileTextFormat.formatStateRegion(state))
                                    }
                                }
                            },
                            label = stateField.label,
                            placeholder = "Select state",
                            clearSelectionLabel = "Clear state",
                            modifier = Modifier.fillMaxWidth(),
                            enabled = editable,
                            isError = stateInvalidProfile,
                        )
                        // The error line is drawn under the selector inside the weighted column,
                        // so it does not push the checkbox sideways.
                        if (stateInvalidProfile) {
                            Text(
                                "Enter a valid US state or DC.",
                                modifier = Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.error,
                                fontSize = AppTextSizes.button,
                            )
                        }
                    }
                    // The toggle is disabled when the form is read-only, matching the selector's
                    // enabled flag.
                    PrintedQuoteToggleColumn(
                        checked = showAddressOnDocuments,
                        onCheckedChange = onShowAddressOnDocumentsChange,
                        enabled = editable,
                    )
                }
            }
            // This gap separates the state row from the ZIP field, since the Column's spacing
            // stops at its last child.
            Spacer(Modifier.height(fieldSpacing))
            // Each keystroke is stored in zipTyped before being forwarded, so the field keeps
            // showing exactly what was typed. A number keyboard is requested, and no
            // capitalization is applied.
            IdentityOutlinedField(
                mode = mode,
                editable = editable,
                outlineLabel = zipField.label,
                value = zipTyped ?: zipField.value,
                quoteChecked = showAddressOnDocuments,
                onQuoteCheckedChange = onShowAddressOnDocumentsChange,
                onValueChange = { zipTyped = it; onZipChange(it) },
                keyboardType = KeyboardType.Number,
                modifier = zipFocus.attach(Modifier),
                placeholder = "12345 or ZIP+4",
                capitalization = KeyboardCapitalization.None,
                showQuoteToggle = printToggleInline,
                customInvalid = zipInvalid,
                customError = zipError,
            )
        }
        // In Onboarding the city error state and message come straight from cityField rather than
        // from a local check.
        BusinessIdentitySurfaceMode.Onboarding -> {
            IdentityOutlinedField(
                mode = mode,
                editable = editable,
                outlineLabel = cityField.label,
                value = cityField.value,
                quoteChecked = showAddressOnDocuments,
                onQuoteCheckedChange = onShowAddressOnDocumentsChange,
                onValueChange = onCityChange,
                keyboardType = KeyboardType.Text,
                modifier = cityFocus.attach(Modifier.fillMaxWidth()),
                placeholder = "City",
                capitalization = KeyboardCapitalization.Words,
                singleLine = true,
                maxLines = 1,
                customInvalid = cityField.hasError,
                customError = cityField.errorMessage,
                showQuoteToggle = false,
            )
            Spacer(Modifier.height(fieldSpacing))
            // Unlike Profile, this selector gets no enabled, isError or formatting wrapper. Picks
            // reach onStateCodeChange unchanged, and the selector's own defaults apply whatever
            // the value of editable.
            IndUsStateSelector(
                selectedCode = stateField.value,
                onCodeChange = onStateCodeChange,
                label = stateField.label,
                placeholder = "Select state",
                clearSelectionLabel = "Clear state",
                modifier = stateFocus.attach(Modifier.fillMaxWidth()),
            )
            Spacer(Modifier.height(fieldSpacing))
            // Same local typed-text handling as the Profile ZIP field, but full width, single
            // line, and with the error taken from zipField.
            IdentityOutlinedField(
                mode = mode,
                editable = editable,
                outlineLabel = zipField.label,
                value = zipTyped ?: zipField.value,
                quoteChecked = showAddressOnDocuments,
                onQuoteCheckedChange = onShowAddressOnDocumentsChange,
                onValueChange = { zipTyped = it; onZipChange(it) },
                keyboardType = KeyboardType.Number,
                modifier = zipFocus.attach(Modifier.fillMaxWidth()),
                placeholder = "12345 or ZIP+4",
                singleLine = true,
                maxLines = 1,
                customInvalid = zipInvalid,
                customError = zipError,
                showQuoteToggle = false,
            )
        }
    }
}

/**
 * Both modes currently share one placeholder. The when lists every mode, so adding a mode needs a
 * branch here as well as in the composable's other whens.
 */
private fun streetPlaceholder(mode: BusinessIdentitySurfaceMode): String = when (mode) {
    BusinessIdentitySurfaceMode.Profile,
    BusinessIdentitySurfaceMode.Onboarding,
    -> "Number and street (service location)"
}
