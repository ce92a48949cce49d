package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.SecurityEngine
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke

/** Lance le déverrouillage biométrique fourni par l'hôte et traite son résultat. */
internal fun requestBiometricUnlock(
    hosts: VaultScreenHosts,
    securityEngine: SecurityEngine,
    onUnlockSuccess: () -> Unit,
    unlockError: MutableState<String>,
    isUnlocked: MutableState<Boolean>,
    lastInteractionTime: MutableLongState,
) {
    hosts.biometricUnlock { success ->
        onBiometricResult(securityEngine, onUnlockSuccess, unlockError, isUnlocked, lastInteractionTime, success)
    }
}

/** En cas de succès : efface l'erreur, déverrouille le coffre et remet à zéro le délai d'inactivité. */
internal fun onBiometricResult(
    securityEngine: SecurityEngine,
    onUnlockSuccess: () -> Unit,
    unlockError: MutableState<String>,
    isUnlocked: MutableState<Boolean>,
    lastInteractionTime: MutableLongState,
    success: Boolean,
) {
    // Only success is handled; a failed or cancelled prompt leaves the vault locked and keeps any
    // existing error text.
    if (success) {
        unlockError.value = ""
        securityEngine.onAuthSuccess()
        // Engine is told of the success before the flag flips, and the callback runs last, so it
        // sees an unlocked vault with a fresh timestamp.
        isUnlocked.value = true
        // Counts the unlock as an interaction so the inactivity delay starts from now, not from
        // before the prompt.
        lastInteractionTime.longValue = OpsDates.epochMillisNow()
        onUnlockSuccess()
    }
}

/** Mémorise la clé dont la suppression est demandée (à confirmer). */
internal fun onDeleteKeyRequested(
    key: String,
    keyToDelete: MutableState<String>,
    lastInteractionTime: MutableLongState,
) {
    // Only records the pending key; nothing is deleted until confirmed. The request also counts as
    // activity.
    keyToDelete.value = key
    lastInteractionTime.longValue = OpsDates.epochMillisNow()
}

@Composable
fun PasswordRotationForm(
    onComplete: () -> Unit,
    onCancel: () -> Unit,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // Field state survives recomposition through remember but is dropped when the form leaves
    // composition.
    var current by remember { mutableStateOf(InputFieldState(label = "Current password")) }
    var newPass by remember { mutableStateOf(InputFieldState(label = "New password")) }
    var confirmPass by remember { mutableStateOf(InputFieldState(label = "Confirm new password")) }
    // Each field's visibility toggles independently and starts hidden.
    var currentPasswordVisible by remember { mutableStateOf(false) }
    var newPasswordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        passwordRotationFormContent(
            current = current,
            error = error,
            currentPasswordVisible = currentPasswordVisible,
            newPass = newPass,
            newPasswordVisible = newPasswordVisible,
            confirmPass = confirmPass,
            confirmPasswordVisible = confirmPasswordVisible,
            keyboardController = keyboardController,
            onComplete = onComplete,
            onCancel = onCancel,
        )
    }
}
