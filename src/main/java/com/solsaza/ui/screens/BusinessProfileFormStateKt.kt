@file:JvmName("BusinessProfileFormStateKt")

package com.solsaza.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.solsaza.logic.ProfileManager

/**
 * Remembers the business profile form state. Pass [profileRevision] so the profile is re-read
 * from [ProfileManager] whenever it changes.
 */
@Composable
internal fun rememberBusinessProfileFormState(
    profileRevision: Int,
    addressLabels: BusinessProfileAddressLabels = BusinessProfileAddressLabels.settings(),
    identityPrefill: BusinessProfileIdentityPrefill? = null,
): BusinessProfileFormState {
    // Keyed only on the revision, so the profile is read once per revision rather than on each
    // recomposition.
    val profile = remember(profileRevision) { ProfileManager.profile }
    // A new label set or prefill rebuilds the state from the same remembered profile.
    return remember(profileRevision, addressLabels, identityPrefill) {
        BusinessProfileFormState(profile, addressLabels, identityPrefill)
    }
}
