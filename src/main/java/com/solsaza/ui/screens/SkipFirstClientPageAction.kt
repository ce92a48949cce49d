/*
 * Packages the onboarding screen's first-client and profile field states, pager state, coroutine
 * scope, finalizing and identity flags, focus and bring-into-view requesters, and completion
 * callback into one object that forwards them to skipFirstClientPage when invoked. Because it
 * implements () -> Unit, it can be handed to any no-argument callback slot, such as a button's
 * click handler, in place of a lambda. It does no work of its own: the skip behaviour lives
 * entirely in skipFirstClientPage. The constructor only stores references, so the MutableState
 * holders and requesters stay shared with the screen that created them. Anything
 * skipFirstClientPage reads or writes through them is the screen's live state.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.onboarding.OnboardingCompletionKind
import kotlinx.coroutines.CoroutineScope

/**
 * Callback that skips the first-client page of onboarding.
 */
internal class SkipFirstClientPageAction(
    private val firstClientContactField: MutableState<InputFieldState>,
    private val firstClientPhoneField: MutableState<InputFieldState>,
    private val firstClientEmailField: MutableState<InputFieldState>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val isFinalizing: MutableState<Boolean>,
    private val hosts: OnboardingScreenHosts,
    private val identityStepCompleted: MutableState<Boolean>,
    private val identityDirtySinceStepComplete: MutableState<Boolean>,
    private val profileFormState: BusinessProfileFormState,
    private val stateFocus: FocusRequester,
    private val stateBringIntoView: BringIntoViewRequester,
    private val zipFocus: FocusRequester,
    private val zipBringIntoView: BringIntoViewRequester,
    private val emailFocus: FocusRequester,
    private val emailBringIntoView: BringIntoViewRequester,
    private val phoneFocus: FocusRequester,
    private val phoneBringIntoView: BringIntoViewRequester,
    private val businessNameFocus: FocusRequester,
    private val businessNameBringIntoView: BringIntoViewRequester,
    private val ownerNameFocus: FocusRequester,
    private val ownerNameBringIntoView: BringIntoViewRequester,
    private val firstClientContactFocus: FocusRequester,
    private val firstClientContactBringIntoView: BringIntoViewRequester,
    private val firstClientEmailFocus: FocusRequester,
    private val firstClientEmailBringIntoView: BringIntoViewRequester,
    private val firstClientPhoneFocus: FocusRequester,
    private val firstClientPhoneBringIntoView: BringIntoViewRequester,
    private val onComplete: (OnboardingCompletionKind) -> Unit,
) : () -> Unit {
    // Every call forwards the same captured instances, so skipFirstClientPage sees the values the
    // screen has written into the MutableState holders since construction, not a snapshot taken
    // when the action was built.
    override fun invoke() {
        // Arguments go by name because many parameters share a type, such as the FocusRequester
        // and BringIntoViewRequester pairs. Positional passing could swap one field's requester
        // for another's without a compile error, so keep names matched when adding a parameter to
        // either signature.
        skipFirstClientPage(
            firstClientContactField = firstClientContactField,
            firstClientPhoneField = firstClientPhoneField,
            firstClientEmailField = firstClientEmailField,
            pagerState = pagerState,
            scope = scope,
            isFinalizing = isFinalizing,
            hosts = hosts,
            identityStepCompleted = identityStepCompleted,
            identityDirtySinceStepComplete = identityDirtySinceStepComplete,
            profileFormState = profileFormState,
            stateFocus = stateFocus,
            stateBringIntoView = stateBringIntoView,
            zipFocus = zipFocus,
            zipBringIntoView = zipBringIntoView,
            emailFocus = emailFocus,
            emailBringIntoView = emailBringIntoView,
            phoneFocus = phoneFocus,
            phoneBringIntoView = phoneBringIntoView,
            businessNameFocus = businessNameFocus,
            businessNameBringIntoView = businessNameBringIntoView,
            ownerNameFocus = ownerNameFocus,
            ownerNameBringIntoView = ownerNameBringIntoView,
            firstClientContactFocus = firstClientContactFocus,
            firstClientContactBringIntoView = firstClientContactBringIntoView,
            firstClientEmailFocus = firstClientEmailFocus,
            firstClientEmailBringIntoView = firstClientEmailBringIntoView,
            firstClientPhoneFocus = firstClientPhoneFocus,
            firstClientPhoneBringIntoView = firstClientPhoneBringIntoView,
            onComplete = onComplete,
        )
    }
}
