/*
 * Checks the new-client form and saves it, and builds the top bar for the new-client screen.
 * persistNewClient reads each field's current value through reader helpers and then takes one of
 * two paths. The first client ever is saved from a quick draft with no address; later clients go
 * through full checks, including address and duplicate checks and a confirmation step for blank
 * optional fields. Each outcome is written to statusMessage, and only an actual save attempt calls
 * onClientAdded. Both top-bar actions pass the same form state to tryExit and differ only in the
 * navigation callback they hand on.
 */
package com.solsaza.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.solsaza.logic.AddressLineText
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientAddressRules
import com.solsaza.logic.ClientManager
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.OrganizationNameValidation
import com.solsaza.logic.PersonNameValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.address.UsAddressValidation
import com.solsaza.logic.onboarding.QuickClientDraft
import com.solsaza.ui.StandardPageTopBar

/**
 * A failed check sets statusMessage and returns without calling onClientAdded. When
 * bypassOptionalBlanks is false, blank optional fields also stop the save and open the dialog
 * instead. Passing true skips that check so the save can go ahead.
 */
private fun persistNewClient(
    focusManager: FocusManager,
    isFirstClientEver: Boolean,
    asLead: Boolean,
    onClientAdded: (BusinessClient?) -> Unit,
    name: MutableState<InputFieldState>,
    contact: MutableState<InputFieldState>,
    email: MutableState<InputFieldState>,
    business: MutableState<InputFieldState>,
    statusMessage: MutableState<String>,
    zipCode: MutableState<InputFieldState>,
    state: MutableState<InputFieldState>,
    street: MutableState<InputFieldState>,
    street2: MutableState<InputFieldState>,
    city: MutableState<InputFieldState>,
    optionalClientBlankLabels: MutableState<List<String>>,
    showOptionalClientBlanksDialog: MutableState<Boolean>,
    showAddressOnQuotes: MutableState<Boolean>,
    showPhoneOnQuotes: MutableState<Boolean>,
    showEmailOnQuotes: MutableState<Boolean>,
    bypassOptionalBlanks: Boolean,
) {
    // Focus is cleared before anything is read, so it happens whatever the outcome.
    focusManager.clearFocus()
    // The draft gives the trimmed values, phone digits and validity flags that the quick path
    // checks below.
    val quick = QuickClientDraft(
        contactNameRaw = readName(name).value,
        phoneRaw = readContact(contact).value,
        emailRaw = readEmail(email).value,
        companyNameRaw = readBusiness(business).value,
    )
    // The first client is saved from the quick form only, without an address.
    if (isFirstClientEver) {
        if (!quick.hasContactName) {
            statusMessage.value = "Enter a name before saving."
            return
        }
        if (!PersonNameValidation.isValid(quick.contactNameTrimmed)) {
            statusMessage.value =
                "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed)."
            return
        }
        if (!quick.hasValidPhone) {
            statusMessage.value = "Enter a valid 10-digit US phone number."
            return
        }
        // Email is optional: only a non-empty trimmed value is checked.
        if (quick.emailTrimmed.isNotEmpty() && !EmailValidation.isValid(quick.emailTrimmed)) {
            statusMessage.value = "Enter a valid email address."
            return
        }
        // This is a second phone rule, applied to the raw contact text whenever the draft found
        // any digits.
        if (quick.phoneDigits.isNotEmpty() &&
            !PhoneNumberFormat.isValidNanpRequired(readContact(contact).value)
        ) {
            statusMessage.value =
                "Enter a valid 10-digit US phone number for the primary contact."
            return
        }
        // Address fields are saved empty, and the address is hidden on quotes. Phone and email are
        // shown on quotes only when the draft judged them valid.
        val result = ClientManager.saveClient(
            customerName = quick.contactNameTrimmed,
            street = "",
            street2 = "",
            city = "",
            state = "",
            zipRaw = "",
            contactPhone = if (quick.hasValidPhone) readContact(contact).value else "",
            email = quick.emailTrimmed,
            customCompanyName = quick.companyNameTrimmed,
            isStandaloneLead = asLead,
            showAddressOnQuotes = false,
            showPhoneOnQuotes = quick.hasValidPhone,
            showEmailOnQuotes = quick.hasValidEmail,
        )
        statusMessage.value = result
        // The save reports success with a string that starts with "SUCCESS" and carries the id
        // after "ID:". For example, "SUCCESS ID: 42" gives "42". With no "ID:" the id is empty, so
        // the lookup most likely finds no client and passes null.
        if (result.startsWith("SUCCESS")) {
            val newId = result.substringAfter("ID:", "").trim()
            // Storage is reloaded before the lookup, so allClients can contain the client that was
            // just saved.
            ClientManager.refreshFromStorage()
            onClientAdded(ClientManager.allClients.firstOrNull { it.id == newId })
        } else {
            onClientAdded(null)
        }
        return
    }
    // ZIP and state may be blank. They count as invalid only when they hold text the address rules
    // reject.
    val zipTrim = readZipCode(zipCode).value.trim()
    val zipInvalid = zipTrim.isNotBlank() && !UsAddressValidation.isValidUsZipOrBlank(readZipCode(zipCode).value)
    val stateTrim = readState(state).value.trim()
    val stateInvalid = stateTrim.isNotBlank() && !UsAddressValidation.isValidUsStateOrBlank(readState(state).value)
    val personNameInvalid = !PersonNameValidation.isValid(readName(name).value)
    val companyInvalid = !OrganizationNameValidation.isValidOrBlank(readBusiness(business).value)
    // excludeClientId is null because a new client has no record of its own to skip.
    val duplicate = ClientManager.hasDuplicateClientIdentity(
        contactName = readName(name).value,
        company = readBusiness(business).value,
        email = readEmail(email).value.trim(),
        phoneRaw = readContact(contact).value,
        excludeClientId = null,
    )
    val phoneOk = PhoneNumberFormat.isValidNanpRequired(readContact(contact).value)
    // The checks run in a fixed order: name present, name valid, email, phone, then the grouped
    // form errors. The user sees only the first failure.
    if (readName(name).value.isBlank()) {
        statusMessage.value = "Enter a name before saving."
        return
    }
    if (personNameInvalid) {
        statusMessage.value =
            "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed)."
        return
    }
    val emTrim = readEmail(email).value.trim()
    if (emTrim.isNotEmpty() && !EmailValidation.isValid(emTrim)) {
        statusMessage.value = "Enter a valid email address."
        return
    }
    // Unlike the quick path, the full form requires a valid phone number.
    if (!phoneOk) {
        statusMessage.value = "Enter a valid 10-digit US phone number for the primary contact."
        return
    }
    // Company, duplicate, ZIP and state problems all share one generic message.
    if (companyInvalid || duplicate || zipInvalid || stateInvalid) {
        statusMessage.value = "Fix the issues on the form (red or invalid fields), then save again."
        return
    }
    // The helper returns a message when the address is only partly filled, or null when it is
    // acceptable.
    ClientAddressRules.partialAddressErrorOrNull(
        street = readStreet(street).value,
        street2 = readStreet2(street2).value,
        city = readCity(city).value,
        state = readState(state).value,
        zipRaw = readZipCode(zipCode).value,
    )?.let { partialMsg ->
        statusMessage.value = partialMsg
        return
    }
    // The street, second street line and city are checked for length after the partial-address
    // check passes.
    AddressLineText.validateClientStreetCityLengths(
        readStreet(street).value,
        readStreet2(street2).value,
        readCity(city).value,
    )?.let { streetCityMsg ->
        statusMessage.value = streetCityMsg
        return
    }
    // Ask the user to confirm blank optional fields unless they already did.
    if (!bypassOptionalBlanks) {
        // Only these six trimmed fields are offered as blank optional labels; the second street
        // line is not one of them.
        val blanks = blankOptionalNewClientLabels(
            companyName = readBusiness(business).value.trim(),
            email = emTrim,
            street = readStreet(street).value.trim(),
            city = readCity(city).value.trim(),
            state = readState(state).value.trim(),
            zip = readZipCode(zipCode).value.trim(),
        )
        // The labels go into state for the dialog, and the save stops here until the function is
        // called again.
        if (blanks.isNotEmpty()) {
            optionalClientBlankLabels.value = blanks
            showOptionalClientBlanksDialog.value = true
            return
        }
    }
    // The name and email are trimmed, while the address parts and company go through as typed. The
    // quote visibility toggles come from the user's choices on the form.
    val result = ClientManager.saveClient(
        customerName = readName(name).value.trim(),
        street = readStreet(street).value,
        street2 = readStreet2(street2).value,
        city = readCity(city).value,
        state = readState(state).value,
        zipRaw = readZipCode(zipCode).value,
        contactPhone = readContact(contact).value,
        email = readEmail(email).value.trim(),
        customCompanyName = readBusiness(business).value,
        isStandaloneLead = asLead,
        showAddressOnQuotes = showAddressOnQuotes.value,
        showPhoneOnQuotes = showPhoneOnQuotes.value,
        showEmailOnQuotes = showEmailOnQuotes.value,
    )
    statusMessage.value = result
    // This is the same success handling as the quick path, with the same "ID:" parsing and refresh
    // before lookup.
    if (result.startsWith("SUCCESS")) {
        val newId = result.substringAfter("ID:", "").trim()
        ClientManager.refreshFromStorage()
        onClientAdded(ClientManager.allClients.firstOrNull { it.id == newId })
    } else {
        onClientAdded(null)
    }
}

/**
 * Both actions call tryExit with identical form state and dialog flags. The first ends with
 * onReturnToDashboard and the second with onBack. Any field added to the form has to be added to
 * both calls for tryExit to see it.
 */
@Composable
fun newClientTopBarContent(
    showGuidedAbort: Boolean,
    onReturnToDashboard: () -> Unit,
    onBack: () -> Unit,
    showGuidedFinishLater: MutableState<Boolean>,
    business: MutableState<InputFieldState>,
    name: MutableState<InputFieldState>,
    street: MutableState<InputFieldState>,
    street2: MutableState<InputFieldState>,
    city: MutableState<InputFieldState>,
    state: MutableState<InputFieldState>,
    zipCode: MutableState<InputFieldState>,
    contact: MutableState<InputFieldState>,
    email: MutableState<InputFieldState>,
    showAddressOnQuotes: MutableState<Boolean>,
    showPhoneOnQuotes: MutableState<Boolean>,
    showEmailOnQuotes: MutableState<Boolean>,
    discardTarget: MutableState<Any?>,
    showDiscardDialog: MutableState<Boolean>,
) {
    StandardPageTopBar(
        "New client",
        {
            tryExit(
                showGuidedAbort,
                showGuidedFinishLater,
                business, name, street, street2, city, state, zipCode, contact, email,
                showAddressOnQuotes, showPhoneOnQuotes, showEmailOnQuotes,
                discardTarget,
                showDiscardDialog,
                onReturnToDashboard,
            )
        },
        {
            tryExit(
                showGuidedAbort,
                showGuidedFinishLater,
                business, name, street, street2, city, state, zipCode, contact, email,
                showAddressOnQuotes, showPhoneOnQuotes, showEmailOnQuotes,
                discardTarget,
                showDiscardDialog,
                onBack,
            )
        },
    )
}
