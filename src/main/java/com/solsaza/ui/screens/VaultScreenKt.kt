package com.solsaza.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.solsaza.logic.BiometricGateIssue
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.SecurityEngine
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar

// Confirm button of the delete dialog: removes the entry, persists the vault and closes the dialog.
@Composable
internal fun VaultDeleteConfirmButton(
    currentKeyToDelete: String,
    registryManager: RegistryManager?,
    vaultData: MutableState<Map<String, String>>,
    keyToDelete: MutableState<String?>
) {
    // A new map is built and assigned rather than edited in place, since the state only changes
    // when it gets a new instance. Removing a key that is absent leaves the contents unchanged but
    // still saves. With no registry manager the removal stays in memory only. Clearing keyToDelete
    // afterwards closes the dialog.
    Button(
        onClick = {
            val updated = vaultData.value.toMutableMap()
            updated.remove(currentKeyToDelete); vaultData.value = updated
            registryManager?.saveVault(updated); keyToDelete.value = null
        },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { Text("DELETE") }
}

// Cancel button of the delete dialog: closes it without changes.
@Composable
internal fun VaultDeleteCancelButton(
    keyToDelete: MutableState<String?>
) {
    // Only the pending key is cleared, so vaultData and the stored vault stay untouched.
    Button(
        onClick = { keyToDelete.value = null },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { Text("CANCEL") }
}

@Composable
internal fun VaultTopBar(
    onReturnToDashboard: () -> Unit,
    onBack: () -> Unit,
    isUnlocked: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    showWipeConfirm: MutableState<Boolean>
) {
    StandardPageTopBar(title = "Secure storage", onReturnToDashboard = onReturnToDashboard, onBack = onBack, actions = {
                // The wipe action is only offered on the unlocked vault outside the password change view.
                if (isUnlocked.value && !showChangePassword.value) {
                    // Tapping only raises the confirmation flag. Nothing is wiped from here.
                    IconButton(onClick = {
                        showWipeConfirm.value = true
                    }) { Icon(Icons.Default.DeleteForever, "Reset", tint = Color.Red) }
                }
            })
}

@Composable
internal fun VaultScreenBody(
    interactionSource: MutableInteractionSource,
    lastInteractionTime: MutableLongState,
    isLandscape: Boolean,
    isUnlocked: MutableState<Boolean>,
    canUseDeviceBiometric: Boolean,
    hosts: VaultScreenHosts,
    securityEngine: SecurityEngine,
    onUnlockSuccess: () -> Unit,
    vaultBiometricGateIssue: BiometricGateIssue?,
    keyboardController: SoftwareKeyboardController?,
    unlockError: MutableState<String>,
    passwordField: MutableState<String>,
    passwordVisible: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    vaultData: MutableState<Map<String, String>>,
    keyToDelete: MutableState<String?>,
    padding: PaddingValues
) {
    ProfessionalBackground {
            // Arguments are positional, with padding first, unlike this function's own parameter
            // order. They must keep matching the order VaultScreenBodyContent declares, or values
            // of the same type could land in the wrong parameter.
            VaultScreenBodyContent(
                padding,
                interactionSource,
                lastInteractionTime,
                isLandscape,
                isUnlocked,
                canUseDeviceBiometric,
                hosts,
                securityEngine,
                onUnlockSuccess,
                vaultBiometricGateIssue,
                keyboardController,
                unlockError,
                passwordField,
                passwordVisible,
                showChangePassword,
                vaultData,
                keyToDelete
            )
        }
}
