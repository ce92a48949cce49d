/*
 * Renders the vault screen. While locked it shows a password unlock form, plus a biometric button
 * when the host allows it. Once unlocked it lists the stored entries or shows a master password
 * change form. VaultScreen creates every piece of screen state with remember and passes the
 * MutableState objects down, so child composables and plain helper functions write to them
 * directly and the screen recomposes. A LaunchedEffect keyed on the unlock flag checks once a
 * second and locks the vault after more than 30 seconds since the last recorded interaction.
 * Deleting an entry and the emergency lock each go through a confirmation dialog, and a deletion
 * writes the reduced map back through the registry manager.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.window.DialogProperties
import com.solsaza.core.OpsDates
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.withValue
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.dialogs.MasterPasswordSetupDialog
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.solsaza.logic.SecurityEngine
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.textDim
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.GraphiteText
import com.solsaza.ui.DeleteIconButton
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.solsaza.logic.BiometricGateIssue
import com.solsaza.logic.RegistryManager
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.solsaza.logic.biometricGateIssueExplanation
import com.solsaza.security.SecurityKernel
import com.solsaza.ui.CardElevated
import com.solsaza.ui.CardStroke
import com.solsaza.ui.ElectricCyan
import com.solsaza.ui.TextDim

/**
 * Entry point of the screen. Host-specific services (secure window, security engine, biometrics,
 * orientation) come from LocalVaultScreenHosts, so the screen can only be composed where that
 * local is provided.
 */
@Composable
fun VaultScreen(
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onUnlockSuccess: () -> Unit = {}
) {
    // Read once per composition. Every host call below goes through this object.
    val hosts = LocalVaultScreenHosts.current

    // Enable secure window
    hosts.secureWindow()

    // remember keeps a single engine for as long as the screen stays composed. Lock and
    // auth-success calls from the dialog, the unlock button and the biometric callback therefore
    // all reach the same instance.
    val securityEngine = remember { hosts.createSecurityEngine() }

    // Each flag is kept as a MutableState object and as a delegated var. The delegate is used for
    // reads and writes in this function, and the object itself is handed to helpers that write
    // `.value`.
    val isUnlocked = remember { mutableStateOf(false) }
    var isUnlockedState by isUnlocked
    val showChangePassword = remember { mutableStateOf(false) }
    // The master password text starts empty. It is cleared again on timeout and on emergency lock,
    // but not after a failed unlock.
    val passwordField = remember { mutableStateOf(InputFieldState(label = "Master password")) }
    var passwordFieldState by passwordField
    val passwordVisible = remember { mutableStateOf(false) }
    val unlockError = remember { mutableStateOf("") }
    // needsMasterPasswordSetup is evaluated only when this state is first remembered. A later
    // change in the vault's setup status does not reopen the dialog until the screen is composed
    // anew.
    val showMasterPasswordSetup = remember { mutableStateOf(VaultSecurity.needsMasterPasswordSetup()) }
    var showMasterPasswordSetupState by showMasterPasswordSetup

    // Both completion and dismissal only hide the dialog. Dismissing without completing leaves the
    // unlock form underneath, with nothing reopening setup during this composition.
    MasterPasswordSetupDialog(
        showMasterPasswordSetupState,
        onComplete = {
            showMasterPasswordSetupState = false
        },
        onDismiss = {
            showMasterPasswordSetupState = false
        },
        secureWindow = { SecureWindowContent(hosts) }
    )

    // Timeout tracking
    val lastInteractionTime = remember { mutableLongStateOf(OpsDates.epochMillisNow()) }
    // Written on unlock, on taps anywhere in the content column, on delete requests and on
    // completed password rotation. Read by the timeout loop below.
    var lastInteractionTimeState by lastInteractionTime

    val interactionSource = remember { MutableInteractionSource() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // These host values are re-read on every recomposition and are not remembered.
    val isLandscape = hosts.isLandscape()
    val canUseDeviceBiometric = hosts.canUseDeviceBiometric
    val vaultBiometricGateIssue = hosts.biometricGateIssue

    // May be null. In that case the vault starts empty and deletions update only the in-memory
    // map.
    val registryManager = ClientManager.registryManager

    // The vault is loaded once, on the first composition. After that, vaultData is changed only by
    // the delete confirm button, which also saves the new map.
    val vaultData = remember { mutableStateOf<Map<String, String>>(registryManager?.loadVault() ?: emptyMap()) }

    // Effect for timeout checking: locks the vault after 30 seconds without interaction
    LaunchedEffect(isUnlockedState) {
        // Setting the flag to true restarts this effect, and setting it to false cancels the
        // running loop. The inner checks also stop the loop if the flag drops between ticks.
        // Example: the last tap is at t=0. The checks near t=30 s see a difference of at most
        // 30,000 ms, which does not lock because the comparison is strictly greater. The next
        // check, at roughly t=31 s, locks the vault, calls lockVault and clears the typed
        // password.
        if (isUnlockedState) {
            while (isUnlockedState) {
                delay(1000)
                if (!isUnlockedState) break
                // Because the check runs only once a second, locking can happen up to about one
                // second after the 30-second limit.
                if ((OpsDates.epochMillisNow() - lastInteractionTimeState) > 30_000L) {
                    isUnlockedState = false
                    securityEngine.lockVault()
                    passwordFieldState = passwordFieldState.withValue("")
                }
            }
        }
    }

    // Raised by the top bar's delete-forever icon. Only the dialog buttons and a dismiss request
    // lower it.
    val showWipeConfirm = remember { mutableStateOf(false) }
    var showWipeConfirmState by showWipeConfirm

    // Outside taps do not close this dialog, but a dismiss request such as the back key still
    // clears the flag through onDismissRequest.
    if (showWipeConfirmState) {
        AlertDialog(
            onDismissRequest = { showWipeConfirmState = false },
            confirmButton = { LockVaultButton(securityEngine, isUnlocked, showChangePassword, showWipeConfirm, passwordField) },
            dismissButton = { WipeCancelButton(showWipeConfirm) },
            title = { Text(UiCopy.Vault.emergencyLockTitle) },
            text = { Text(UiCopy.Vault.emergencyLockBody) },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // A non-null value means a delete confirmation is pending for that key. Null means no dialog
    // is shown.
    val keyToDelete = remember { mutableStateOf<String?>(null) }
    var keyToDeleteState by keyToDelete

    // A delegated local property cannot be smart-cast. Copying it into a plain val lets the null
    // check narrow the type, so the dialog lambdas receive a non-null String.
    val currentKeyToDelete = keyToDeleteState
    if (currentKeyToDelete != null) {
        AlertDialog(
            onDismissRequest = { keyToDeleteState = null },
            confirmButton = { VaultDeleteConfirmButton(currentKeyToDelete, registryManager, vaultData, keyToDelete) },
            dismissButton = { VaultDeleteCancelButton(keyToDelete) },
            title = { Text("Delete entry?") },
            text = { DeleteConfirmContent(currentKeyToDelete) },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // Every state object is passed by reference. The top bar and the body both change the same
    // flags, which is why the wipe icon appears and disappears with the unlock and change-password
    // state.
    Scaffold(
        topBar = { VaultTopBar(onReturnToDashboard, onBack, isUnlocked, showChangePassword, showWipeConfirm) }
    ) { paddingValues ->
        VaultScreenBody(interactionSource, lastInteractionTime, isLandscape, isUnlocked, canUseDeviceBiometric, hosts, securityEngine, onUnlockSuccess, vaultBiometricGateIssue, keyboardController, unlockError, passwordField, passwordVisible, showChangePassword, vaultData, keyToDelete, paddingValues)
    }
}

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
    // The error is cleared before validation. A retry that fails again still writes the message
    // afresh, and a successful one leaves no stale text behind.
    keyboardController?.hide()
    unlockError.value = ""
    // The typed text is checked with VaultSecurity.validateBackupPassword. On failure the field
    // keeps its content and the vault stays locked.
    if (!VaultSecurity.validateBackupPassword(passwordField.value.value)) {
        unlockError.value = "That code didn\u2019t match. Try again."
        return
    }
    // The engine is told first, and then the flag is set. Setting the flag starts the timeout
    // effect, whose first check comes one second later, after the timestamp below has been
    // refreshed.
    securityEngine.onAuthSuccess()
    isUnlocked.value = true
    lastInteractionTime.longValue = OpsDates.epochMillisNow()
    onUnlockSuccess()
}

// ══════════════════════════════════════════════════════════════════════════════
// SECURE WINDOW CONTENT
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun SecureWindowContent(hosts: VaultScreenHosts) {
    // Forwards to the host's secureWindow. VaultScreen passes it to the setup dialog, so the same
    // host call is made from inside that dialog as well.
    hosts.secureWindow()
}

// ── Lock button ───────────────────────────────────────────────────────────────

@Composable
private fun LockVaultButton(
    securityEngine: SecurityEngine,
    isUnlocked: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    showWipeConfirm: MutableState<Boolean>,
    passwordField: MutableState<InputFieldState>,
) {
    // Keyed only on the engine. The captured MutableState objects are remembered in VaultScreen
    // and keep their identity, so this lambda keeps writing to the live state.
    val onClickLock =
        remember(securityEngine) {
            {
                // The unlock flag is cleared before the engine is locked. This cancels the timeout
                // loop and switches the body back to the unlock form in the same recomposition.
                isUnlocked.value = false
                securityEngine.lockVault()
                passwordField.value = passwordField.value.withValue("")
                // Also hides the rotation form and this dialog, so the next unlock opens on the
                // entry list.
                showChangePassword.value = false
                showWipeConfirm.value = false
                Unit
            }
        }
    Button(
        onClick = onClickLock,
        colors = SolsaZaFilledPrimaryButtonColors(),
    ) { Text(UiCopy.Vault.terminateSession, fontSize = AppTextSizes.button) }
}

// ── Wipe cancel button ────────────────────────────────────────────────────────

@Composable
private fun WipeCancelButton(
    showWipeConfirm: MutableState<Boolean>,
) {
    // remember has no keys here. That works because showWipeConfirm is the same remembered object
    // on every call.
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
    ) { Text(UiCopy.Actions.cancel, fontSize = AppTextSizes.button) }
}

// ── Delete confirm content ────────────────────────────────────────────────────

@Composable
private fun DeleteConfirmContent(currentKeyToDelete: String) {
    // Body of the delete dialog. It names the entry through UiCopy.Vault.deleteEntryQuestion and
    // adds a note about what Cancel does.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            UiCopy.Vault.deleteEntryQuestion(currentKeyToDelete),
            fontSize = AppTextSizes.button,
        )
        Text("Cancel keeps this entry.", color = textDim, fontSize = AppTextSizes.button)
    }
}

/** Lance le déverrouillage biométrique fourni par l'hôte et traite son résultat. */
internal fun requestBiometricUnlock(
    hosts: VaultScreenHosts,
    securityEngine: SecurityEngine,
    onUnlockSuccess: () -> Unit,
    unlockError: MutableState<String>,
    isUnlocked: MutableState<Boolean>,
    lastInteractionTime: MutableLongState,
) {
    // The host decides how and when the callback fires. Only the Boolean result is used.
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
    // A false result changes nothing. Any earlier unlock error stays visible, and no new message
    // is shown.
    if (success) {
        unlockError.value = ""
        // Same order as verifyAccess: engine first, then the unlock flag, then the fresh timestamp
        // that starts the 30-second window.
        securityEngine.onAuthSuccess()
        isUnlocked.value = true
        lastInteractionTime.longValue = OpsDates.epochMillisNow()
        onUnlockSuccess()
    }
}

/** Mémorise la clé dont la suppression est demandée (à confirmer). */
internal fun onDeleteKeyRequested(
    key: String,
    keyToDelete: MutableState<String?>,
    lastInteractionTime: MutableLongState,
) {
    // Only records the key, which makes VaultScreen show the confirm dialog. The entry is not
    // removed until the confirm button runs. The timestamp refresh keeps the vault from timing out
    // while the user decides.
    keyToDelete.value = key
    lastInteractionTime.longValue = OpsDates.epochMillisNow()
}

/**
 * Owns its own field, visibility and error state. Because these are remembered here, cancelling or
 * completing removes the form from composition and discards what was typed, and the next opening
 * starts with empty fields.
 */
@Composable
fun PasswordRotationForm(
    onComplete: () -> Unit,
    onCancel: () -> Unit,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val current = remember { mutableStateOf(InputFieldState(label = "Current password")) }
    val newPass = remember { mutableStateOf(InputFieldState(label = "New password")) }
    val confirmPass = remember { mutableStateOf(InputFieldState(label = "Confirm new password")) }
    val currentPasswordVisible = remember { mutableStateOf(false) }
    val newPasswordVisible = remember { mutableStateOf(false) }
    val confirmPasswordVisible = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Same card look as the vault entries, using the lower-case cardElevated and cardStroke
    // values.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        PasswordRotationFormContent(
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

// Content of the password rotation form: three password fields with visibility toggles,
// an error line shown while an error is set, and the apply / cancel buttons.
@Composable
internal fun PasswordRotationFormContent(
    current: MutableState<InputFieldState>,
    error: MutableState<String>,
    currentPasswordVisible: MutableState<Boolean>,
    newPass: MutableState<InputFieldState>,
    newPasswordVisible: MutableState<Boolean>,
    confirmPass: MutableState<InputFieldState>,
    confirmPasswordVisible: MutableState<Boolean>,
    keyboardController: SoftwareKeyboardController?,
    onComplete: () -> Unit,
    onCancel: () -> Unit
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Change master password",
            color = GraphiteText,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(12.dp))
        // Each field's onValueChange also clears the shared error. Editing any of the three fields
        // removes a message left by the last submit.
        IndInputDefaults.UnboxedPasswordField(
            label = currentField(current).label,
            value = currentField(current).value,
            onValueChange = {
                setCurrentField(current, currentField(current).withValue(it))
                setErrorMessage(error, "")
            },
            passwordVisible = currentVisible(currentPasswordVisible),
            onTogglePasswordVisibility = { setCurrentVisible(currentPasswordVisible, !currentVisible(currentPasswordVisible)) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        Spacer(Modifier.height(8.dp))
        IndInputDefaults.UnboxedPasswordField(
            label = newPassField(newPass).label,
            value = newPassField(newPass).value,
            onValueChange = {
                setNewPassField(newPass, newPassField(newPass).withValue(it))
                setErrorMessage(error, "")
            },
            passwordVisible = newVisible(newPasswordVisible),
            onTogglePasswordVisibility = { setNewVisible(newPasswordVisible, !newVisible(newPasswordVisible)) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        Spacer(Modifier.height(8.dp))
        IndInputDefaults.UnboxedPasswordField(
            label = confirmField(confirmPass).label,
            value = confirmField(confirmPass).value,
            onValueChange = {
                setConfirmField(confirmPass, confirmField(confirmPass).withValue(it))
                setErrorMessage(error, "")
            },
            passwordVisible = confirmVisible(confirmPasswordVisible),
            onTogglePasswordVisibility = { setConfirmVisible(confirmPasswordVisible, !confirmVisible(confirmPasswordVisible)) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
        )
        // isNotBlank means an error of only whitespace is hidden. The submit handler only ever
        // sets full messages.
        if (errorMessage(error).isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage(error), color = Color.Red, fontSize = AppTextSizes.button)
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // All checks run when the button is pressed, not while typing. The form stays open
            // with an error until submitPasswordRotation calls onComplete.
            Button(
                onClick = {
                    submitPasswordRotation(
                        keyboardController = keyboardController,
                        onComplete = onComplete,
                        newPassState = newPass,
                        errorState = error,
                        confirmPassState = confirmPass,
                        currentState = current
                    )
                },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(12.dp),
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                Text(UiCopy.Vault.updateRegistry, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            Button(
                onClick = onCancel,
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                Text(UiCopy.Actions.cancel, fontSize = AppTextSizes.sm)
            }
        }
    }
}

// State accessors of the password rotation form.
private fun currentField(state: MutableState<InputFieldState>): InputFieldState = state.value
/**
 * Each accessor reads or writes the value of the MutableState passed in. Reads made during
 * composition therefore still subscribe the form to that state.
 */
private fun setCurrentField(state: MutableState<InputFieldState>, value: InputFieldState) { state.value = value }
private fun newPassField(state: MutableState<InputFieldState>): InputFieldState = state.value
private fun setNewPassField(state: MutableState<InputFieldState>, value: InputFieldState) { state.value = value }
private fun confirmField(state: MutableState<InputFieldState>): InputFieldState = state.value
private fun setConfirmField(state: MutableState<InputFieldState>, value: InputFieldState) { state.value = value }
private fun currentVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setCurrentVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun newVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setNewVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun confirmVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setConfirmVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun errorMessage(state: MutableState<String>): String = state.value
private fun setErrorMessage(state: MutableState<String>, value: String) { state.value = value }

// Validates the new master password, then rotates it; any problem is reported
// through the form's error state instead of completing.
private fun submitPasswordRotation(
    keyboardController: SoftwareKeyboardController?,
    currentState: MutableState<InputFieldState>,
    newPassState: MutableState<InputFieldState>,
    confirmPassState: MutableState<InputFieldState>,
    errorState: MutableState<String>,
    onComplete: () -> Unit
) {
    // Checks run in a fixed order, and the first failure sets a message and returns. Example: a
    // 200-character password gets the 128-character message without reaching the strength check. A
    // 5-character one that fails the strength check gets the 8-character message. A 10-character
    // one that fails it gets the character-class message.
    keyboardController?.hide()
    val newPw = newPassState.value.value
    if (newPw.length > 128) {
        errorState.value = "Use at most 128 characters for the master password."
        return
    }
    if (!VaultSecurity.meetsMasterPasswordStrength(newPw)) {
        // Under 8 characters, the length message takes priority over the character-class hint.
        errorState.value = if (newPw.length < 8) "The password needs at least 8 characters."
        else "Add uppercase, lowercase, a number, and a symbol (for example ! or #)."
        return
    }
    // Confirmation is compared only after the strength check passes, so a weak password never
    // reaches this message.
    if (newPw != confirmPassState.value.value) {
        errorState.value = "Passwords don\u2019t match."
        return
    }
    // rotateMasterPassword receives the current and new text together. A false result shows the
    // same text as a failed unlock, and all three fields keep what was typed.
    if (!VaultSecurity.rotateMasterPassword(currentState.value.value, newPw)) {
        errorState.value = "That code didn\u2019t match. Try again."
        return
    }
    onComplete()
}

/**
 * Shows the label and value as given, with no masking. The caller passes the unsealed value when
 * unsealing succeeds.
 */
@Composable
fun VaultEntryRow(label: String, value: String, onDelete: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = CardElevated,
        border = BorderStroke(1.dp, CardStroke)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = ElectricCyan,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = value,
                    color = GraphiteText,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.Black
                )
            }
            // The delete icon uses a fixed color at 70% opacity. Its click only calls onDelete,
            // and the caller asks for confirmation before anything is removed.
            DeleteIconButton(
                onClick = onDelete,
                tint = Color(0xFFEF4444).copy(alpha = 0.7f),
                iconSize = 20.dp,
                contentDescription = "Delete secure entry"
            )
        }
    }
}

// Confirm button of the delete dialog: removes the entry, persists the vault and closes the dialog.
@Composable
internal fun VaultDeleteConfirmButton(
    currentKeyToDelete: String,
    registryManager: RegistryManager?,
    vaultData: MutableState<Map<String, String>>,
    keyToDelete: MutableState<String?>
) {
    // A copy of the map is edited and assigned back, so Compose sees a new value and recomposes
    // the list. Removing a key that is already absent still assigns the map and saves. With no
    // registry manager, only the screen state changes. Clearing keyToDelete last closes the
    // dialog.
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
    // Only clears the pending key. The vault data is not touched.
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
    // The back and dashboard callbacks go straight to the shared page top bar.
    StandardPageTopBar(title = "Secure storage", onReturnToDashboard = onReturnToDashboard, onBack = onBack, actions = {
                // The wipe action is only offered on the unlocked vault outside the password change view.
                if (isUnlocked.value && !showChangePassword.value) {
                    // Only raises the confirmation flag. The lock itself happens in
                    // LockVaultButton inside the dialog.
                    IconButton(onClick = {
                        showWipeConfirm.value = true
                    }) { Icon(Icons.Default.DeleteForever, "Reset", tint = Color.Red) }
                }
            })
}

/**
 * A thin wrapper that places the content on the shared background and forwards every argument
 * unchanged.
 */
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
    passwordField: MutableState<InputFieldState>,
    passwordVisible: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    vaultData: MutableState<Map<String, String>>,
    keyToDelete: MutableState<String?>,
    padding: PaddingValues
) {
    ProfessionalBackground {
            // Arguments are positional, with padding first, unlike this function's own parameter
            // order. They must keep matching the order VaultScreenContent declares, or values
            // of the same type could land in the wrong parameter.
            VaultScreenContent(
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

/** Vault content: the unlock form while locked, otherwise the password rotation form or the stored entries. */
@Composable
private fun VaultScreenContent(
    padding: PaddingValues,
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
    passwordField: MutableState<InputFieldState>,
    passwordVisible: MutableState<Boolean>,
    showChangePassword: MutableState<Boolean>,
    vaultData: MutableState<Map<String, String>>,
    keyToDelete: MutableState<String?>,
) {
    // Padding is applied before verticalScroll, so the scroll area sits inside the scaffold
    // insets. The clickable comes after verticalScroll, and with indication set to null taps show
    // no ripple. Taps consumed by child buttons or fields do not reach this handler.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding)
            .padding(horizontal = 24.dp)
            .verticalScroll(rememberScrollState())
            // Any tap on the screen records user activity
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) { lastInteractionTime.longValue = OpsDates.epochMillisNow() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(20.dp))
        Text("Secure values", color = ElectricCyan, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(24.dp))

        // Three states: locked shows unlock, unlocked with showChangePassword shows the rotation
        // form, and otherwise the entry list is shown. In landscape each takes 60% of the width.
        if (!isUnlocked.value) {
            Column(modifier = Modifier.fillMaxWidth(if (isLandscape) 0.6f else 1f), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // When biometrics are unavailable, the explanation for the host's gate issue is
                // shown instead. With no issue, the text is empty.
                if (canUseDeviceBiometric) {
                    Surface(
                        modifier = Modifier.widthIn(max = 280.dp).height(42.dp)
                            .clickable { requestBiometricUnlock(hosts, securityEngine, onUnlockSuccess, unlockError, isUnlocked, lastInteractionTime) },
                        shape = RoundedCornerShape(12.dp),
                        color = CardElevated,
                        shadowElevation = 2.dp,
                        border = BorderStroke(1.dp, CardStroke),
                    ) {
                        Box(contentAlignment = Alignment.Center) { Text(UiCopy.Vault.biometricUnlock, modifier = Modifier.padding(horizontal = 16.dp), color = ElectricCyan, fontSize = AppTextSizes.button) }
                    }
                } else {
                    val msg = vaultBiometricGateIssue?.let { biometricGateIssueExplanation(it) }.orEmpty()
                    Text(msg, modifier = Modifier.fillMaxWidth(), color = TextDim, fontSize = AppTextSizes.button, lineHeight = AppTextSizes.lineSubtitle)
                }
                IndInputDefaults.UnboxedPasswordField(
                    label = passwordField.value.label,
                    value = passwordField.value.value,
                    onValueChange = { passwordField.value = passwordField.value.withValue(it); unlockError.value = "" },
                    passwordVisible = passwordVisible.value,
                    onTogglePasswordVisibility = { passwordVisible.value = !passwordVisible.value },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                if (unlockError.value.isNotBlank()) Text(unlockError.value, color = Color.Red, fontSize = AppTextSizes.button)
                // verifyAccess hides the keyboard, validates the text and, on success, flips
                // isUnlocked, which switches this branch on the next recomposition.
                Button(onClick = { verifyAccess(keyboardController, securityEngine, onUnlockSuccess, unlockError, passwordField, isUnlocked, lastInteractionTime) }, modifier = Modifier.align(Alignment.End).height(40.dp), shape = RoundedCornerShape(12.dp), colors = SolsaZaFilledPrimaryButtonColors()) { Text("Unlock") }
            }
        } else {
            if (showChangePassword.value) {
                Box(modifier = Modifier.fillMaxWidth(if (isLandscape) 0.6f else 1f), contentAlignment = Alignment.TopStart) {
                    // Only completion refreshes the interaction time. Cancel just hides the form.
                    // Either way the form's own state is dropped.
                    PasswordRotationForm(onComplete = { showChangePassword.value = false; lastInteractionTime.longValue = OpsDates.epochMillisNow() }, onCancel = { showChangePassword.value = false })
                }
            } else {
                Column(modifier = Modifier.fillMaxWidth(if (isLandscape) 0.6f else 1f), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    // Entries are shown in the iteration order of the map held in vaultData.
                    vaultData.value.forEach { (key, value) ->
                        val unsealedVal = runCatching { SecurityKernel.unseal(value) }.getOrDefault(value)
                        // The delete callback records the key for the confirm dialog and refreshes
                        // the timeout clock. It does not remove anything itself.
                        VaultEntryRow(key, unsealedVal) { onDeleteKeyRequested(key, keyToDelete, lastInteractionTime) }
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    // Only sets the flag. The rotation form creates its own fresh state when it
                    // enters composition.
                    Button(onClick = { showChangePassword.value = true }, modifier = Modifier.align(Alignment.End).height(40.dp), shape = RoundedCornerShape(12.dp), colors = SolsaZaFilledPrimaryButtonColors()) { Text("Change password") }
                    Spacer(modifier = Modifier.height(40.dp))
                }
            }
        }
    }
}
