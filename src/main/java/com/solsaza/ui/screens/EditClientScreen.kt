/*
 * Shows and edits one client or lead record. The field states are keyed on the client id and
 * registryRevision, so each stored change, reported through onClientUpdated, reloads the fields
 * from the new client record. Edit mode, the notes lock and the status message reset only when the
 * id changes. The validity flags are recomputed on every recomposition and drive both the field
 * errors and the Done button. saveClientProfile repeats the checks in a fixed order before writing
 * through ClientManager. Destructive or cap-limited actions go through a shared confirm dialog or
 * a tier check, and the SMS dialog hands its draft to onSendSms.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.core.EntitlementsHolder
import com.solsaza.logic.AddressLineText
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientAddressRules
import com.solsaza.logic.ClientManager
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.OrganizationNameValidation
import com.solsaza.logic.PersonNameValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileDateFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.TierLimitGate
import com.solsaza.logic.UserFacingMessages
import com.solsaza.logic.address.UsAddressValidation
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.quote.QuoteEditorArchiveActions
import com.solsaza.logic.quotesForRegistryList
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.SolsaZaContentAlertDialog
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import com.solsaza.ui.components.ClientCommunicationBar
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import com.welbelix.solsaza.JobPhotoStorage

/** A confirmation waiting on the user: its title, body, confirm label and the action it guards. */
private class PendingClientConfirm(
    val title: String,
    val body: String,
    val confirmLabel: String,
    val action: () -> Unit,
)

/**
 * Client (or lead) profile: contact shortcuts, the client form (read-only until Edit, saved
 * through [ClientManager.updateClient] with the add-client checks), notes with the private part
 * behind [onBiometricUnlockNotes], the client's quotes, and the archive / promote / delete actions.
 * Every stored change calls [onClientUpdated], which bumps [registryRevision] and hands in the
 * reloaded [client]. [onQuoteAction] gets a null quote for "New quote"; the caller applies the
 * plan's quote cap.
 */
@Composable
fun EditClientScreen(
    client: BusinessClient,
    registryRevision: Int,
    onBack: () -> Unit,
    onClientUpdated: () -> Unit,
    onQuoteAction: (BusinessClient, Quote?) -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenSchedule: () -> Unit,
    onSendSms: (String, String) -> Unit,
    onBiometricUnlockNotes: (((Boolean) -> Unit) -> Unit)?,
) {
    /**
     * env supplies toasts, dialing and the email app here. The context is only needed to delete
     * the client's job photos.
     */
    val env = LocalEnv.current
    val context = LocalContext.current
    /**
     * Keyed on client.id only, so a reload after a stored change keeps this client's mode, while
     * opening another client starts read-only.
     */
    var editing by remember(client.id) { mutableStateOf(false) }
    // Private notes relock whenever the screen leaves composition.
    var notesUnlocked by remember(client.id) { mutableStateOf(false) }
    /**
     * An empty message means no error. saveClientProfile sets it, and the form shows it in the
     * error color whenever it is not empty.
     */
    var statusMessage by remember(client.id) { mutableStateOf("") }
    /**
     * Not keyed, and it holds at most one pending action; a new request replaces the one waiting.
     */
    var pendingConfirm by remember { mutableStateOf<PendingClientConfirm?>(null) }
    /**
     * A null draft hides the SMS dialog; the Text shortcut sets it to an empty string to open the
     * dialog.
     */
    var smsDraft by remember { mutableStateOf<String?>(null) }

    // Field values start from the stored client and are read again after every stored change.
    var business by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.companyName, label = "Business Name")) }
    var name by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.name, isRequired = true, label = "Contact *")) }
    var street by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.street, label = "Street address")) }
    var street2 by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.street2, label = "Apt / suite")) }
    var city by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.city, label = "City")) }
    var state by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.state, label = "State")) }
    var zipCode by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.zipCode, label = "ZIP code")) }
    /**
     * zipTyped keeps the raw text the user typed and is shown in the ZIP field while it is not
     * null. zipCode keeps only the filtered digits, which validation and saving use.
     */
    var zipTyped by rememberTypedText()
    var contact by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.contact, isRequired = true, label = "Phone *")) }
    var email by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.email, label = "Email")) }
    var customerNotes by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.customerNotes, label = UiCopy.ClientProfile.notesForCustomer)) }
    var privateNotes by remember(client.id, registryRevision) { mutableStateOf(InputFieldState(client.businessNotes, label = UiCopy.ClientProfile.privateNotes)) }
    /**
     * The three flags choose which contact details print on quotes. They are saved with the rest
     * of the profile on Done.
     */
    var showAddressOnQuotes by remember(client.id, registryRevision) { mutableStateOf(client.showAddressOnQuotes) }
    var showPhoneOnQuotes by remember(client.id, registryRevision) { mutableStateOf(client.showPhoneOnQuotes) }
    var showEmailOnQuotes by remember(client.id, registryRevision) { mutableStateOf(client.showEmailOnQuotes) }

    // Same checks as the add-client form; the duplicate check leaves this client's own record out.
    val zipInvalid = zipCode.value.isNotBlank() && !UsAddressValidation.isValidUsZipOrBlank(zipCode.value)
    /**
     * A blank state or ZIP counts as valid here. An incomplete address is caught only at save
     * time, by the partial-address rule.
     */
    val usStateInvalid = state.value.isNotBlank() && !UsAddressValidation.isValidUsStateOrBlank(state.value)
    /**
     * The name check runs even on a blank name, but the field shows its error only for non-blank
     * text. A blank name is reported by the first save check instead.
     */
    val personNameInvalid = !PersonNameValidation.isValid(name.value)
    val companyInvalid = !OrganizationNameValidation.isValidOrBlank(business.value)
    /**
     * Recomputed against the stored clients on each recomposition while the user types, so a clash
     * with another record blocks Done before it is tapped.
     */
    val duplicateIdentity = ClientManager.hasDuplicateClientIdentity(
        name = name.value,
        companyName = business.value,
        email = email.value.trim(),
        contact = contact.value,
        excludeClientId = client.id,
    )
    /**
     * Blocks both canSave and saving.
     */
    val phoneInvalid = !PhoneNumberFormat.isValidNanpRequired(contact.value)

    // Stops at the first failing check and shows its message, in the add-client order.
    fun saveClientProfile() {
        // The email is trimmed once here; the trimmed value is both validated and stored.
        val emTrim = email.value.trim()
        // Each branch yields a message, and the first matching branch wins, e.g. a blank name
        // shows the name-required message even when the phone is also invalid. In the else branch
        // the ?: chain takes the first non-null result: a partial-address error, then a street or
        // city length error, then any error updateClient returns. A null from updateClient ends as
        // an empty string, which means saved.
        statusMessage = when {
            name.value.isBlank() -> UiCopy.ClientProfile.errNameRequired
            personNameInvalid -> UserFacingMessages.clientNameInvalid
            emTrim.isNotEmpty() && !EmailValidation.isValid(emTrim) -> UiCopy.Forms.errEmail
            phoneInvalid -> UserFacingMessages.clientPhoneInvalid
            // These four only show the general message asking to correct the fields, since each of
            // them already marks its own field.
            companyInvalid || duplicateIdentity || zipInvalid || usStateInvalid -> UiCopy.ClientProfile.fixFieldsBeforeSave
            else ->
                ClientAddressRules.partialAddressErrorOrNull(street.value, street2.value, city.value, state.value, zipCode.value)
                    ?: AddressLineText.validateClientStreetCityLengths(street.value, street2.value, city.value)
                    ?: ClientManager.updateClient(
                        client.copy(
                            name = name.value.trim(),
                            companyName = business.value,
                            street = street.value,
                            street2 = street2.value,
                            city = city.value,
                            state = state.value,
                            zipCode = zipCode.value,
                            contact = contact.value,
                            email = emTrim,
                            customerNotes = customerNotes.value,
                            // Locked private notes are kept as stored.
                            businessNotes = if (notesUnlocked) privateNotes.value else client.businessNotes,
                            showAddressOnQuotes = showAddressOnQuotes,
                            showPhoneOnQuotes = showPhoneOnQuotes,
                            showEmailOnQuotes = showEmailOnQuotes,
                        ),
                    )
                    ?: ""
        }
        // Only a successful save leaves edit mode and triggers the reload. On an error the form
        // stays editable and shows the message.
        if (statusMessage.isEmpty()) {
            editing = false
            onClientUpdated()
        }
    }

    fun setClientArchived(archived: Boolean) {
        // Archived profiles do not count toward the client cap, so restoring one needs room under it.
        if (!archived && !TierLimitGate.canRegisterNewClient(EntitlementsHolder.get().userTier)) {
            // The cap check blocks only restoring a client; archiving is always allowed.
            env.showToast(UiCopy.TierLimits.clientCapReached)
            return
        }
        // A non-null result from updateClient is shown as a toast. onClientUpdated runs either
        // way, so the screen reloads the stored flag.
        ClientManager.updateClient(client.copy(isArchived = archived))?.let { env.showToast(it) }
        onClientUpdated()
    }

    fun setQuoteArchived(quote: Quote, archived: Boolean) {
        // Archiving patches the quote's flag directly, with no cap check. Restoring first checks
        // the stored quote against its unarchived copy under the plan's active-quote cap, and
        // stops with a toast when that would go over the cap.
        if (archived) {
            ClientManager.patchQuote(client.id, quote.quoteId) { it.copy(isArchived = true) }
        } else if (TierLimitGate.unarchiveWouldExceedActiveQuoteCap(quote, quote.copy(isArchived = false), EntitlementsHolder.get().userTier)) {
            env.showToast(UiCopy.TierLimits.activeQuoteCapReached)
            return
        } else {
            // Restoring goes through QuoteEditorArchiveActions rather than through a plain patch.
            QuoteEditorArchiveActions.unarchiveQuote(client.id, quote.quoteId)
        }
        // Reached after either successful branch; a blocked restore returns earlier, without a
        // reload.
        onClientUpdated()
    }

    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = if (client.isLead) UiCopy.Nav.leadProfile else UiCopy.Nav.clientProfile,
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
            )
        },
    ) { padding ->
        ProfessionalBackground {
            // The Scaffold padding is applied before the scroll and the 16.dp padding after it, so
            // the content keeps clear of the bar while the inner padding scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The header reads the display name from the client passed in, so it changes after
                // each reload.
                Text(client.displayName, color = graphiteText, fontSize = AppTextSizes.lg, fontWeight = FontWeight.Bold)
                // Items that do not apply become null and are dropped: a plain client shows only
                // its id, and an archived lead shows the id, the lead label and the archived label
                // joined by dots.
                Text(
                    listOfNotNull(
                        "${UiCopy.ClientProfile.clientIdLabel}: ${ClientManager.formatClientIdForDisplay(client.id)}",
                        UiCopy.ClientProfile.isLeadLabel.takeIf { client.isLead },
                        UiCopy.ClientProfile.archiveClientLabel.takeIf { client.isArchived },
                    ).joinToString(" · "),
                    color = textDim,
                    fontSize = AppTextSizes.sm,
                )
                // Call and Email go straight to the device apps; Text opens the draft dialog with
                // an empty message.
                ClientCommunicationBar(
                    onCallClick = { env.dialPhoneNumber(client.contact) },
                    onTextClick = { smsDraft = "" },
                    onEmailClick = { env.openEmailClient(client.email) },
                )

                IndInputDefaults.FormSectionCard(title = UiCopy.ClientProfile.clientAddress) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Newlines are turned into spaces, so the business name stays on one line
                        // even when pasted text contains line breaks.
                        LegalComplianceOutlinedField(
                            outlineLabel = business.label,
                            value = business.value,
                            editable = editing,
                            onValueChange = { v -> business = business.withValue(v.replace('\n', ' ')) },
                            keyboardType = KeyboardType.Text,
                            placeholder = "Name",
                            capitalization = KeyboardCapitalization.Words,
                            singleLine = true,
                            customInvalid = companyInvalid,
                            customError = UserFacingMessages.clientCompanyInvalid,
                            imeAction = ImeAction.Next,
                        )
                        // The fields stay read-only until editing is true. Each edit only replaces
                        // the value in its InputFieldState; nothing is stored until Done.
                        LegalComplianceOutlinedField(
                            outlineLabel = name.label,
                            value = name.value,
                            editable = editing,
                            onValueChange = { v -> name = name.withValue(v) },
                            keyboardType = KeyboardType.Text,
                            placeholder = "Primary person for calls and email",
                            capitalization = KeyboardCapitalization.Words,
                            customInvalid = name.value.isNotBlank() && personNameInvalid,
                            customError = UserFacingMessages.clientNameInvalid,
                            imeAction = ImeAction.Next,
                        )
                        // No custom error is passed for the email; the save check tests its
                        // format.
                        LegalComplianceOutlinedFieldWithQuoteToggle(
                            outlineLabel = email.label,
                            value = email.value,
                            editable = editing,
                            quoteChecked = showEmailOnQuotes,
                            onQuoteCheckedChange = { showEmailOnQuotes = it },
                            onValueChange = { email = email.withValue(it) },
                            keyboardType = KeyboardType.Email,
                            placeholder = "name@example.com",
                            isEmail = true,
                            imeAction = ImeAction.Next,
                        )
                        // The field stores the text as typed; PhoneVisualTransformation only
                        // changes how it is displayed.
                        LegalComplianceOutlinedFieldWithQuoteToggle(
                            outlineLabel = contact.label,
                            value = contact.value,
                            editable = editing,
                            quoteChecked = showPhoneOnQuotes,
                            onQuoteCheckedChange = { showPhoneOnQuotes = it },
                            onValueChange = { contact = contact.withValue(it) },
                            keyboardType = KeyboardType.Phone,
                            placeholder = UiCopy.Forms.phonePlaceholder,
                            customInvalid = phoneInvalid,
                            customError = UiCopy.Forms.errPhoneUs,
                            isPhone = true,
                            visualTransformation = PhoneVisualTransformation(),
                            imeAction = ImeAction.Next,
                        )
                        // All address rows share the one showAddressOnQuotes flag, as on the add form.
                        LegalComplianceOutlinedFieldWithQuoteToggle(
                            outlineLabel = street.label,
                            value = street.value,
                            editable = editing,
                            quoteChecked = showAddressOnQuotes,
                            onQuoteCheckedChange = { showAddressOnQuotes = it },
                            onValueChange = { street = street.withValue(it) },
                            keyboardType = KeyboardType.Text,
                            placeholder = "Number and street (service location)",
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next,
                        )
                        LegalComplianceOutlinedFieldWithQuoteToggle(
                            outlineLabel = street2.label,
                            value = street2.value,
                            editable = editing,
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
                            editable = editing,
                            quoteChecked = showAddressOnQuotes,
                            onQuoteCheckedChange = { showAddressOnQuotes = it },
                            onValueChange = { city = city.withValue(it) },
                            keyboardType = KeyboardType.Text,
                            placeholder = "City",
                            capitalization = KeyboardCapitalization.Words,
                            imeAction = ImeAction.Next,
                        )
                        // The state selector and the address print toggle share one row, and the
                        // selector takes the remaining width.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The selector is disabled outside edit mode. The state code it
                                // reports replaces the field value.
                                IndUsStateSelector(
                                    selectedCode = state.value,
                                    onCodeChange = { code -> state = state.withValue(code) },
                                    label = state.label,
                                    placeholder = "Select state",
                                    clearSelectionLabel = "Clear state",
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = editing,
                                    isError = usStateInvalid,
                                )
                                if (usStateInvalid) {
                                    Text(UiCopy.Forms.errUsState, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button)
                                }
                            }
                            PrintedQuoteToggleColumn(showAddressOnQuotes, { showAddressOnQuotes = it }, editing)
                        }
                        // Example: typing 12345-6789 keeps that text on screen through zipTyped,
                        // while zipCode holds 123456789 for the ZIP check and for saving.
                        LegalComplianceOutlinedFieldWithQuoteToggle(
                            outlineLabel = zipCode.label,
                            value = zipTyped ?: zipCode.value,
                            editable = editing,
                            quoteChecked = showAddressOnQuotes,
                            onQuoteCheckedChange = { showAddressOnQuotes = it },
                            // Digits only, at most nine (ZIP+4 without the dash).
                            onValueChange = { input -> zipTyped = input; zipCode = zipCode.withValue(input.filter { it.isDigit() }.take(9)) },
                            keyboardType = KeyboardType.Number,
                            placeholder = "12345 or ZIP+4",
                            singleLine = true,
                            customInvalid = zipInvalid,
                            customError = UiCopy.Forms.errUsZip,
                            imeAction = ImeAction.Done,
                        )
                        LegalComplianceOutlinedField(
                            outlineLabel = customerNotes.label,
                            value = customerNotes.value,
                            editable = editing,
                            onValueChange = { customerNotes = customerNotes.withValue(it) },
                            keyboardType = KeyboardType.Text,
                            placeholder = UiCopy.ClientProfile.noCustomerNotesPlaceholder,
                            capitalization = KeyboardCapitalization.Sentences,
                            minLines = 2,
                        )
                        // Once unlocked, the private notes become an editable field like the
                        // customer notes; while locked, only the tap-to-unlock row is shown.
                        if (notesUnlocked) {
                            LegalComplianceOutlinedField(
                                outlineLabel = privateNotes.label,
                                value = privateNotes.value,
                                editable = editing,
                                onValueChange = { privateNotes = privateNotes.withValue(it) },
                                keyboardType = KeyboardType.Text,
                                placeholder = UiCopy.ClientProfile.noInternalNotesPlaceholder,
                                capitalization = KeyboardCapitalization.Sentences,
                                minLines = 2,
                            )
                        } else {
                            // Without a biometric host there is no way to unlock, so the row only shows the lock.
                            Text(
                                "${UiCopy.ClientProfile.privateNotes}: ${UiCopy.ClientProfile.tapToUnlockSecureData}",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = onBiometricUnlockNotes != null) {
                                        // The host calls back with the biometric result. Only true
                                        // unlocks; a failure or a cancel leaves the notes locked.
                                        onBiometricUnlockNotes?.invoke { ok -> if (ok) notesUnlocked = true }
                                    }
                                    .padding(vertical = 8.dp),
                                color = textDim,
                                fontSize = AppTextSizes.sm,
                            )
                        }
                        if (statusMessage.isNotEmpty()) {
                            Text(statusMessage, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.sm)
                        }
                        // canSave mirrors the save checks except the email format and the address
                        // rules, which are reported only after Done is tapped.
                        val canSave = name.value.isNotBlank() && !phoneInvalid && !personNameInvalid &&
                            !companyInvalid && !duplicateIdentity && !zipInvalid && !usStateInvalid
                        // Outside edit mode the button is always enabled and switches to editing.
                        // In edit mode it saves, and it is enabled only while canSave holds.
                        Button(
                            onClick = { if (editing) saveClientProfile() else editing = true },
                            modifier = Modifier.align(Alignment.End),
                            colors = SolsaZaFilledPrimaryButtonColors(),
                            enabled = !editing || canSave,
                        ) {
                            Text(if (editing) UiCopy.ClientProfile.doneEditingClientProfile else UiCopy.ClientProfile.editClientProfile)
                        }
                    }
                }

                // Archived quotes are listed only when the registry shows archived records.
                val quotes = client.quotesForRegistryList(
                    ClientManager.registryManager?.settings?.showArchivedClientsAndQuotes == true,
                )
                // The header counts only the quotes listed. New quote sends a null quote to
                // onQuoteAction.
                IndInputDefaults.FormSectionCard(
                    title = UiCopy.ClientProfile.quotesCount(quotes.size),
                    headerTrailing = {
                        TextButton(onClick = { onQuoteAction(client, null) }) { Text(UiCopy.ClientProfile.createNewQuote) }
                    },
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A tap anywhere on a quote row opens that quote through onQuoteAction;
                        // the archive buttons sit at the end of the row.
                        quotes.forEach { quote ->
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable { onQuoteAction(client, quote) },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    // Each row leads with the quote id and the grand total
                                    // formatted as US dollars.
                                    Text(
                                        "#${quote.quoteId} · ${MoneyFormat.formatUsd(quote.grandTotal)}",
                                        color = graphiteText,
                                        fontSize = AppTextSizes.md,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // The status line joins the quote status, the quote date in
                                    // the profile's date style when one is stored, and the
                                    // archived label, skipping any that are absent.
                                    Text(
                                        listOfNotNull(
                                            QuoteStatusRegistry.getQuoteStatus(quote).displayName,
                                            quote.date.takeIf { it.isNotBlank() }?.let {
                                                ProfileDateFormat.formatStoredIsoDate(it, ProfileManager.profile.dateDisplayStyle)
                                            },
                                            UiCopy.ClientProfile.archiveClientLabel.takeIf { quote.isArchived },
                                        ).joinToString(" · "),
                                        color = textDim,
                                        fontSize = AppTextSizes.sm,
                                    )
                                }
                                // Only paid or refunded quotes may be archived.
                                if (quote.isArchived) {
                                    // Restoring a quote needs no confirmation, but the
                                    // active-quote cap can refuse it.
                                    TextButton(onClick = { setQuoteArchived(quote, false) }) { Text(UiCopy.ClientProfile.unarchiveQuote) }
                                } else if (QuoteStatusRegistry.isEligibleForArchive(quote)) {
                                    // Archiving a quote waits for the shared confirm dialog before
                                    // setQuoteArchived runs.
                                    TextButton(
                                        onClick = {
                                            pendingConfirm = PendingClientConfirm(
                                                UiCopy.ClientProfile.confirmArchiveQuoteTitle,
                                                UiCopy.ClientProfile.confirmArchiveQuoteBody,
                                                UiCopy.ClientProfile.archiveQuote,
                                            ) { setQuoteArchived(quote, true) }
                                        },
                                    ) { Text(UiCopy.ClientProfile.archiveQuote) }
                                }
                            }
                        }
                    }
                }

                // Opens the schedule through onOpenSchedule without passing this client.
                TextButton(onClick = onOpenSchedule) { Text(UiCopy.Nav.schedule) }
                // Promotion is offered only on a lead profile; the reload afterwards hands in the
                // updated record.
                if (client.isLead) {
                    Button(
                        onClick = {
                            ClientManager.promoteLeadToClient(client.id)
                            onClientUpdated()
                        },
                        colors = SolsaZaFilledPrimaryButtonColors(),
                    ) { Text(UiCopy.ClientProfile.promoteToClient) }
                }
                // The title and subtitle take the remaining width, so the switch stays at the end
                // of the row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(UiCopy.ClientProfile.archiveClientLabel, color = graphiteText, fontSize = AppTextSizes.md)
                        Text(UiCopy.ClientProfile.archiveClientSubtitle, color = textDim, fontSize = AppTextSizes.sm)
                    }
                    // The switch shows the stored flag and moves only after the reload. Archiving
                    // asks for confirmation first; restoring runs at once and may be refused by
                    // the client cap.
                    Switch(
                        checked = client.isArchived,
                        onCheckedChange = { archived ->
                            if (archived) {
                                pendingConfirm = PendingClientConfirm(
                                    UiCopy.ClientProfile.confirmArchiveClientTitle,
                                    UiCopy.ClientProfile.confirmArchiveClientBody,
                                    UiCopy.ClientProfile.archiveClientAction,
                                ) { setClientArchived(true) }
                            } else {
                                setClientArchived(false)
                            }
                        },
                    )
                }
                // Deleting always asks first. The dialog body adds the safety explainer below the
                // message naming the client.
                TextButton(
                    onClick = {
                        pendingConfirm = PendingClientConfirm(
                            UiCopy.ClientProfile.confirmDeleteTitle,
                            UiCopy.ClientProfile.confirmDeleteBody(client.displayName) + "\n\n" + UiCopy.ClientProfile.deleteSafetyExplainer,
                            UiCopy.ClientProfile.deleteForever,
                        ) {
                            // The order matters: the record is removed, then its job photos, then
                            // the caller reloads, and only then does the screen go back, since
                            // this client no longer exists.
                            ClientManager.deleteClient(client.id)
                            JobPhotoStorage.deleteAllForClient(context, client.id)
                            onClientUpdated()
                            onBack()
                        }
                    },
                ) { Text(UiCopy.ClientProfile.deleteForever, color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    /**
     * One dialog serves every pending confirmation. Confirming clears it and then runs the guarded
     * action; Cancel or a tap outside only clears it.
     */
    pendingConfirm?.let { confirm ->
        SolsaZaContentAlertDialog(
            onDismissRequest = { pendingConfirm = null },
            title = confirm.title,
            text = { Text(confirm.body, color = textDim, fontSize = AppTextSizes.button) },
            confirmLabel = confirm.confirmLabel,
            onConfirm = {
                pendingConfirm = null
                confirm.action()
            },
            dismissButton = { SolsaZaDialogNeutralButton(UiCopy.Actions.cancel, onClick = { pendingConfirm = null }) },
        )
    }

    // The message is only handed to the messaging app; nothing is sent from here.
    smsDraft?.let { draft ->
        SolsaZaContentAlertDialog(
            onDismissRequest = { smsDraft = null },
            title = UiCopy.ComposeSms.dialogTitle,
            text = {
                LegalComplianceOutlinedField(
                    outlineLabel = UiCopy.ComposeSms.messageBodyLabel,
                    value = draft,
                    editable = true,
                    onValueChange = { smsDraft = it },
                    keyboardType = KeyboardType.Text,
                    placeholder = UiCopy.ComposeSms.messageBodyPlaceholder,
                    capitalization = KeyboardCapitalization.Sentences,
                    minLines = 3,
                )
            },
            confirmLabel = UiCopy.Actions.send,
            onConfirm = {
                smsDraft = null
                onSendSms(client.contact, draft)
            },
            dismissButton = { SolsaZaDialogNeutralButton(UiCopy.Actions.cancel, onClick = { smsDraft = null }) },
        )
    }
}
