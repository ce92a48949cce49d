package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.onboarding.GuidedSetupAbort
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.UiCopy

// Form for adding a client (or a lead). Leaving with entered data asks for
// confirmation first; during guided setup the exit offers to finish later.
@Composable
fun AddClientScreen(
    asLead: Boolean = false,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onClientAdded: (BusinessClient) -> Unit
) {
    val env = LocalEnv.current
    // Not remembered, so this is checked again on every recomposition and the Exit button follows
    // the latest answer.
    val showGuidedAbort = env.appBuild.enableFirstRunOnboarding && GuidedSetupAbort.shouldOfferDeferAddClient()
    var showGuidedFinishLater by remember { mutableStateOf(false) }
    var businessTaxState by remember {
        // Checked only once, when the state is first created. The business name is prefilled from
        // the profile only when no clients exist yet; otherwise it starts empty.
        val isFirstClient = ClientManager.getAllClients().isEmpty()
        mutableStateOf(
            InputFieldState(
                value = if (isFirstClient) ProfileManager.profile.businessName else "",
                label = "Business Name"
            )
        )
    }
    var nameContactState by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Contact *")) }
    var addressState by remember { mutableStateOf(InputFieldState(label = "Street address")) }
    var address2State by remember { mutableStateOf(InputFieldState(label = "Apt / suite")) }
    var cityState by remember { mutableStateOf(InputFieldState(label = "City")) }
    var stateState by remember { mutableStateOf(InputFieldState(label = "State")) }
    var zipCodeState by remember { mutableStateOf(InputFieldState(label = "ZIP code")) }
    var phoneContactState by remember { mutableStateOf(InputFieldState(isRequired = true, label = "Phone *")) }
    var emailContactState by remember { mutableStateOf(InputFieldState(label = "Email")) }
    var showAddressOnQuotes by remember { mutableStateOf(true) }
    var showPhoneOnQuotes by remember { mutableStateOf(true) }
    var showEmailOnQuotes by remember { mutableStateOf(true) }
    var statusMessage by remember { mutableStateOf("") }
    var showDiscardDialog by remember { mutableStateOf(false) }
    var discardTarget by remember { mutableStateOf<(() -> Unit)?>(null) }
    var showOptionalBlanksDialog by remember { mutableStateOf(false) }
    var optionalBlankLabels by remember { mutableStateOf<List<String>>(emptyList()) }
    var showNewClientFormHelp by remember { mutableStateOf(false) }
    // Remembered once, so it stays true for this whole visit even after saving adds the first
    // client.
    val isFirstClientEver = remember { ClientManager.getAllClients().isEmpty() }
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()
    val businessNameFocusRequester = remember { FocusRequester() }

    // Hide the dialog first so it is not left showing over the dashboard.
    fun confirmGuidedFinishLater() {
        showGuidedFinishLater = false
        onReturnToDashboard()
    }

    Scaffold(
        topBar = {
            // Track if any fields have been modified
            val hasUnsavedChanges = nameContactState.value.isNotBlank() ||
                    businessTaxState.value.isNotBlank() ||
                    addressState.value.isNotBlank() ||
                    address2State.value.isNotBlank() ||
                    cityState.value.isNotBlank() ||
                    stateState.value.isNotBlank() ||
                    zipCodeState.value.isNotBlank() ||
                    phoneContactState.value.isNotBlank() ||
                    emailContactState.value.isNotBlank() ||
                    !showAddressOnQuotes || !showPhoneOnQuotes || !showEmailOnQuotes

            fun leave(target: () -> Unit) {
                // A prefilled business name is not blank. So on the first client, leaving asks for
                // confirmation even if nothing was typed. Turning off any show-on-quotes switch
                // also counts, because they all start on.
                if (hasUnsavedChanges) {
                    // The pending exit is stored so one discard dialog serves both Back and Exit.
                    // It runs only if the user confirms.
                    discardTarget = target
                    showDiscardDialog = true
                } else {
                    target()
                }
            }

            Row {
                TextButton(onClick = { leave(onBack) }) {
                    Text("Back")
                }
                TextButton(
                    onClick = {
                        if (showGuidedAbort) {
                            // During guided setup, Exit skips the unsaved-changes check. The
                            // finish-later dialog takes its place, and confirming it leaves with
                            // the form as it is.
                            showGuidedFinishLater = true
                        } else {
                            leave(onReturnToDashboard)
                        }
                    }
                ) {
                    Text("Exit")
                }
            }
        }
    ) { padding -> AddClientScreenBody(scrollState, isFirstClientEver, zipCodeState, stateState, businessTaxState, nameContactState, emailContactState, phoneContactState, showNewClientFormHelp, businessNameFocusRequester, showEmailOnQuotes, showPhoneOnQuotes, addressState, showAddressOnQuotes, address2State, cityState, statusMessage, showGuidedAbort, focusManager, padding, asLead, onClientAdded, showGuidedFinishLater, optionalBlankLabels, showOptionalBlanksDialog) }
    GuidedSetupFinishLaterDialog(
        visible = showGuidedFinishLater,
        onDismiss = { showGuidedFinishLater = false },
        onConfirm = ::confirmGuidedFinishLater,
    )

    if (showNewClientFormHelp) {
        SolsaZaHelpSheetDialog(
            { showNewClientFormHelp = false },
            "Client form",
            UiCopy.Forms.newClientFormHelpBody(isFirstClientEver),
        )
    }

    // Discard confirmation dialog
    if (showDiscardDialog) {
        // Confirm copies the stored exit before clearing it. Clearing first would leave nothing to
        // invoke. Every way of closing this dialog clears the stored exit, so a stale one is never
        // run later.
        AlertDialog(
            onDismissRequest = { showDiscardDialog = false; discardTarget = null },
            title = { Text("Discard changes?") },
            text = { Text("You have unsaved changes. Do you want to discard them?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        val target = discardTarget
                        showDiscardDialog = false
                        discardTarget = null
                        target?.invoke()
                    }
                ) {
                    Text("Discard")
                }
            },
            dismissButton = {
                AppDismissButton(onClick = { showDiscardDialog = false; discardTarget = null })
            }
        )
    }

    // This asks whether to save with some optional fields left blank. Confirm saves anyway. The
    // fill-in button only closes the dialog so the user can go back to the form. Both paths, and
    // dismissing, empty the label list so a later prompt never shows old labels. Focus is cleared
    // before saving.
    if (showOptionalBlanksDialog) {
        AlertDialog(
            onDismissRequest = { showOptionalBlanksDialog = false; optionalBlankLabels = emptyList() },
            shape = SolsaZaDialogChrome.dialogShape,
            containerColor = SolsaZaDialogChrome.dialogContainerColor(),
            title = { Text(newClientOptionalBlanksDialogTitle()) },
            text = { Text(newClientOptionalBlanksDialogBody(optionalBlankLabels)) },
            confirmButton = {
                AppPrimaryButton(
                    text = newClientOptionalBlanksConfirmLabel(),
                    onClick = {
                        focusManager.clearFocus()
                        showOptionalBlanksDialog = false
                        optionalBlankLabels = emptyList()
                        saveNewClient(
                            asLead = asLead,
                            onClientAdded = onClientAdded,
                            statusMessage = { statusMessage = it },
                            isFirstClientEver = isFirstClientEver,
                        )
                    },
                )
            },
            dismissButton = {
                AppDismissButton(
                    onClick = { showOptionalBlanksDialog = false; optionalBlankLabels = emptyList() },
                    text = newClientOptionalBlanksFillInLabel(),
                )
            },
        )
    }
}
