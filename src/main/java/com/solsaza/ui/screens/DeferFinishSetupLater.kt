package com.solsaza.ui.screens

import com.solsaza.logic.FactoryResetLogic
import com.solsaza.logic.onboarding.GuidedSetupAbort

/** Defers guided setup and clears the post-reset guided-setup requirement. */
internal suspend fun deferFinishSetupLater() {
    // Same defer as deferFirstClientSetup, then the post-reset requirement is cleared.
    GuidedSetupAbort.deferFromFirstClientSetup()
    FactoryResetLogic.clearRequiresGuidedSetupAfterReset()
}
