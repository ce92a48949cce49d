/*
 * Wraps the add-client form in a ProfessionalBackground and resets the ambient text style, then
 * hands all form state to AddClientScreenLambda64_0_0. It keeps no state of its own: the caller
 * owns the MutableState holders, the focus objects and onClientAdded, and they pass through
 * unchanged. Only the order differs, with padding moved from last to first.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle
import com.solsaza.ui.ProfessionalBackground

// Screen content for AddClientScreen: lays out the professional background and provides the
// default text style around the form content.
@Composable
internal fun AddClientScreenLambda64(
    scrollState: ScrollState,
    isFirstClientEver: Boolean,
    zipCode: MutableState<String>,
    state: MutableState<String>,
    name: MutableState<String>,
    business: MutableState<String>,
    email: MutableState<String>,
    contact: MutableState<String>,
    showNewClientFormHelp: MutableState<Boolean>,
    frStreet: FocusRequester,
    showEmailOnQuotes: MutableState<Boolean>,
    showPhoneOnQuotes: MutableState<Boolean>,
    street: MutableState<String>,
    showAddressOnQuotes: MutableState<Boolean>,
    street2: MutableState<String>,
    city: MutableState<String>,
    statusMessage: MutableState<String>,
    showGuidedAbort: Boolean,
    focusManager: FocusManager,
    asLead: Boolean,
    onClientAdded: (Long) -> Unit,
    showGuidedFinishLater: MutableState<Boolean>,
    optionalClientBlankLabels: MutableState<List<String>>,
    showOptionalClientBlanksDialog: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // Everything below is drawn inside ProfessionalBackground's trailing content lambda.
    ProfessionalBackground {
        // A fresh TextStyle() replaces any style inherited from an enclosing Material component,
        // so text that reads LocalTextStyle without its own style gets default values.
        CompositionLocalProvider(LocalTextStyle provides TextStyle()) {
            // Arguments are positional, and many share the type MutableState<String> or
            // MutableState<Boolean>, so a swap would still compile but bind the wrong field.
            AddClientScreenLambda64_0_0(
                padding,
                scrollState,
                isFirstClientEver,
                zipCode,
                state,
                name,
                business,
                email,
                contact,
                showNewClientFormHelp,
                frStreet,
                showEmailOnQuotes,
                showPhoneOnQuotes,
                street,
                showAddressOnQuotes,
                street2,
                city,
                statusMessage,
                showGuidedAbort,
                focusManager,
                asLead,
                onClientAdded,
                showGuidedFinishLater,
                optionalClientBlankLabels,
                showOptionalClientBlanksDialog
            )
        }
    }
}
