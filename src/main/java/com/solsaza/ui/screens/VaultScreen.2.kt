package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.SecurityEngine
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.textDim
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes
import androidx.compose.ui.platform.SoftwareKeyboardController

// ══════════════════════════════════════════════════════════════════════════════
// HELPERS
// ══════════════════════════════════════════════════════════════════════════════

private fun verifyAccess(
    keyboardController: SoftwareKeyboardController?,
    securityEngine: SecurityEngine,
    onUnlockSuccess: () -> Unit,
    unlockError: MutableState<String>,
    passwordField: MutableState<InputFieldState>,
    isUnlocked: MutableState<Boolean>,
    lastInteractionTime: androidx.compose.runtime.MutableLongState,
) {
    // Hiding the keyboard first means it is dismissed whether or not the code matches.
    keyboardController?.hide()
    // Clearing the old error before checking means a success never leaves a stale message on
    // screen.
    unlockError.value = ""
    // On a mismatch this returns early, so isUnlocked, the timer and the callback are left
    // untouched.
    if (!VaultSecurity.validateBackupPassword(passwordField.value.value)) {
        unlockError.value = "That code didn\u2019t match. Try again."
        return
    }
    securityEngine.onAuthSuccess()
    isUnlocked.value = true
    // Stamping the unlock moment means lastInteractionTime starts from now rather than an older
    // value.
    lastInteractionTime.longValue = OpsDates.epochMillisNow()
    // The callback runs last, after the unlocked state is already set.
    onUnlockSuccess()
}

// ══════════════════════════════════════════════════════════════════════════════
// SECURE WINDOW CONTENT
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun SecureWindowContent(hosts: VaultScreenHosts) {
    hosts.secureWindow()
}

// ── Lock button ───────────────────────────────────────────────────────────────

@Composable
private fun LockVaultButton(
    securityEngine: SecurityEngine,
    isUnlocked: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    showWipeConfirm: MutableState<Boolean>,
) {
    // This lambda is rebuilt only when securityEngine changes, so the captured state holders must
    // stay the same instances or clicks would write to stale ones.
    val onClickLock =
        remember(securityEngine) {
            {
                // The flag is cleared before lockVault, so the content is hidden even if that call
                // throws.
                isUnlocked.value = false
                securityEngine.lockVault()
                // Resetting both dialog flags keeps either one from reopening on the next unlock.
                showChangePassword.value = false
                showWipeConfirm.value = false
                Unit
            }
        }
    Button(
        onClick = onClickLock,
        colors = SolsaZaFilledPrimaryButtonColors(),
    ) { Text(UiCopy.vault.lockVaultButton, fontSize = AppTextSizes.button) }
}

// ── Wipe cancel button ────────────────────────────────────────────────────────

@Composable
private fun WipeCancelButton(
    showWipeConfirm: MutableState<Boolean>,
) {
    // With no key, this lambda is created once and keeps the first showWipeConfirm holder it sees.
    val onClickCancel =
        remember {
            {
                showWipeConfirm.value = false
                Unit
            }
        }
    Button(
        onClick = onClickCancel,
        colors = SolsaZaFilledPrimaryButtonColors(),
    ) { Text(UiCopy.vault.cancelButton, fontSize = AppTextSizes.button) }
}

// ── Delete confirm content ────────────────────────────────────────────────────

@Composable
private fun DeleteConfirmContent(currentKeyToDelete: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            UiCopy.vault.deleteEntryQuestion(currentKeyToDelete),
            fontSize = AppTextSizes.button,
        )
        Text("Cancel keeps this entry.", color = textDim, fontSize = AppTextSizes.button)
    }
}
