/*
 * Shows the business profile settings page: a title row with a help icon, the shared business
 * profile form, and a help sheet. Form state is remembered per profile revision and held by this
 * screen, so the form and the save effect read the same draft. A save is requested from outside by
 * changing the save nonce. The effect then validates the draft and either leaves edit mode or
 * stores it, bumps the revision and advances first-run setup.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.logic.ProfileManager
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.UiCopy
import com.solsaza.ui.LocalEnv

@Composable
fun BusinessProfileSubMenu(
    profileRevision: Int = 0,
    editMode: Boolean = false,
    profileSaveNonce: Int = 0,
    onBumpProfileRevision: () -> Unit = {},
    onAdvanceFirstRunSetup: () -> Unit = {},
    onRevertEditMode: () -> Unit = {},
) {
    val env = LocalEnv.current
    val state = rememberBusinessProfileFormState(profileRevision)
    // Rebuilt only when the state object or bump callback changes.
    val callbacks =
        remember(state, onBumpProfileRevision) {
            BusinessProfileFormCallbacks.stateOnly(state)
        }
    // Null hides the sheet; otherwise it holds a title and body pair, set by the title row or by
    // the form's help requests.
    val businessHelpSheet = remember { mutableStateOf<Pair<String, String>?>(null) }
    // A non-zero nonce requests a save of the current form draft.
    LaunchedEffect(profileSaveNonce) {
        // The default nonce of zero saves nothing on first composition; each new value, such as 0
        // to 1, runs one save.
        if (profileSaveNonce == 0) return@LaunchedEffect
        val draft = state.buildProfileDraft()
        if (!validateBusinessProfileBeforeSave(env, draft)) {
            // On failed validation nothing is stored and the revision stays unchanged.
            onRevertEditMode()
            return@LaunchedEffect
        }
        ProfileManager.saveIdentityProfile(draft)
        // Bumped only after the save call returns.
        onBumpProfileRevision()
        onAdvanceFirstRunSetup()
    }
    val hs = businessHelpSheet.value
    SolsaZaHelpSheetHost(
        hs,
        onDismiss = { businessHelpSheet.value = null },
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        RegionalSectionTitleRow(
            title = "Business profile",
            helpIconDescription = "Help: Business profile overview",
            onHelpClick = {
                businessHelpSheet.value =
                    "Business profile" to UiCopy.Settings.businessProfilePageHelpBody()
            },
        )
        // Editing is enabled only while editMode is true.
        BusinessProfileForm(
            presentation = BusinessProfileFormPresentation.SettingsProfile,
            layout = BusinessProfileFormLayout.SeparateCards,
            sections = BusinessProfileSections.settingsAll,
            editable = editMode,
            state = state,
            callbacks = callbacks,
            profileRevision = profileRevision,
            onHelp = { businessHelpSheet.value = it },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
