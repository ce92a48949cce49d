/*
 * Builds the form for creating a client or lead, validates it live, and saves it through
 * ClientManager. AddClientScreen keeps every field and flag in remembered Compose state. On each
 * recomposition it recomputes the validation flags from that state and feeds them both to the
 * inputs' error text and to the Save button's enabled check. On click it trims the fields into a
 * ClientFormModel. In guided first-client mode the save is wrapped in a lambda handed to the
 * caller, who decides when to run it; otherwise it runs at once and a dialog lists the optional
 * fields left blank.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.solsaza.logic.ClientManager
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.OrganizationNameValidation
import com.solsaza.logic.PersonNameValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.address.UsAddressValidation
import com.solsaza.logic.onboarding.GuidedSetupAbort
import com.solsaza.logic.onboarding.QuickClientDraft
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.SolsaZaPrimaryCtaBorder
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

/**
 * Owns all form state. asLead switches titles, record labels and the leadMark on the saved model.
 * isFirstClientEver switches the card title, the Save gate and the button text, and defers the
 * save to onClientAdded. The finish-later controls appear only when both flags are true.
 */
@Composable
fun AddClientScreen(
    navController: NavController,
    viewModel: ClientViewModel = hiltViewModel(),
    asLead: Boolean = false,
    onboardingPreferredJobDateIso: String? = null,
    /** Guided setup (first client). */
    isFirstClientEver: Boolean = false,
    /** When [isFirstClientEver], handed the save step to run. */
    onClientAdded: (onComplete: () -> Unit) -> Unit = {}
) {
    // Controls visibility of the finish-later dialog; both the top-bar abort action and the bottom
    // text button set it to true, and the dialog's dismiss and confirm set it back.
    var showGuidedFinishLater by remember { mutableStateOf(false) }
    // Each field is an InputFieldState edited through its value property; every check below reads
    // value, and text stays untrimmed until the save builds the form model.
    var business by remember { mutableStateOf(InputFieldState("")) }
    var name by remember { mutableStateOf(InputFieldState("")) }
    var street by remember { mutableStateOf(InputFieldState("")) }
    var street2 by remember { mutableStateOf(InputFieldState("")) }
    var city by remember { mutableStateOf(InputFieldState("")) }
    var state by remember { mutableStateOf(InputFieldState("")) }
    var zipCode by remember { mutableStateOf(InputFieldState("")) }
    var contact by remember { mutableStateOf(InputFieldState("")) }
    var email by remember { mutableStateOf(InputFieldState("")) }
    var statusMessage by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    // Created outside the form card because the email field's Next action moves focus here; the
    // other requesters are remembered inside the card.
    val frStreet = remember { FocusRequester() }
    // Three independent quote-visibility flags, all starting off and copied one-to-one into the
    // ClientFormModel on save.
    var showEmailOnQuotes by remember { mutableStateOf(false) }
    var showPhoneOnQuotes by remember { mutableStateOf(false) }
    var showAddressOnQuotes by remember { mutableStateOf(false) }
    var showNewClientFormHelp by remember { mutableStateOf(false) }
    // Filled on a successful non-guided save and read by the blanks dialog; holds display labels
    // in a fixed order.
    var optionalClientBlankLabels by remember { mutableStateOf<List<String>>(emptyList()) }
    var showOptionalClientBlanksDialog by remember { mutableStateOf(false) }
    // Abort controls need both lead mode and the first-client flow; a first client added outside
    // lead mode shows no abort action or finish-later button.
    val showGuidedAbort = asLead && isFirstClientEver

    // The title reads "New lead" or "New client" from asLead; the back icon is always present
    // regardless of the abort flag.
    Scaffold(
        topBar = {
            GuidedSetupAbortTopBar(
                titleText = if(asLead) "New lead" else "New client",
                showAbort = showGuidedAbort,
                onAbort = { showGuidedFinishLater = true },
                navigationIcon = {
                    NavNavBackIconButton(navController)
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(scrollState)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Blank ZIP and state count as valid, so these flags fire only for non-blank text the
            // US validators reject; an empty ZIP yields false and never blocks Save.
            val zipCodeUsHasDigitError = zipCode.value.isNotBlank() &&
                !UsAddressValidation.isValidUsZipOrBlank(zipCode.value)
            val stateSelectInvalid = state.value.isNotBlank() &&
                !UsAddressValidation.isValidUsStateOrBlank(state.value)

            // Unlike the address and email checks this one has no blank guard; the non-guided Save
            // gate also requires a non-blank name separately.
            val personNameWhitespaceError = !PersonNameValidation.isValid(name.value)
            val companyNameInvalid = !OrganizationNameValidation.isValidOrBlank(business.value)
            // Email is trimmed before the duplicate lookup, while name, business and phone are
            // passed as typed.
            val emailNormForDup = email.value.trim()
            // excludeClientId is null because the new record has no id yet, so the form is
            // compared against every stored client. A match disables Save in both modes but shows
            // no inline message.
            val listedClientNameCollide =
                ClientManager.hasDuplicateClientIdentity(
                    name.value,
                    business.value,
                    emailNormForDup,
                    contact.value,
                    excludeClientId = null,
                )

            // The phone must pass this check for the non-guided Save gate, whether or not an email
            // was entered; primaryPhoneInvalid is simply its negation.
            val phoneDigitsRequired = PhoneNumberFormat.isValidNanpRequired(contact.value)
            val primaryPhoneInvalid = !phoneDigitsRequired

            // Format is checked on the trimmed text, and only when something was typed.
            val emailFormatInvalid = email.value.isNotBlank() &&
                !EmailValidation.isValid(email.value.trim())

            // The card title changes in guided mode; the info icon only sets a flag, and the help
            // sheet itself is rendered after the Scaffold.
            IndInputDefaults.FormSectionCard(
                title = if(isFirstClientEver) "Next step" else "Client details",
                trailingToolbar = {
                    IconButton(onClick = { showNewClientFormHelp = true }) {
                        Icon(
                            Icons.Default.Info,
                            contentDescription = "What these fields are used for",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            ) {
                val frName = remember { FocusRequester() }
                val frContact = remember { FocusRequester() }
                val frEmail = remember { FocusRequester() }
                val frBusiness = remember { FocusRequester() }
                val frAddr2 = remember { FocusRequester() }
                val frCity = remember { FocusRequester() }
                val frState = remember { FocusRequester() }
                val frZip = remember { FocusRequester() }
                val formFocusManager = LocalFocusManager.current

                Text(
                    "Only the prospect’s name is required.",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                IndTextInput(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = "CONTACT NAME (Required)",
                    modifier = Modifier.focusRequester(frName),
                    imeAction = ImeAction.Next,
                    keyboardType = KeyboardType.Text,
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onNext = { frContact.requestFocus() }
                    ),
                    maxLines = 2
                )

                // The supporting text slot is filled only while companyNameInvalid is true, and
                // the same flag drives isError and blocks Save in both modes.
                IndTextInput(
                    value = business.value,
                    onValueChange = { business.value = it },
                    label = "BUSINESS NAME (optional)",
                    modifier = Modifier.focusRequester(frBusiness),
                    supportingText = if(companyNameInvalid) {
                        {
                            Text(
                                "Company name cannot begin or end with spaces.",
                                fontSize = AppTextSizes.sm,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    else null,
                    isError = companyNameInvalid,
                    imeAction = ImeAction.Next,
                    keyboardType = KeyboardType.Text,
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onNext = { frEmail.requestFocus() }
                    ),
                    maxLines = 2
                )

                // The error state follows the same NANP check that gates non-guided Save, and
                // typed text passes through PhoneNumberInputTransformation.
                IndTextInput(
                    value = contact.value,
                    onValueChange = { contact.value = it },
                    label = "PHONE NUMBER (Required field if no email)",
                    helper = "At least one contact is required.",
                    modifier = Modifier.focusRequester(frContact),
                    isError = primaryPhoneInvalid,
                    supportingText = ifElseNlFromStringRes(primaryPhoneInvalid,
                        { UserInputFieldMessages.PHONE_NANP_REQUIRED })
                    {
                        Text(it, fontSize = AppTextSizes.sm, color = MaterialTheme.colorScheme.error)
                    },
                    keyboardType = KeyboardType.Text,
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onNext = { frEmail.requestFocus() }
                    ),
                    maxLines = 1,
                    inputTransformation = PhoneNumberInputTransformation,
                )

                // Shows an error only for non-blank text failing EmailValidation; the same flag
                // blocks non-guided Save but not the guided one.
                IndTextInput(
                    value = email.value,
                    onValueChange = { email.value = it },
                    label = "EMAIL (Required field if no phone number)",
                    helper = "Email service Preferred",
                    modifier = Modifier.focusRequester(frEmail),
                    isError = emailFormatInvalid,
                    supportingText = ifElseNlFromStringRes(emailFormatInvalid,
                        { UserInputFieldMessages.EMAIL_INVALID })
                    {
                        Text(it, fontSize = AppTextSizes.sm, color = MaterialTheme.colorScheme.error)
                    },
                    keyboardType = KeyboardType.Email,
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onNext = { frStreet.requestFocus() }
                    ),
                    maxLines = 1
                )

                // The first switch sets the email flag and the second the phone flag; all three
                // switches share one label, so only their position tells them apart.
                QuoteVisibilityCompactField(
                    quoteVisible = showEmailOnQuotes,
                    onQuoteVisibleChange = {
                        showEmailOnQuotes = it
                    },
                )
                QuoteVisibilityCompactField(
                    quoteVisible = showPhoneOnQuotes,
                    onQuoteVisibleChange = {
                        showPhoneOnQuotes = it
                    },
                )

                IndTextInput(
                    value = street.value,
                    onValueChange = { street.value = it },
                    label = "STREET ADDRESS",
                    modifier = Modifier.focusRequester(frStreet),
                    imeAction = ImeAction.Next,
                    keyboardType = KeyboardType.Text,
                    keyboardActions = KeyboardActions(
                        onNext = { frAddr2.requestFocus() }
                    ),
                )
                IndTextInput(
                    value = street2.value,
                    onValueChange = { street2.value = it },
                    label = "ADDRESS LINE 2 (optional)",
                    modifier = Modifier.focusRequester(frAddr2),
                    imeAction = ImeAction.Next,
                    keyboardType = KeyboardType.Text,
                    keyboardActions = KeyboardActions(
                        onNext = { frCity.requestFocus() }
                    ),
                )
                IndTextInput(
                    value = city.value,
                    onValueChange = { city.value = it },
                    label = "CITY",
                    modifier = Modifier.focusRequester(frCity),
                    imeAction = ImeAction.Next,
                    keyboardType = KeyboardType.Text,
                    keyboardActions = KeyboardActions(
                        onNext = { frState.requestFocus() }
                    ),
                )
                // Error text appears under state only when the typed value is non-blank and
                // rejected by the US state validator.
                IndTextInput(
                    value = state.value,
                    onValueChange = { state.value = it },
                    label = "STATE",
                    modifier = Modifier.focusRequester(frState),
                    imeAction = ImeAction.Next,
                    isError = stateSelectInvalid,
                    keyboardType = KeyboardType.Text,
                    keyboardActions = KeyboardActions(
                        onNext = { frZip.requestFocus() }
                    ),
                    supportingText = ifElseNull(stateSelectInvalid, {
                        Text(
                            UserInputFieldMessages.STATE_INVALID,
                            fontSize = AppTextSizes.sm,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    )
                )
                // Last field in the chain: Done clears focus instead of moving to another field,
                // and the keyboard type is numeric.
                IndTextInput(
                    value = zipCode.value,
                    onValueChange = { zipCode.value = it },
                    label = "ZIP CODE",
                    modifier = Modifier.focusRequester(frZip),
                    isError = zipCodeUsHasDigitError,
                    supportingText = ifElseNull(zipCodeUsHasDigitError,
                        {
                            Text(
                                UserInputFieldMessages.ZIP_INVALID,
                                fontSize = AppTextSizes.sm,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    ),
                    imeAction = ImeAction.Done,
                    keyboardType = KeyboardType.Number,
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                        onDone = { formFocusManager.clearFocus() }
                    )
                )

                // The third switch sits after the address fields and sets the address quote flag.
                QuoteVisibilityCompactField(
                    quoteVisible = showAddressOnQuotes,
                    onQuoteVisibleChange = {
                        showAddressOnQuotes = it
                    },
                )
            }

            // Colour is chosen from the message prefix, so the SUCCESS and ERROR prefixes written
            // in onClick must stay in step with this check.
            if (statusMessage.isNotEmpty()) {
                    Text(
                        text = statusMessage,
                        color = if (statusMessage.startsWith("SUCCESS")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    fontSize = AppTextSizes.sm
                )
            }

            Spacer(Modifier.height(16.dp))

            // Keyed on the three inputs the draft reads, so the readiness check reruns only when
            // name, phone or email changes.
            val quickDraftReady = remember(name.value, contact.value, email.value) {
                QuickClientDraft(name.value, contact.value, email.value).isReadyToSave()
            }
            // Guided mode gates only on the quick draft plus company-name and duplicate checks;
            // the ZIP, state, email-format and phone flags do not apply there. Non-guided mode
            // needs every check, so a valid name and phone with a non-blank ZIP the validator
            // rejects still leaves Save disabled.
            val primaryButtonEnabled =
                if (isFirstClientEver)
                    quickDraftReady && !companyNameInvalid && !listedClientNameCollide
                else name.value.isNotBlank() && phoneDigitsRequired && !emailFormatInvalid
                    && !personNameWhitespaceError && !companyNameInvalid && !listedClientNameCollide
                    &&  !zipCodeUsHasDigitError && !stateSelectInvalid
            // SpaceBetween pushes Save to the end; the 1 dp spacer stands in for the finish-later
            // button so Save keeps that position when the button is absent.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if(showGuidedAbort) {
                    GuidedSetupFinishLaterTextButton(onClick = {
                        showGuidedFinishLater = true
                    })
                } else {
                    Spacer(Modifier.width(1.dp))
                }
                Button(
                    modifier = Modifier.height(40.dp),
                    enabled = primaryButtonEnabled,
                    shape = IndInputDefaults.shape,
                    colors = SolsaZaFilledPrimaryButtonColors(),
                    border = SolsaZaPrimaryCtaBorder(primaryButtonEnabled),
                    onClick = onClick@{
                        // All text fields are trimmed into the model here; the quote flags and
                        // lead mark are copied as is. The record label feeds both the success and
                        // error messages.
                        val recordLabel = if(asLead) "Lead" else "Client"
                        val form = ClientFormModel(
                            contactName = name.value.trim(),
                            primaryPhone = contact.value.trim(),
                            emailAddress = email.value.trim(),
                            businessName = business.value.trim(),
                            street = street.value.trim(),
                            address2 = street2.value.trim(),
                            city = city.value.trim(),
                            state = state.value.trim(),
                            zipCode = zipCode.value.trim(),
                            leadMark = asLead,
                            showClientEmailOnQuotes = showEmailOnQuotes,
                            showClientPhoneOnQuotes = showPhoneOnQuotes,
                            showClientAddressOnQuotes = showAddressOnQuotes,
                        )
                        // Guided path: the save is wrapped in a lambda handed to onClientAdded, so
                        // nothing is stored until the caller invokes it, and return@onClick skips
                        // the direct save below.
                        if (isFirstClientEver) {
                            onClientAdded {
                                statusMessage = if (ClientManager.addClient(form) != null)
                                    "SUCCESS: $recordLabel saved. Opening Job Setup…"
                                else
                                    "ERROR: Could not save $recordLabel record."
                                // Focus is cleared inside the lambda after the save attempt,
                                // whatever its outcome.
                                focusManager.clearFocus()
                            }
                            return@onClick
                        }
                        // addClient yields the saved record or null; a non-null result's id is
                        // shown in the status line.
                        val success = ClientManager.addClient(form)
                        if (success != null) {
                            val warns = mutableListOf<String>()
                            if (zipCode.value.isBlank()) warns += "ZIP code"
                            if (state.value.isBlank()) warns += "State"
                            if (city.value.trim().isEmpty()) warns += "City"
                            if (street.value.trim().isEmpty()) warns += "Street address"
                            if (email.value.isBlank()) warns += "Email"
                            if (contact.value.isBlank()) warns += "Phone number"
                            if (business.value.trim().isEmpty()) warns += "Business name"
                            optionalClientBlankLabels = warns
                            statusMessage = "SUCCESS: $recordLabel saved! ID: #${success.id}"
                            // The dialog opens only when something is blank, so a fully filled
                            // form just shows the status line. This path does not navigate, and
                            // the form keeps its values after saving.
                            if (warns.isNotEmpty()) {
                                showOptionalClientBlanksDialog = true
                            }
                            focusManager.clearFocus()
                        } else {
                            // On failure focus is left as it was and every field keeps its text
                            // for another attempt.
                            statusMessage =
                                "ERROR: Could not save $recordLabel record."
                        }
                    },
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Save,
                            contentDescription = "Save changes",
                            tint = LocalContentColor.current
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            if (isFirstClientEver) "Save & start quote" else "Save client",
                            color = LocalContentColor.current,
                            fontSize = AppTextSizes.md,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // Finishing later drops the guided client step and leaves for today's jobs.
    GuidedSetupFinishLaterDialog(
        visible = showGuidedFinishLater,
        onDismiss = { showGuidedFinishLater = false },
        onConfirm = {
            showGuidedFinishLater = false
            GuidedSetupAbort.deferFromFirstClientSetup()
            navigateToPostClientAdd(navController, Screen.TodaysJobs.route)
        },
    )

    // The help body text depends on guided mode; dismissing the sheet only clears the flag.
    if (showNewClientFormHelp) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { showNewClientFormHelp = false },
            title = "Client form",
            body = UiCopy.Forms.newClientFormHelpBody(isFirstClientEver),
        )
    }

    // Lists the optional blanks from the last successful save; both the OK button and dismissal
    // just close it.
    if (showOptionalClientBlanksDialog) {
        AlertDialog(
            onDismissRequest = { showOptionalClientBlanksDialog = false },
            confirmButton = {
                TextButton(onClick = { showOptionalClientBlanksDialog = false }) { Text("OK") }
            },
            title = { Text("Some details left blank") },
            text = { Text("These optional fields are blank: " + optionalClientBlankLabels.joinToString(", ")) }
        )
    }

}

/**
 * Chooses the destination after a new record is saved. Leads go to their quote pipeline, clients
 * without a preferred date open their hub in edit mode, and clients with a date go to job setup.
 */
@Composable
fun navigateAfterNewClientSaved(
    navController: NavController,
    clientId: Int,
    asLead: Boolean,
    preferredJobDateIso: String? = null,
) {
    if (asLead)
        navController.navigateToLeadQuotePipeline(clientId)
    else {
        if(preferredJobDateIso.isNullOrBlank()) {
            navController.navigateToClientHubWithEditOpen(
                clientId,
            )
        } else {
            // A null or blank date never reaches this point; if normalization yields null, job
            // setup opens without a preset start date.
            val preselect =
                LogicSchedule.normalizeCalendarDayFromPrefillIso(preferredJobDateIso)
            if (preselect != null)
                navController.navigateIntoJobSetupWithDate(
                    clientId = clientId,
                    startDateIso = preselect,
                )
            else
                navController.navigateIntoJobSetup(clientId)
        }
    }
}

/**
 * Routes away after the guided step is deferred. Callers must pass a non-null route, since !!
 * throws NullPointerException on null, and an empty route is treated like the Today's Jobs route.
 */
private fun navigateToPostClientAdd(
    navController: NavController,
    routeAfterSuccessfulAdd: String?,
) {
    if (routeAfterSuccessfulAdd!!.isEmpty() || routeAfterSuccessfulAdd == Screen.TodaysJobs.route) {
        // Both branches pop the back stack down to Today's Jobs while saving the popped screens'
        // state. They also avoid stacking a second copy of a destination already on top and
        // restore any state saved earlier for it.
        navController.navigate(Screen.TodaysJobs.route) {
            popUpTo(Screen.TodaysJobs.route) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    } else {
        navController.navigate(routeAfterSuccessfulAdd) {
            popUpTo(Screen.TodaysJobs.route) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
}

/**
 * One row per quote-visibility flag. The switch reports each change to the caller, which owns the
 * state, so the switch shows only what quoteVisible says.
 */
@Composable
private fun QuoteVisibilityCompactField(
    quoteVisible: Boolean,
    onQuoteVisibleChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The suffix is appended in the smaller text size; its asterisks show as plain characters,
        // since annotated strings do not interpret markdown.
        Text(buildAnnotatedString {
            append("Include in quotes")
            withStyle(style = SpanStyle(fontSize = AppTextSizes.sm)) {
                append(" *(not often preferred)*")
            }
        }, modifier = Modifier.padding(end = 8.dp))
        Switch(
            checked = quoteVisible,
            onCheckedChange = {onQuoteVisibleChange(it)},
            colors = IndInputDefaults.dataEntrySwitchColors(),
        )
    }
}

/**
 * Renders an info icon described as being about contact fields, in the same muted tint as the
 * form's toolbar icon.
 */
@Composable
private fun AddClientScreenHelpIcon() {
    Icon(
        Icons.Default.Info,
        contentDescription = "About contact fields",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
