/*
 * Wraps confirmGuidedFinishLater in a lambda, so the call is deferred until the returned action
 * runs.
 */
package com.solsaza.ui.screens

import androidx.compose.runtime.MutableState

internal fun guidedFinishLaterAction(
    onReturnToDashboard: () -> Unit,
    showGuidedFinishLater: MutableState<Boolean>,
): () -> Unit = { confirmGuidedFinishLater(onReturnToDashboard, showGuidedFinishLater) }
