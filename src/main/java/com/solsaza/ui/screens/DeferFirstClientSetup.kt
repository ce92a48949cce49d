package com.solsaza.ui.screens

import com.solsaza.logic.onboarding.GuidedSetupAbort

/** Defers guided setup from the first-client step. */
internal suspend fun deferFirstClientSetup() {
    // Only defers; the post-reset guided-setup requirement is left set, unlike
    // deferFinishSetupLater.
    GuidedSetupAbort.deferFromFirstClientSetup()
}
