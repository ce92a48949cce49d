/*
 * Supports the add-client screen's two confirmation dialogs: one that discards unsaved edits and
 * one that warns about blank optional fields before saving. Every helper shares the screen's
 * MutableState holders, so a button closes its dialog by setting a flag to false and reads the
 * form fields only when clicked. blankOptionalNewClientLabels builds the label list that
 * OptionalBlanksContent shows as bullets. Both the Continue button and saveAnywayAndPersist reach
 * persistNewClient with skipOptionalCheck set to true.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaDialogPrimaryButton
import com.solsaza.ui.graphiteText
import com.solsaza.ui.theme.AppTextSizes

/**
 * Saves the new client without waiting on the optional-fields dialog. The check is always
 * skipped.
 */
private fun saveAnywayAndPersist(
    isFirstClientEver: Boolean,
    focusManager: FocusManager,
    asLead: Boolean,
    onClientAdded: (BusinessClient) -> Unit,
    name: MutableState<String>,
    contact: MutableState<String>,
    email: MutableState<String>,
    business: MutableState<String>,
    statusMessage: MutableState<String>,
    zipCode: MutableState<String>,
    state: MutableState<String>,
    street: MutableState<String>,
    street2: MutableState<String>,
    city: MutableState<String>,
    optionalClientBlankLabels: MutableState<List<String>>,
    showOptionalClientBlanksDialog: MutableState<Boolean>,
    showAddressOnQuotes: MutableState<Boolean>,
    showPhoneOnQuotes: MutableState<Boolean>,
    showEmailOnQuotes: MutableState<Boolean>,
) {
    // This path neither closes the dialog nor clears the label list itself; both holders are
    // handed to persistNewClient with the rest of the form state.
    persistNewClient(
        focusManager = focusManager,
        isFirstClientEver = isFirstClientEver,
        asLead = asLead,
        onClientAdded = onClientAdded,
        name = name,
        contact = contact,
        email = email,
        business = business,
        statusMessage = statusMessage,
        zipCode = zipCode,
        state = state,
        street = street,
        street2 = street2,
        city = city,
        optionalClientBlankLabels = optionalClientBlankLabels,
        showOptionalClientBlanksDialog = showOptionalClientBlanksDialog,
        showAddressOnQuotes = showAddressOnQuotes,
        showPhoneOnQuotes = showPhoneOnQuotes,
        showEmailOnQuotes = showEmailOnQuotes,
        // The optional-fields check is skipped for every client on this path.
        skipOptionalCheck = true,
    )
}

@Composable
private fun DiscardDialogDiscardButton(
    discardTarget: MutableState<(() -> Unit)?>,
    showDiscardDialog: MutableState<Boolean>,
) {
    // remember has no keys, so the same lambda lives for the whole composition; it still sees
    // current values because it reads the state holders only when clicked.
    Button(onClick = remember {
        {
            // The dialog is hidden first, then the pending action runs, then the action is cleared
            // so the next click cannot run it again. A null target still closes the dialog.
            showDiscardDialog.value = false
            discardTarget.value?.invoke()
            discardTarget.value = null
        }
    }) {
        DiscardButtonLabel()
    }
}

@Composable
private fun DiscardDialogKeepEditingButton(
    discardTarget: MutableState<(() -> Unit)?>,
    showDiscardDialog: MutableState<Boolean>,
) {
    // Keep editing closes the dialog and drops the pending action without running it, so the form
    // stays as it was.
    Button(
        onClick = remember {
            {
                showDiscardDialog.value = false
                discardTarget.value = null
            }
        },
    ) {
        KeepEditingButtonLabel()
    }
}

@Composable
private fun OptionalBlanksContent(optionalClientBlankLabels: MutableState<List<String>>) {
    val scroll = rememberScrollState()
    // The height cap of 320 dp plus vertical scroll keeps the dialog bounded however many labels
    // are listed.
    Column(
        Modifier
            .heightIn(max = 320.dp)
            .verticalScroll(scroll),
    ) {
        Text(
            text = "The contact name and phone look good, but other fields below are still empty. Save anyway, or go back to add them.",
            color = graphiteText,
            fontSize = AppTextSizes.button,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Each label becomes its own bulleted line. An empty list leaves only the intro text.
        optionalClientBlankLabels.value.forEach { line ->
            Text(
                text = "\u2022 $line",
                color = graphiteText,
                fontSize = AppTextSizes.button,
                modifier = Modifier.padding(vertical = 2.dp),
            )
        }
    }
}

@Composable
private fun OptionalBlanksContinueButton(
    focusManager: FocusManager,
    isFirstClientEver: Boolean,
    asLead: Boolean,
    onClientAdded: (BusinessClient) -> Unit,
    name: MutableState<String>,
    contact: MutableState<String>,
    email: MutableState<String>,
    business: MutableState<String>,
    statusMessage: MutableState<String>,
    zipCode: MutableState<String>,
    state: MutableState<String>,
    street: MutableState<String>,
    street2: MutableState<String>,
    city: MutableState<String>,
    optionalClientBlankLabels: MutableState<List<String>>,
    showOptionalClientBlanksDialog: MutableState<Boolean>,
    showAddressOnQuotes: MutableState<Boolean>,
    showPhoneOnQuotes: MutableState<Boolean>,
    showEmailOnQuotes: MutableState<Boolean>,
) {
    SolsaZaDialogPrimaryButton(
        text = "Continue",
        onClick = remember(focusManager, asLead, onClientAdded) {
            {
                // The dialog is closed and its labels are cleared before saving, so the warning is
                // already gone while persistNewClient runs.
                showOptionalClientBlanksDialog.value = false
                optionalClientBlankLabels.value = emptyList()
                // Field values are read from the holders at click time, so any edits made since
                // the dialog opened are included.
                persistNewClient(
                    focusManager = focusManager,
                    isFirstClientEver = isFirstClientEver,
                    asLead = asLead,
                    onClientAdded = onClientAdded,
                    name = name,
                    contact = contact,
                    email = email,
                    business = business,
                    statusMessage = statusMessage,
                    zipCode = zipCode,
                    state = state,
                    street = street,
                    street2 = street2,
                    city = city,
                    optionalClientBlankLabels = optionalClientBlankLabels,
                    showOptionalClientBlanksDialog = showOptionalClientBlanksDialog,
                    showAddressOnQuotes = showAddressOnQuotes,
                    showPhoneOnQuotes = showPhoneOnQuotes,
                    showEmailOnQuotes = showEmailOnQuotes,
                    skipOptionalCheck = true,
                )
            }
        },
    )
}

@Composable
private fun OptionalBlanksEditButton(
    showOptionalClientBlanksDialog: MutableState<Boolean>,
    optionalClientBlankLabels: MutableState<List<String>>,
) {
    SolsaZaDialogNeutralButton(
        text = "Return to editing",
        onClick = remember {
            {
                // Returning to editing only closes the dialog and clears its labels; nothing is
                // saved.
                showOptionalClientBlanksDialog.value = false
                optionalClientBlankLabels.value = emptyList()
            }
        },
    )
}

/**
 * Contact name and phone are not checked here. Labels keep this fixed order; for example, a blank
 * email and a city of "  " give ["Email", "City"], and all fields filled gives an empty list.
 */
private fun blankOptionalNewClientLabels(
    companyName: String,
    email: String,
    street: String,
    city: String,
    state: String,
    zip: String,
): List<String> = buildList {
    addIfBlank("Business Name", companyName)
    addIfBlank("Email", email)
    addIfBlank("Street address", street)
    addIfBlank("City", city)
    addIfBlank("State", state)
    addIfBlank("ZIP code", zip)
}

private fun MutableList<String>.addIfBlank(label: String, value: String) {
    // isBlank counts whitespace-only values as empty, so a field holding only spaces is still
    // listed.
    if (value.isBlank()) add(label)
}
