/*
 * Shows one form that adds a top-level customer, adds a location under a parent, or edits an
 * existing customer, depending on which ids the caller passes. Separate launched effects fill the
 * form state: one copies address fields from the parent, one loads the edited record, and one
 * pulls contact fields from a quote draft when neither id is set. All exits go through one gate:
 * guided setup first offers "finish later", and otherwise a form with input asks before
 * discarding. Save first lists any optional blank fields and waits for Proceed. It then updates
 * the record or inserts a new one through the view model and reports the id to onClientSaved.
 */
package com.solsaza.ui.screens

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.onboarding.GuidedSetupAbort

/**
 * Add Client / Edit Client screen — [createUnderParentId] creates a location under a parent;
 * [editClientId] loads an existing entity; otherwise a top-level customer is created.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddClientScreen(
    onBack: () -> Unit,
    onClientSaved: (clientId: Long) -> Unit,
    /** Goes the main shell when Client Setup not finished (e.g. mid-guided flow). Client List leaves this unset; Discard uses back twice instead. */
    onReturnToDashboard: (() -> Unit)? = null,
    quoteContactDraftId: Long? = null,
    createUnderParentId: Long? = null,
    editClientId: Long? = null,
    viewerMode: String = "",
    guidedClientSetup: Boolean = false
) {
    // The view model is shared for all lookups and writes on this screen: customer reads, the
    // quote contact draft, the rate preview, and the update and insert calls.
    val calcVm: CalculatorViewModel = viewModel()
    val context = androidx.compose.ui.platform.LocalContext.current
    // A new profile wrapper is built on every recomposition, but only its companyName is read, and
    // only at save time.
    val businessProfile = com.solsaza.data.BusinessProfile(context)
    val backFocus = remember { FocusRequester() }
    // Runs once when the screen enters composition, so focus starts on the back button in the
    // header row.
    LaunchedEffect(Unit) { backFocus.requestFocus() }
    // Edit mode depends only on editClientId; when set, the save path calls updateCustomer instead
    // of saveClientWithRate.
    val isEditMode = editClientId != null
    var business by remember { mutableStateOf(InputFieldState("")) }
    var name by remember { mutableStateOf(InputFieldState("")) }
    var street by remember { mutableStateOf(InputFieldState("")) }
    var street2 by remember { mutableStateOf(InputFieldState("")) }
    var city by remember { mutableStateOf(InputFieldState("")) }
    var state by remember { mutableStateOf(InputFieldState("")) }
    var zipCode by remember { mutableStateOf(InputFieldState("")) }
    var contact by remember { mutableStateOf(InputFieldState("")) }
    var email by remember { mutableStateOf(InputFieldState("")) }
    var showAddressOnQuotes by remember { mutableStateOf(true) }
    var showPhoneOnQuotes by remember { mutableStateOf(true) }
    var showEmailOnQuotes by remember { mutableStateOf(true) }
    // Stays false until the edit load finishes, or is set right away when not editing; it is
    // passed to the form section as isActive.
    var initialLoadDone by remember { mutableStateOf(false) }
    /** true = BillTo value matches existing options so StandardDropdown (Edit Customer); false = free type (Add). */
    var useBillToStrict by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf("") }

    /** Error shown when a quote's contact/email could not be loaded. */
    var prefillError by remember { mutableStateOf<String?>(null) }

    var showDiscardDialog by remember { mutableStateOf(false) }
    // Holds the exit action that Discard should run. tryExit stores its target here, and the back
    // handler stores onBack.
    var discardTarget by remember { mutableStateOf<(() -> Unit)?>(null) }
    /** Optional address line blanks; user confirms **Proceed** before save / Client Setup save-continue. */
    var showOptionalClientBlanksDialog by remember { mutableStateOf(false) }
    // Labels of the optional fields that are still blank, shown in the Proceed dialog; cleared
    // whenever that dialog closes.
    var optionalClientBlankLabels by remember { mutableStateOf<List<String>>(emptyList()) }
    // Holds the pending save closure while the optional-blanks dialog is open; Proceed runs it and
    // Cancel drops it.
    var onProceedOptionalClientFields by remember { mutableStateOf<(() -> Unit)?>(null) }
    var showNewClientFormHelp by remember { mutableStateOf(false) }
    // Guided abort applies only when the flow is guided and a dashboard callback exists, so the
    // "finish later" dialog always has somewhere to go.
    val showGuidedAbort = guidedClientSetup && onReturnToDashboard != null
    var showGuidedFinishLater by remember { mutableStateOf(false) }

    // Closes the dialog, then records the deferral, then navigates, so the deferral is stored
    // before the screen leaves.
    fun confirmGuidedFinishLater() {
        showGuidedFinishLater = false
        GuidedSetupAbort.deferFromFirstClientSetup()
        onReturnToDashboard?.invoke()
    }

    // True when any text field has content or any quote switch is off. In edit mode, loaded data
    // usually makes this true, so leaving an edit asks for confirmation even without changes.
    fun isDirty(): Boolean =
        business.value.isNotBlank() ||
            name.value.isNotBlank() ||
            street.value.isNotBlank() ||
            street2.value.isNotBlank() ||
            city.value.isNotBlank() ||
            state.value.isNotBlank() ||
            zipCode.value != "" ||
            contact.value.isNotBlank() ||
            email.value.isNotBlank() ||
            !showAddressOnQuotes ||
            !showPhoneOnQuotes ||
            !showEmailOnQuotes

    // Guided mode takes priority over the dirty check. A clean form in normal mode runs the target
    // at once, and a dirty one saves the target and opens the discard dialog.
    fun tryExit(target: () -> Unit) {
        when {
            showGuidedAbort -> showGuidedFinishLater = true
            isDirty() -> {
                discardTarget = target
                showDiscardDialog = true
            }
            else -> target()
        }
    }

    // With neither guided mode nor input, no handler is installed here, so system back falls
    // through to the default back behaviour.
    if (showGuidedAbort) {
        BackHandler { showGuidedFinishLater = true }
    } else if (isDirty()) {
        BackHandler {
            discardTarget = onBack
            showDiscardDialog = true
        }
    }

    // Needs both the flag and the callback, because confirmGuidedFinishLater would otherwise only
    // defer without navigating.
    if (showGuidedFinishLater && onReturnToDashboard != null) {
        AlertDialog(
            onDismissRequest = { showGuidedFinishLater = false },
            title = { Text("Finish Client Setup later?") },
            text = {
                Text(
                    "Finish Client Setup later? You can come back anytime from Menu if setup was interrupted or deferred."
                )
            },
            confirmButton = {
                Button(
                    onClick = { confirmGuidedFinishLater() },
                    colors = ButtonDefaults.buttonColors(containerColor = button_primary)
                ) { Text("Finish later") }
            },
            dismissButton = {
                TextButton(onClick = { showGuidedFinishLater = false }) { Text("Keep editing") }
            }
        )
    }

    // Runs only for a new location. It reruns when either id changes and does nothing once
    // editClientId is set.
    LaunchedEffect(editClientId, createUnderParentId) {
        if (editClientId != null) return@LaunchedEffect
        if (createUnderParentId != null) {
            val p = calcVm.getCustomerById(createUnderParentId)
            if (p != null) {
                // Never copy business name from the parent location.
                business = InputFieldState("")
                // E.g. Interior → prefill "Interior - " (and a pre-existing "Interior" without a dash).
                val defPrefix = defaultLocationNamePrefix(p.name)
                // Replaces the name only when it is blank or still equals the default prefix, so a
                // rerun does not overwrite a name the user typed.
                if (!p.name.isNullOrBlank() && (name.value.isBlank() || name.value == defPrefix)) {
                    name = InputFieldState(defPrefix)
                }
                // The address block is copied only when the parent has a street, so a parent
                // without a street leaves all five address fields alone.
                if (!p.street.isNullOrBlank()) {
                    street = InputFieldState(p.street)
                    street2 = InputFieldState(p.street2.orEmpty())
                    city = InputFieldState(p.city.orEmpty())
                    state = InputFieldState(p.stateCode.orEmpty())
                    // The copied zip is marked valid whatever its length, while the edit load
                    // below checks for exactly five characters.
                    zipCode = InputFieldState(p.zipCode.orEmpty(), isValid = true)
                }
            }
        }
    }

    // Loads the record for edit mode. If the id finds nothing, the form stays empty, but
    // initialLoadDone is still set so the form becomes active.
    LaunchedEffect(editClientId) {
        if (editClientId == null) {
            initialLoadDone = true
            return@LaunchedEffect
        }
        val c = calcVm.getCustomerById(editClientId)
        if (c != null) {
            business = InputFieldState(c.customerBusiness ?: "")
            // Legacy database rows use display name "Same as Location" to mean inherit from business.
            name = InputFieldState(
                IdentityPairing.legacySameAsLocationToEmpty(c.customerName.orEmpty())
            )
            street = InputFieldState(c.street.orEmpty())
            street2 = InputFieldState(c.street2.orEmpty())
            city = InputFieldState(c.city.orEmpty())
            state = InputFieldState(c.stateCode.orEmpty())
            // Validity comes from length alone: "12345" loads as valid, and "1234" or an empty
            // value loads as invalid.
            zipCode = InputFieldState(c.zipCode.orEmpty(), isValid = c.zipCode.orEmpty().length == 5)
            contact = InputFieldState(c.contactPerson.orEmpty())
            email = InputFieldState(c.customerEmail.orEmpty())
            showAddressOnQuotes = c.showAddressOnQuotes
            showPhoneOnQuotes = c.showPhoneOnQuotes
            showEmailOnQuotes = c.showEmailOnQuotes
        }
        initialLoadDone = true
    }

    // The quote prefill applies only to a new top-level customer and is skipped when editing or
    // adding a location.
    LaunchedEffect(quoteContactDraftId, editClientId, createUnderParentId) {
        val qid = quoteContactDraftId ?: return@LaunchedEffect
        if (editClientId != null || createUnderParentId != null) return@LaunchedEffect
        // A missing draft sets the error text shown under the header; a found draft fills name,
        // contact and email and clears any earlier error.
        val d = calcVm.getQuickCustomerContactDraft(qid)
        if (d != null) {
            name = InputFieldState(d.name)
            contact = InputFieldState(d.contactLine)
            email = InputFieldState(d.email)
            prefillError = null
        } else {
            prefillError = "That quote no longer exists, so its contact could not be loaded."
        }
    }

    // An empty zip or one of exactly five characters passes: "" and "12345" are valid, and "1234"
    // disables Save.
    val isZipValid = zipCode.value.isEmpty() || zipCode.value.length == 5
    // Save needs at least one entered value and an acceptable zip.
    val hasAnyInput = isDirty() && isZipValid

    // Takes the first non-blank trimmed value from business, name, contact and email, in that
    // order, falling back to "Customer". For example, a blank business and the name " Interior - A
    // " give "Interior - A". Only the insert path uses this value.
    val baseCoord = (business.value.trim().ifBlank { name.value.trim() }
        .ifBlank { contact.value.trim() }
        .ifBlank { email.value.trim() }).ifBlank { "Customer" }
    val surface = MaterialTheme.colorScheme.background
    val onSurface = MaterialTheme.colorScheme.onSurface
    // A non-blank viewerMode overrides the labels derived from the ids. For example, "shared"
    // becomes "SHARED".
    val addClientViewerLabel = when {
        viewerMode.isNotBlank() -> viewerMode.uppercase()
        createUnderParentId != null -> "ADD LOCATION"
        editClientId != null -> "EDIT CUSTOMER"
        else -> "ADD CUSTOMER"
    }
    // The label shows only for a custom viewerMode whose upper-case form is none of the four
    // built-in names. For example, "location" becomes "LOCATION" and stays hidden.
    val showViewerIdentity =
        addClientViewerLabel.isNotBlank() &&
            addClientViewerLabel != "LOCATION" &&
            addClientViewerLabel != "ADD LOCATION" &&
            addClientViewerLabel != "EDIT CUSTOMER" &&
            addClientViewerLabel != "ADD CUSTOMER"

    // In strict bill-to mode, save stops at a blank business with a status message. Otherwise it
    // checks for optional blanks first and either runs the save at once or defers it behind the
    // Proceed dialog.
    val doSave: () -> Unit = {
        if (useBillToStrict && business.value.isBlank()) {
            statusMessage = "business is required"
        } else {
            // The actual write, wrapped so it can be stored as the Proceed action and run after
            // the dialog closes.
            fun saveAfterOptionalBlanksConfirmed() {
                statusMessage = ""
                // The preview uses only the typed address, with parentId null even when creating
                // under a parent. It returns three lists whose first entries set the initial
                // values.
                val clientArrays = calcVm.previewClientRateInsert(
                    street = street.value,
                    street2 = street2.value,
                    city = city.value,
                    state = state.value,
                    zipCode = zipCode.value,
                    parentId = null
                )
                // Each initial value is the first list entry, with fixed fallbacks when the list
                // is empty: zone 1, rate 1.0 and material "Vinyl".
                val initZone = clientArrays.third.getOrNull(0) ?: 1
                val initRate = clientArrays.second.getOrNull(0) ?: 1.0
                val initMaterial = clientArrays.first.getOrNull(0) ?: "Vinyl"

                // Turns business, name and contact into the stored identity fields that both write
                // paths use. A blank profile company name is replaced by a fixed fallback before
                // resolving.
                val resolved = IdentityPairing.resolve(
                    business = business.value,
                    nameExtension = name.value,
                    appointedContactName = contact.value,
                    companyName = businessProfile.companyName.ifBlank { "Example Co" }
                )

                // isEditMode guarantees that editClientId is non-null inside this branch. The
                // update passes phone as null, and onClientSaved fires from the completion
                // callback with the edited id.
                if (isEditMode) {
                    calcVm.updateCustomer(
                        id = editClientId!!,
                        name = resolved.customerNameRequired,
                        contactPerson = resolved.contactPerson,
                        customerEmail = email.value,
                        storedDisplayName = resolved.customerName,
                        businessName = resolved.customerBusiness,
                        phone = null,
                        street = street.value,
                        street2 = street2.value,
                        city = city.value,
                        state = state.value,
                        zipCode = zipCode.value,
                        showAddressOnQuotes = showAddressOnQuotes,
                        showPhoneOnQuotes = showPhoneOnQuotes,
                        showEmailOnQuotes = showEmailOnQuotes
                    ) {
                        onClientSaved(editClientId)
                    }
                } else {
                    // Inserts with the resolved identity and the preview-derived rate values. The
                    // locationPhone passed here is null and notes are empty.
                    calcVm.saveClientWithRate(
                        baseCoordinate = baseCoord,
                        material = initMaterial,
                        labor = initRate,
                        taxGroup = initZone,
                        germanyTaxCode = null,
                        parentId = createUnderParentId,
                        street = street.value,
                        street2 = street2.value,
                        city = city.value,
                        state = state.value,
                        zipCode = zipCode.value,
                        notes = "",
                        contactPerson = resolved.contactPerson,
                        customerEmail = email.value,
                        locationPhone = null,
                        storedDisplayName = resolved.customerName,
                        customerBusiness = resolved.customerBusiness,
                        customerNameOverride = resolved.customerNameRequired,
                        showAddressOnQuotes = showAddressOnQuotes,
                        showPhoneOnQuotes = showPhoneOnQuotes,
                        showEmailOnQuotes = showEmailOnQuotes
                    ) { insertedId ->
                        val redirectParent = calcVm.resolveTopParentIdForLocation(createUnderParentId)
                        // A non-null top parent from resolveTopParentIdForLocation sets a status
                        // message. The message names that parent through a one-entry map from its
                        // id to its customer name.
                        if (redirectParent != null) {
                            statusMessage = "Two-level limit reached -> saving under ${businessTitleForCustomerOrClient(redirectParent.customer, mapOf(redirectParent.id to redirectParent.customer.customerName))}"
                        }
                        // Navigation follows the status update in the same callback, with the id
                        // that the insert returned.
                        onClientSaved(insertedId)
                    }
                }
            }
            val labels = listOfNotNull(
                UnusedAddressBlankFields.optionalAddressLineFields(street2.value, showAddressOnQuotes),
                UnusedAddressBlankFields.optionalPhoneField(initialContact = contact.value, locationPhone = ""),
                UnusedAddressBlankFields.optionalEmailField(emailLine = email.value, notes = "")
            )
            if (labels.isNotEmpty()) {
                optionalClientBlankLabels = labels
                onProceedOptionalClientFields = { saveAfterOptionalBlanksConfirmed() }
                showOptionalClientBlanksDialog = true
            } else {
                saveAfterOptionalBlanksConfirmed()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "ManageNivora Customers",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                },
                actions = {
                    IconButton(onClick = { showNewClientFormHelp = true }) {
                        // The help topic constant serves as both the icon's accessibility text and
                        // the dialog topic below.
                        Icon(
                            Icons.Default.HelpOutline,
                            contentDescription = UiText.HELP_TOPIC_NEW_CLIENT_FORM,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surface)
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surface)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Cancel uses the same exit gate as the back button, and Save stays disabled until
                // hasAnyInput holds.
                StandardDialogActionRow(
                    onCancel = { tryExit(onBack) },
                    onSave = { doSave() },
                    saveEnabled = hasAnyInput
                )
            }
        },
        containerColor = surface
    ) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().imePadding().padding(padding)) {
            // Narrow screens use the full width, and anything 420dp or wider gets a fixed 960dp
            // pane. For example, a 380dp width gives 380dp and 600dp gives 960dp.
            val paneWidth = if (maxWidth < 420.dp) maxWidth else 960.dp
            val density = LocalDensity.current
            // The current keyboard height in dp, added to the list padding and recomputed as the
            // keyboard opens or closes.
            val keyboardInset = with(density) { WindowInsets.ime.getBottom(this).toDp() }
            // Guided setup: compensate for the fixed bottom nav bar
            val guidedBottomExtra = if (guidedClientSetup) 80.dp else 0.dp
            // The single padding value applies to all four sides. For example, a 300dp keyboard in
            // guided mode gives 8 + 300 + 80 = 388dp on each side.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp + keyboardInset + guidedBottomExtra),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    // The header's height is capped at a fifth of the available width; a 400dp
                    // width allows at most 80dp.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = maxWidth * 0.2f),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Focus changes on the back button are logged under the tag
                            // "AddClientFocus" with both ids. Its confirmed navigation goes
                            // through tryExit like Cancel.
                            com.solsaza.ui.components.StandardBackNavButton(
                                modifier = Modifier.onFocusEvent { st ->
                                    Log.d(
                                        "AddClientFocus",
                                        "backNav focused=${st.isFocused} editClientId=$editClientId createUnderParentId=$createUnderParentId"
                                    )
                                },
                                focusRequester = backFocus,
                                onConfirmedNavigation = { tryExit(onBack) }
                            )
                            if (showViewerIdentity) {
                                Text(
                                    addClientViewerLabel,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = SuccessGreen
                                )
                            }
                        }
                        // Only the quote-draft prefill sets this error, so it appears only for a
                        // new top-level customer.
                        if (prefillError != null) {
                            Text(
                                prefillError!!,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                item {
                    Row(Modifier.fillMaxWidth()) {
                        Box(Modifier.width(paneWidth)) {
                            // Every callback replaces a whole state holder, not just its text. A
                            // zip lookup overwrites both city and state, and a contact suggestion
                            // overwrites both contact and email.
                            AddClientFormSection(
                                business = business,
                                onBusinessChange = { business = it },
                                name = name,
                                onNameChange = { name = it },
                                street = street,
                                onStreetChange = { street = it },
                                street2 = street2,
                                onStreet2Change = { street2 = it },
                                city = city,
                                onCityChange = { city = it },
                                state = state,
                                onStateChange = { state = it },
                                zipCode = zipCode,
                                onZipChange = { zipCode = it },
                                contact = contact,
                                onContactChange = { contact = it },
                                email = email,
                                onEmailChange = { email = it },
                                showAddressOnQuotes = showAddressOnQuotes,
                                onShowAddressOnQuotesChange = { showAddressOnQuotes = it },
                                showPhoneOnQuotes = showPhoneOnQuotes,
                                onShowPhoneOnQuotesChange = { showPhoneOnQuotes = it },
                                showEmailOnQuotes = showEmailOnQuotes,
                                onShowEmailOnQuotesChange = { showEmailOnQuotes = it },
                                showFieldsSection = true,
                                showPreviewSwitches = true,
                                isEditMode = isEditMode,
                                isActive = initialLoadDone,
                                onFillCityFromZip = { resolved ->
                                    city = InputFieldState(resolved.city)
                                    state = InputFieldState(resolved.state)
                                },
                                onSuggestLegalCompanyFilled = { value ->
                                    name = InputFieldState(value)
                                },
                                onContactSuggestionFilled = { filledContact, filledEmail ->
                                    contact = InputFieldState(filledContact)
                                    email = InputFieldState(filledEmail)
                                },
                                exposeUseBillToStrict = true,
                                onExposeUseBillToStrictChange = { strict -> useBillToStrict = strict },
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }

            }
        }
    }

    // The help dialog opens from the app bar icon and closes only through its dismiss callback.
    if (showNewClientFormHelp) {
        InfoHelpDialog(
            topic = UiText.HELP_TOPIC_NEW_CLIENT_FORM,
            body = UiText.HELP_BODY_NEW_CLIENT_FORM,
            onDismiss = { showNewClientFormHelp = false }
        )
    }

    if (showOptionalClientBlanksDialog) {
        // Proceed copies the pending closure into a local before clearing the dialog state, so the
        // save still runs after the state is reset. Cancel clears the same state without saving.
        OptionalAddressLineFieldsDialog(
            fieldLabels = optionalClientBlankLabels,
            onProceed = {
                val go = onProceedOptionalClientFields
                showOptionalClientBlanksDialog = false
                onProceedOptionalClientFields = null
                optionalClientBlankLabels = emptyList()
                go?.invoke()
            },
            onCancel = {
                showOptionalClientBlanksDialog = false
                onProceedOptionalClientFields = null
                optionalClientBlankLabels = emptyList()
            }
        )
    }

    // Discard runs the stored target or onBack, unless the dashboard rule in the existing comment
    // applies. Continue Editing and dismissing both just close the dialog and keep the target
    // stored.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false },
            title = { Text("Unsaved Data") },
            text = { Text("You have started entering data. Exit without saving?") },
            confirmButton = {
                Button(
                    onClick = {
                        showDiscardDialog = false
                        val t = discardTarget
                        discardTarget = null
                        if (onReturnToDashboard != null) {
                            // With a dashboard callback and no custom viewer label, Discard goes
                            // to the dashboard and drops the stored target. Otherwise the stored
                            // target runs, or onBack when none is stored, so back runs once.
                            if (showViewerIdentity) {
                                (t ?: onBack)()
                            } else {
                                // The stored target in t is dropped on this path, so only the
                                // dashboard navigation runs.
                                onReturnToDashboard()
                            }
                        } else {
                            (t ?: onBack)()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = button_danger)
                ) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog = false }) { Text("Continue Editing") }
            }
        )
    }
}
