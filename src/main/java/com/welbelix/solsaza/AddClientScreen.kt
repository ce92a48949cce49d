/*
 * Collects a new client's name, phone, email, company and US address, with per-field switches for
 * what appears on printed quotes, and saves it through ClientManager. Field values live in
 * remembered InputFieldState holders; each recomposition recomputes validation flags from them,
 * and those flags drive the inline errors and whether Save is enabled. Pressing Save runs
 * persistNewClient, which repeats the checks in a fixed order and may stop to ask about blank
 * optional fields before calling ClientManager.saveClient. Back, dashboard and top-bar exits all
 * go through tryExit, so any edit or switched-off quote toggle triggers a discard confirmation
 * first.
 */
package com.welbelix.solsaza

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.graphiteText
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
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaDialogPrimaryButton
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.SolsaZaPrimaryCtaBorder
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import com.solsaza.ui.screens.IndUsStateSelector
import com.solsaza.ui.screens.LegalComplianceOutlinedField
import com.solsaza.ui.screens.LegalComplianceOutlinedFieldWithQuoteToggle
import com.solsaza.ui.screens.PrintedQuoteToggleColumn
import com.solsaza.ui.screens.rememberTypedText
import com.solsaza.ui.theme.AppTextSizes

/**
 * The asLead flag is passed straight to saveClient as isLead, so the same form creates either a
 * client or a lead; onBack and onReturnToDashboard only run after tryExit has cleared or confirmed
 * any unsaved edits.
 */
@Composable
fun AddClientScreen(
    asLead: Boolean = false,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    /** Receives the saved client reloaded from [ClientManager.getAllClients], or null when saving failed or it was not found. */
    onClientAdded: (BusinessClient?) -> Unit
) {
    // Each field is held as a whole InputFieldState and replaced through withValue, so assigning a
    // new holder is what triggers recomposition; only the contact name and phone are built with
    // isRequired set.
    var business by remember { mutableStateOf(InputFieldState(label = "Business Name")) }
    var name by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Contact *")) }
    var street by remember { mutableStateOf(InputFieldState(label = "Street address")) }
    var street2 by remember { mutableStateOf(InputFieldState(label = "Apt / suite")) }
    var city by remember { mutableStateOf(InputFieldState(label = "City")) }
    var state by remember { mutableStateOf(InputFieldState(label = "State")) }
    var zipCode by remember { mutableStateOf(InputFieldState(label = "ZIP code")) }
    // Keeps the raw ZIP text as typed, separate from zipCode, which stores only the filtered
    // digits used for validation and saving.
    var zipTyped by rememberTypedText()
    var contact by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Phone *")) }
    var email by remember { mutableStateOf(InputFieldState(label = "Email")) }
    // The three quote flags start true, so turning any of them off counts as an edit in isDirty
    // even when every text field is empty.
    var showAddressOnQuotes by remember { mutableStateOf(true) }
    var showPhoneOnQuotes by remember { mutableStateOf(true) }
    var showEmailOnQuotes by remember { mutableStateOf(true) }
    // Holds both validation errors and the string returned by saveClient; an empty string hides
    // the message row, and a value starting with SUCCESS is drawn in the primary color instead of
    // the error color.
    var statusMessage by remember { mutableStateOf("") }
    /** When non-null, the exit action to run once the user confirms discarding unsaved edits. */
    var discardTarget by remember { mutableStateOf<(() -> Unit)?>(null) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    /** Save pressed with a valid primary contact name + phone but other fields are still empty. */
    var showOptionalClientBlanksDialog by remember { mutableStateOf(false) }
    // Labels shown as bullets in the blank-fields dialog; every way of closing that dialog resets
    // this to an empty list.
    var optionalClientBlankLabels by remember { mutableStateOf<List<String>>(emptyList()) }
    var showNewClientFormHelp by remember { mutableStateOf(false) }

    // Returns true when any text field has non-blank content or any quote toggle is off; for
    // example, unchecking only the email quote switch on an empty form makes it dirty and prompts
    // before leaving.
    fun isDirty(): Boolean {
        return business.value.isNotBlank() || name.value.isNotBlank() ||
            street.value.isNotBlank() || street2.value.isNotBlank() ||
            city.value.isNotBlank() || state.value.isNotBlank() ||
            zipCode.value != "" ||
            contact.value.isNotBlank() ||
            email.value.isNotBlank() ||
            !showAddressOnQuotes || !showPhoneOnQuotes || !showEmailOnQuotes
    }

    // Runs the exit immediately on a clean form; otherwise it parks the exit in discardTarget and
    // opens the discard dialog, whose Discard button invokes it later.
    fun tryExit(target: () -> Unit) {
        if (isDirty()) {
            discardTarget = target
            showDiscardDialog = true
        } else target()
    }

    // Routes the system back gesture through the same discard check as the top-bar back arrow.
    BackHandler { tryExit(onBack) }

    // Computed once when the screen first composes, so saving a client here does not change which
    // help text is shown for the rest of this screen's life.
    val isFirstClientEver = remember { ClientManager.getAllClients().isEmpty() }

    val focusManager = LocalFocusManager.current

    val scrollState = rememberScrollState()
    // Lets the phone field's Next key jump focus directly to the street field.
    val frStreet = remember { FocusRequester() }

    // Validates in a fixed order and stops at the first failure with a single status message:
    // blank name, name format, email, phone, then a combined check for company, duplicate
    // identity, ZIP and state, then partial address and street or city lengths. The
    // blank-optional-fields prompt comes last, and only then is the client saved. Calling it again
    // with bypassOptionalBlanks set repeats every check but skips the prompt.
    fun persistNewClient(bypassOptionalBlanks: Boolean = false) {
            // Clears focus from the field being edited before the values are read and checked.
            focusManager.clearFocus()
            // These flags repeat the expressions computed during composition; a rule changed there
            // must also be changed here, and in canSave, to keep the button state and the save
            // path in agreement.
            val zipInvalid = zipCode.value.isNotBlank() && !UsAddressValidation.isValidUsZipOrBlank(zipCode.value)
            val usStateInvalid = state.value.isNotBlank() && !UsAddressValidation.isValidUsStateOrBlank(state.value)
            val personNameInvalid = !PersonNameValidation.isValid(name.value)
            val companyInvalid = !OrganizationNameValidation.isValidOrBlank(business.value)
            // Passing a null excludeClientId compares against every stored client, because a new
            // client has no id of its own yet.
            val duplicateIdentity = ClientManager.hasDuplicateClientIdentity(
                name = name.value,
                companyName = business.value,
                email = email.value.trim(),
                contact = contact.value,
                excludeClientId = null,
            )
            val primaryPhoneOk = PhoneNumberFormat.isValidNanpRequired(contact.value)
            // Checked before personNameInvalid so an empty name gets its own message rather than
            // the format rule.
            if (name.value.isBlank()) {
                statusMessage = "Enter a name before saving."
                return
            }
            if (personNameInvalid) {
                statusMessage =
                    "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed)."
                return
            }
            // Email is trimmed before validation and saving, and an empty email is allowed because
            // the field is optional.
            val emTrim = email.value.trim()
            if (emTrim.isNotEmpty() && !EmailValidation.isValid(emTrim)) {
                statusMessage = "Enter a valid email address."
                return
            }
            // The phone is required, so unlike email a blank value also fails here.
            if (!primaryPhoneOk) {
                statusMessage = "Enter a valid 10-digit US phone number for the primary contact."
                return
            }
            // Four conditions share one generic message; the ZIP, state and company fields also
            // mark themselves invalid on the form through the same flags.
            if (companyInvalid || duplicateIdentity || zipInvalid || usStateInvalid) {
                statusMessage =
                    "Fix the issues on the form (red or invalid fields), then save again."
                return
            }
            // Returns an error message when the address is only partly filled in, or null to
            // continue; the message is shown as returned.
            val partialErr = ClientAddressRules.partialAddressErrorOrNull(
                street.value,
                street2.value,
                city.value,
                state.value,
                zipCode.value,
            )
            if (partialErr != null) {
                statusMessage = partialErr
                return
            }
            // Because let is inline, the return inside this lambda leaves persistNewClient itself,
            // so a length error stops the save.
            AddressLineText.validateClientStreetCityLengths(
                street.value,
                street2.value,
                city.value,
            )?.let { err ->
                statusMessage = err
                return
            }
            // On the first Save press this collects blank optional fields; if any are blank the
            // dialog opens and nothing is saved until the user picks Continue, which calls back in
            // with bypass set.
            if (!bypassOptionalBlanks) {
                val blanks = blankOptionalNewClientLabels(
                    companyName = business.value.trim(),
                    email = emTrim,
                    street = street.value.trim(),
                    city = city.value.trim(),
                    state = state.value.trim(),
                    zip = zipCode.value.trim(),
                )
                // An empty list means every optional field has content, so the save goes ahead
                // without a prompt.
                if (blanks.isNotEmpty()) {
                    optionalClientBlankLabels = blanks
                    showOptionalClientBlanksDialog = true
                    return
                }
            }
            // Only the name and email are trimmed here; the address, phone and company are passed
            // as entered, and any further normalization is left to saveClient.
            val result = ClientManager.saveClient(
                name = name.value.trim(),
                street = street.value,
                street2 = street2.value,
                city = city.value,
                state = state.value,
                zipCode = zipCode.value,
                contact = contact.value,
                email = email.value.trim(),
                companyName = business.value,
                isLead = asLead,
                showAddressOnQuotes = showAddressOnQuotes,
                showPhoneOnQuotes = showPhoneOnQuotes,
                showEmailOnQuotes = showEmailOnQuotes,
            )
            // The raw result is always shown, so a failure text from saveClient reaches the user
            // even though onClientAdded receives null.
            statusMessage = result
            if (result.startsWith("SUCCESS")) {
                // Takes the text after the ID: marker; for example, a result of SUCCESS ID: 42
                // yields 42. If the marker is missing the id is empty and the lookup below finds
                // no client.
                val newId = result.substringAfter("ID:", "").trim()
                // Reloads storage before reading the client list so the lookup can see the client
                // that was just saved.
                ClientManager.refreshFromStorage()
                onClientAdded(ClientManager.getAllClients().firstOrNull { it.id == newId })
            } else {
                // Failure is reported to the caller as null; the form stays filled so the user can
                // correct it.
                onClientAdded(null)
            }
        }

    // Both top-bar actions go through tryExit, matching the system back behavior.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "New client",
                onReturnToDashboard = { tryExit(onReturnToDashboard) },
                onBack = { tryExit(onBack) },
            )
        }
    ) { padding ->
        ProfessionalBackground {
            // Resets the inherited text style to a default TextStyle for everything in the form,
            // so fields do not pick up a style from an outer theme.
            CompositionLocalProvider(LocalTextStyle provides TextStyle()) {
                // The Scaffold insets are applied outside the scroll container, while the 24 dp
                // padding after verticalScroll applies to the scrolled content itself.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(scrollState)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Recomputed on every recomposition, so inline errors and the Save button
                    // follow each keystroke; the duplicate check also queries ClientManager each
                    // time.
                    val zipInvalid = zipCode.value.isNotBlank() && !UsAddressValidation.isValidUsZipOrBlank(zipCode.value)
                    val usStateInvalid = state.value.isNotBlank() && !UsAddressValidation.isValidUsStateOrBlank(state.value)
                    val personNameInvalid = !PersonNameValidation.isValid(name.value)
                    val companyInvalid = !OrganizationNameValidation.isValidOrBlank(business.value)
                    val duplicateIdentity = ClientManager.hasDuplicateClientIdentity(
                        name = name.value,
                        companyName = business.value,
                        email = email.value.trim(),
                        contact = contact.value,
                        excludeClientId = null,
                    )
                    val primaryPhoneOk = PhoneNumberFormat.isValidNanpRequired(contact.value)
                    val phoneInvalid = !primaryPhoneOk
                    // The email error only applies once something is typed, keeping a blank
                    // optional email valid.
                    val emailInvalid = email.value.isNotBlank() && !EmailValidation.isValid(email.value.trim())

                    IndInputDefaults.FormSectionCard(
                        title = "Client details",
                        headerTrailing = {
                            IconButton(onClick = { showNewClientFormHelp = true }) {
                                Icon(Icons.Outlined.Info, contentDescription = "Help")
                            }
                        },
                        content = {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Newlines are swapped for spaces so pasted multi-line text stays
                                // on the single line this field allows.
                                LegalComplianceOutlinedField(
                                    outlineLabel = business.label,
                                    value = business.value,
                                    editable = true,
                                    onValueChange = { v -> business = business.withValue(v.replace('\n', ' ')) },
                                    keyboardType = KeyboardType.Text,
                                    placeholder = "Name",
                                    capitalization = KeyboardCapitalization.Words,
                                    singleLine = true,
                                    maxLines = 1,
                                    customInvalid = companyInvalid,
                                    customError = "That business name is too long, uses unsupported characters, or is too short after cleanup.",
                                    imeAction = ImeAction.Next,
                                )
                                // The inline error stays hidden while the name is blank, so an
                                // untouched required field is not shown in red; persistNewClient
                                // reports the blank case instead.
                                LegalComplianceOutlinedField(
                                    outlineLabel = name.label,
                                    value = name.value,
                                    editable = true,
                                    onValueChange = { v -> name = name.withValue(v) },
                                    keyboardType = KeyboardType.Text,
                                    placeholder = "Primary person for calls and email",
                                    capitalization = KeyboardCapitalization.Words,
                                    customInvalid = name.value.isNotBlank() && !PersonNameValidation.isValid(name.value),
                                    customError = "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed).",
                                    imeAction = ImeAction.Next,
                                )
                                // The email field passes no custom error flag and relies on
                                // isEmail; emailInvalid above only affects canSave.
                                LegalComplianceOutlinedFieldWithQuoteToggle(
                                    outlineLabel = email.label,
                                    value = email.value,
                                    editable = true,
                                    quoteChecked = showEmailOnQuotes,
                                    onQuoteCheckedChange = { showEmailOnQuotes = it },
                                    onValueChange = { email = email.withValue(it) },
                                    keyboardType = KeyboardType.Email,
                                    placeholder = "name@example.com",
                                    capitalization = KeyboardCapitalization.None,
                                    isEmail = true,
                                    imeAction = ImeAction.Next,
                                )
                                // Next from the phone field requests focus on the street field
                                // through frStreet.
                                LegalComplianceOutlinedFieldWithQuoteToggle(
                                    outlineLabel = contact.label,
                                    value = contact.value,
                                    editable = true,
                                    quoteChecked = showPhoneOnQuotes,
                                    onQuoteCheckedChange = { showPhoneOnQuotes = it },
                                    onValueChange = { contact = contact.withValue(it) },
                                    keyboardType = KeyboardType.Phone,
                                    placeholder = "(XXX) XXX-XXXX",
                                    capitalization = KeyboardCapitalization.None,
                                    customInvalid = phoneInvalid,
                                    customError = "Enter a valid 10-digit US number.",
                                    isPhone = true,
                                    visualTransformation = PhoneVisualTransformation(),
                                    imeAction = ImeAction.Next,
                                    keyboardActions = KeyboardActions(onNext = { frStreet.requestFocus() }),
                                )
                                // Street, apt, city, the state row and ZIP all bind the same
                                // showAddressOnQuotes flag, so switching any one of them flips the
                                // address for all five.
                                LegalComplianceOutlinedFieldWithQuoteToggle(
                                    outlineLabel = street.label,
                                    value = street.value,
                                    editable = true,
                                    quoteChecked = showAddressOnQuotes,
                                    onQuoteCheckedChange = { showAddressOnQuotes = it },
                                    onValueChange = { street = street.withValue(it) },
                                    keyboardType = KeyboardType.Text,
                                    modifier = Modifier.focusRequester(frStreet),
                                    placeholder = "Number and street (service location)",
                                    capitalization = KeyboardCapitalization.Words,
                                    imeAction = ImeAction.Next,
                                )
                                LegalComplianceOutlinedFieldWithQuoteToggle(
                                    outlineLabel = street2.label,
                                    value = street2.value,
                                    editable = true,
                                    quoteChecked = showAddressOnQuotes,
                                    onQuoteCheckedChange = { showAddressOnQuotes = it },
                                    onValueChange = { street2 = street2.withValue(it) },
                                    keyboardType = KeyboardType.Text,
                                    placeholder = "Unit, suite, floor (optional)",
                                    capitalization = KeyboardCapitalization.Words,
                                    imeAction = ImeAction.Next,
                                )
                                LegalComplianceOutlinedFieldWithQuoteToggle(
                                    outlineLabel = city.label,
                                    value = city.value,
                                    editable = true,
                                    quoteChecked = showAddressOnQuotes,
                                    onQuoteCheckedChange = { showAddressOnQuotes = it },
                                    onValueChange = { city = city.withValue(it) },
                                    keyboardType = KeyboardType.Text,
                                    placeholder = "City",
                                    capitalization = KeyboardCapitalization.Words,
                                    imeAction = ImeAction.Next,
                                )
                                // The state selector takes the remaining width, and the quote
                                // toggle column beside it shares the address flag.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        IndUsStateSelector(
                                            selectedCode = state.value,
                                            onCodeChange = { code -> state = state.withValue(code) },
                                            label = state.label,
                                            placeholder = "Select state",
                                            clearSelectionLabel = "Clear state",
                                            modifier = Modifier.fillMaxWidth(),
                                            isError = usStateInvalid,
                                        )
                                        if (usStateInvalid) {
                                            Text(
                                                "Enter a valid US state or DC.",
                                                modifier = Modifier.padding(top = 4.dp),
                                                color = MaterialTheme.colorScheme.error,
                                                fontSize = AppTextSizes.button,
                                            )
                                        }
                                    }
                                    PrintedQuoteToggleColumn(
                                        showAddressOnQuotes,
                                        { showAddressOnQuotes = it },
                                        true,
                                    )
                                }
                                // Shows the raw typed text when it exists and falls back to the
                                // stored value otherwise. Typing 12345-6789 displays as typed
                                // while zipCode holds 123456789, and any input past nine digits is
                                // dropped from the stored value.
                                LegalComplianceOutlinedFieldWithQuoteToggle(
                                    outlineLabel = zipCode.label,
                                    value = zipTyped ?: zipCode.value,
                                    editable = true,
                                    quoteChecked = showAddressOnQuotes,
                                    onQuoteCheckedChange = { showAddressOnQuotes = it },
                                    // Digits only, at most nine (ZIP+4 without the dash).
                                    onValueChange = { input ->
                                        zipTyped = input
                                        zipCode = zipCode.withValue(input.filter { it.isDigit() }.take(9))
                                    },
                                    keyboardType = KeyboardType.Number,
                                    placeholder = "12345 or ZIP+4",
                                    capitalization = KeyboardCapitalization.None,
                                    singleLine = true,
                                    customInvalid = zipInvalid,
                                    customError = "Enter a valid US ZIP code (5 digits or ZIP+4).",
                                    imeAction = ImeAction.Done,
                                )
                            }
                        },
                    )

                    // Drawn only after a save attempt or a saveClient result has set a message.
                    if (statusMessage.isNotEmpty()) {
                        Text(
                            statusMessage,
                            color = if (statusMessage.startsWith("SUCCESS")) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.error
                            },
                            fontSize = AppTextSizes.sm,
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Blocks the ZIP, state, name, phone, email, company and duplicate problems.
                    // Partial-address and length rules are not part of it, so Save can be enabled
                    // and still stop with a message from persistNewClient.
                    val canSave = name.value.isNotBlank() &&
                        !phoneInvalid && !emailInvalid && !personNameInvalid && !companyInvalid &&
                        !duplicateIdentity && !zipInvalid && !usStateInvalid

                    // Always starts without the bypass so the blank-optional prompt gets its
                    // chance.
                    Button(
                        onClick = { persistNewClient(bypassOptionalBlanks = false) },
                        modifier = Modifier
                            .align(Alignment.End)
                            .height(40.dp),
                        shape = IndInputDefaults.shape,
                        colors = SolsaZaFilledPrimaryButtonColors(),
                        border = SolsaZaPrimaryCtaBorder(enabled = canSave),
                        enabled = canSave,
                    ) {
                        Text("Save")
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }

    // The help text takes isFirstClientEver, so the first client ever entered can see a different
    // explanation.
    if (showNewClientFormHelp) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { showNewClientFormHelp = false },
            title = "Client form",
            body = UiCopy.Forms.newClientFormHelpBody(isFirstClientEver),
        )
    }

    // Dismissing or choosing Keep editing drops the parked exit without running it; Discard hides
    // the dialog, runs the exit, then clears it so it cannot run twice.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false; discardTarget = null },
            confirmButton = {
                Button(onClick = { showDiscardDialog = false; discardTarget?.invoke(); discardTarget = null }) { Text("Discard") }
            },
            dismissButton = {
                Button(onClick = { showDiscardDialog = false; discardTarget = null }) { Text("Keep editing") }
            },
            title = { Text("Discard changes?") },
            text = { Text("Your unsaved client details will be lost.") },
        )
    }

    // Shown only by persistNewClient after every other check has passed, so Continue normally
    // leads straight to saveClient.
    if (showOptionalClientBlanksDialog) {
        // Closing the dialog or choosing Return to editing clears the list and leaves the form
        // unchanged.
        AlertDialog(
            onDismissRequest = {
                showOptionalClientBlanksDialog = false
                optionalClientBlankLabels = emptyList()
            },
            title = { Text("Some fields are empty") },
            confirmButton = {
                SolsaZaDialogPrimaryButton(
                    text = "Continue",
                    onClick = {
                        showOptionalClientBlanksDialog = false
                        optionalClientBlankLabels = emptyList()
                        persistNewClient(bypassOptionalBlanks = true)
                    },
                )
            },
            dismissButton = {
                SolsaZaDialogNeutralButton(
                    text = "Return to editing",
                    onClick = {
                        showOptionalClientBlanksDialog = false
                        optionalClientBlankLabels = emptyList()
                    },
                )
            },
            text = {
                val scroll = rememberScrollState()
                Column(
                    modifier = Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(scroll),
                ) {
                    // The list area is capped at 320 dp and scrolls, so a long set of blank labels
                    // keeps the buttons reachable.
                    Text(
                        "The contact name and phone look good, but other fields below are still empty. Save anyway, or go back to add them.",
                        color = graphiteText,
                        fontSize = AppTextSizes.button,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // One bullet per label, in the fixed order produced by
                    // blankOptionalNewClientLabels.
                    optionalClientBlankLabels.forEach { label ->
                        Text(
                            "• $label",
                            modifier = Modifier.padding(vertical = 2.dp),
                            color = graphiteText,
                            fontSize = AppTextSizes.button,
                        )
                    }
                }
            },
            containerColor = SolsaZaDialogChrome.dialogContainerColor(),
            shape = SolsaZaDialogChrome.dialogShape,
        )
    }
}

/** Labels of the optional new-client fields that are still blank. */
private fun blankOptionalNewClientLabels(
    companyName: String,
    email: String,
    street: String,
    city: String,
    state: String,
    zip: String,
): List<String> {
    // Checks only company, email, street, city, state and ZIP; the apt line is never reported, and
    // the required name and phone are checked elsewhere.
    val lines = ArrayList<String>()
    // Uses isBlank, so a value of only spaces counts as empty even if the caller did not trim it.
    fun add(label: String, v: String) {
        if (v.isBlank()) lines.add(label)
    }
    // Labels come out in form order; for example, a blank company and a ZIP of three spaces
    // produce Business Name and ZIP code.
    add("Business Name", companyName)
    add("Email", email)
    add("Street address", street)
    add("City", city)
    add("State", state)
    add("ZIP code", zip)
    // Returns an empty list when every listed field has content, which lets the save go ahead
    // without the dialog.
    return lines
}
