/*
 * Shows a secure-storage screen that stays locked until the user passes the device biometric
 * prompt or enters a password that VaultSecurity accepts. Once unlocked, it lists stored entries,
 * each with a delete action, and offers a change-password form. VaultScreen keeps all lock state
 * in remembered Compose state. The biometric callback and verifyAccess both switch it to unlocked,
 * call SecurityEngine.onAuthSuccess and the caller's onUnlockSuccess, and stamp the
 * last-interaction time. An idle coroutine and the lock dialog both relock the screen, lock the
 * engine and clear the typed password.
 */
package com.welbelix.solsaza

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.welbelix.solsaza.ui.security.SecureWindowEffect
import com.welbelix.solsaza.ui.textDim
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.solsaza.logic.biometricGateIssueExplanation
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.withValue
import com.solsaza.logic.SecurityEngine
import com.solsaza.platform.android.biometric.BiometricService
import com.solsaza.security.SecurityKernel
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.DeleteIconButton
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

import kotlinx.coroutines.delay

/**
 * All state here is held with remember, so it survives recomposition but starts over (locked,
 * empty field) each time the screen enters composition. onUnlockSuccess defaults to a no-op for
 * callers that need no unlock signal.
 */
@Composable
fun VaultScreen(
    securityEngine: SecurityEngine,
    biometricService: BiometricService,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onUnlockSuccess: () -> Unit = {}
) {
    SecureWindowEffect()
    var isUnlocked by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    // Password text is held as an InputFieldState and replaced through withValue, so each edit
    // assigns a new state value that Compose observes.
    var passwordField by remember { mutableStateOf(InputFieldState(label = "Master password")) }
    var passwordVisible by remember { mutableStateOf(false) }
    var unlockError by remember { mutableStateOf("") }
    // Epoch milliseconds of the last counted interaction. The idle loop measures against it, and
    // it is refreshed by unlocking, tapping an entry's delete button, tapping the column
    // background and finishing a password change.
    var lastInteractionTime by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Used only by the column's clickable, which passes indication = null so a background tap
    // refreshes the idle timer without drawing a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Adaptive Layout Logic
    val configuration = LocalConfiguration.current
    // In landscape the content columns use 60% of the width instead of the full width.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Re-read on every recomposition. A null issue means biometrics can be offered; otherwise the
    // issue is explained in place of the biometric button.
    val vaultBiometricGateIssue = biometricService.currentGateIssue()
    val canUseDeviceBiometric = vaultBiometricGateIssue == null

    // Stored vault entries, empty when no registry is available
    val registryManager = ClientManager.registryManager
    // Loaded only on first composition, and kept in sealed form; values are unsealed only when
    // drawn. If there is no registry manager, the list starts empty and deletions change only this
    // in-memory copy.
    var vaultData by remember { mutableStateOf<Map<String, String>>(registryManager?.loadVault() ?: emptyMap()) }

    // Keyed on isUnlocked, so the loop starts on unlock and is cancelled and restarted when the
    // flag changes. Checks run about once a second and lock at the first check more than 30000 ms
    // after the last interaction. Example: with the last interaction at t = 0, the check at 30 s
    // gives 30000, which is not greater, so the lock happens near 31 s.
    LaunchedEffect(isUnlocked) {
        if (isUnlocked) {
            while (isUnlocked) {
                delay(1000)
                // Stops before any timeout work if the vault was locked while this coroutine was
                // waiting.
                if (!isUnlocked) break
                val now = System.currentTimeMillis()
                // 30-second idle timeout for encrypted storage access
                if (now - lastInteractionTime > 30000) {
                    // Locks both the UI flag and the engine, and empties the password so the next
                    // unlock starts from a blank field.
                    isUnlocked = false
                    securityEngine.lockVault()
                    passwordField = passwordField.withValue("")
                    break
                }
            }
        }
    }

    // Set only by the top-bar action, which exists only while the vault is unlocked and the
    // change-password form is closed.
    var showWipeConfirm by remember { mutableStateOf(false) }
    // Confirmation dialog that locks the vault
    if (showWipeConfirm) {
        // Confirming runs the same lock steps as the idle timeout and also closes the
        // change-password form. Clicking outside does not dismiss it, so only the two buttons or a
        // system dismiss request close it.
        AlertDialog(
            onDismissRequest = { showWipeConfirm = false },
            title = {
            },
            text = {
            },
            confirmButton = {
                Button(onClick = { isUnlocked = false; securityEngine.lockVault(); passwordField = passwordField.withValue(""); showChangePassword = false; showWipeConfirm = false }, colors = SolsaZaFilledPrimaryButtonColors()) {
                }
            },
            dismissButton = {
                Button(onClick = { showWipeConfirm = false }, colors = SolsaZaFilledPrimaryButtonColors()) {
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // Secure entry deletion
    var keyToDelete by remember { mutableStateOf<String?>(null) }
    // A non-null key both opens this dialog and names the entry to remove; setting it back to null
    // closes it. Confirming copies the map, removes the key and assigns the copy, so the list
    // recomposes. Only after that is the copy persisted, if a registry manager exists.
    keyToDelete?.let { key ->
        AlertDialog(
            onDismissRequest = { keyToDelete = null },
            title = {
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(UiCopy.vault.deleteEntryQuestion(key), fontSize = AppTextSizes.button)
                    Text("Cancel keeps this entry.", color = textDim, fontSize = AppTextSizes.button)
                }
            },
            confirmButton = {
                Button(onClick = {
                    val updatedMap = vaultData.toMutableMap()
                    updatedMap.remove(key)
                    vaultData = updatedMap
                    registryManager?.saveVault(updatedMap)
                    keyToDelete = null
                }, colors = SolsaZaFilledPrimaryButtonColors()) {
                }
            },
            dismissButton = {
                Button(onClick = { keyToDelete = null }, colors = SolsaZaFilledPrimaryButtonColors()) {
                }
            },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    // The top bar always offers back and home; its lock action is added only in the unlocked list
    // view.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                headerTitle = "Secure storage",
                onGoHome = onReturnToDashboard,
                onBack = onBack,
                actions = { if (isUnlocked && !showChangePassword) { IconButton(onClick = { showWipeConfirm = true }) { } } }
            )
        }
    ) { padding ->
        ProfessionalBackground {
            // The clickable sits after the scroll modifier. Taps that no child consumes, such as
            // on empty space, refresh the idle timer. Taps handled by buttons or fields do not
            // reach it.
            Column(
                modifier = Modifier.fillMaxSize().padding(padding)
                    .padding(horizontal = 24.dp)
                    .verticalScroll(rememberScrollState())
                    .clickable(interactionSource = interactionSource, indication = null) { lastInteractionTime = System.currentTimeMillis() },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(20.dp))
                Text(
                    "Secure values",
                    color = electricCyan,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(24.dp))

                // Locked view shows the unlock options; unlocked view shows either the
                // change-password form or the entry list.
                if (!isUnlocked) {
                    Column(
                        modifier = Modifier.fillMaxWidth(if (!isLandscape) 1.0f else 0.6f),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (canUseDeviceBiometric) {
                            Surface(
                                modifier = Modifier.widthIn(max = 280.dp).height(42.dp).clickable {
                                    // On success this runs the same steps as verifyAccess, and
                                    // also clears any earlier password error. A failed prompt
                                    // changes nothing and shows no message.
                                    biometricService.authenticate { success ->
                                        if (success) {
                                            unlockError = ""
                                            securityEngine.onAuthSuccess()
                                            isUnlocked = true
                                            lastInteractionTime = System.currentTimeMillis()
                                            onUnlockSuccess()
                                        }
                                    }
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = cardElevated,
                                shadowElevation = 2.dp,
                                border = BorderStroke(1.dp, cardStroke)
                            ) {
                            }
                        } else {
                            // Shown instead of the biometric button, so the password field below
                            // stays as the only way in.
                            Text(
                                biometricGateIssueExplanation(vaultBiometricGateIssue),
                                modifier = Modifier.fillMaxWidth(),
                                color = textDim,
                                fontSize = AppTextSizes.button,
                                lineHeight = AppTextSizes.lineSubtitle
                            )
                        }
                        // Each keystroke clears unlockError, so a failure message disappears as
                        // soon as the user edits the password.
                        IndInputDefaults.UnboxedPasswordField(
                            passwordField.label,
                            passwordField.value,
                            { passwordField = passwordField.withValue(it); unlockError = "" },
                            passwordVisible,
                            { passwordVisible = !passwordVisible },
                            modifier = Modifier.fillMaxWidth(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                        )
                        if (unlockError.isNotBlank()) Text(unlockError, color = Color.Red, fontSize = AppTextSizes.button)
                        // verifyAccess is not composable and cannot write these delegated states
                        // itself, so it gets setter lambdas. It reads passwordField as it is at
                        // the moment of the click.
                        Button(onClick = { verifyAccess(keyboardController, securityEngine, onUnlockSuccess, { unlockError = it }, passwordField, { isUnlocked = it }, { lastInteractionTime = it }) },
                            modifier = Modifier.align(Alignment.End).height(40.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = SolsaZaFilledPrimaryButtonColors()) {
                        }
                    }
                } else {
                    if (showChangePassword) {
                        // Finishing the form refreshes the idle timer; cancelling only closes the
                        // form.
                        Box(modifier = Modifier.fillMaxWidth(if (!isLandscape) 1.0f else 0.6f)) {
                            PasswordRotationForm(
                                onComplete = { showChangePassword = false; lastInteractionTime = System.currentTimeMillis() },
                                onCancel = { showChangePassword = false }
                            )
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxWidth(if (!isLandscape) 1.0f else 0.6f),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Entries appear in the map's iteration order, and each value is
                            // unsealed on every recomposition. Tapping delete opens the
                            // confirmation dialog and counts as an interaction.
                            vaultData.forEach { (key, value) ->
                                VaultEntryRow(key, SecurityKernel.unseal(value)) {
                                    keyToDelete = key
                                    lastInteractionTime = System.currentTimeMillis()
                                }
                            }
                            Spacer(Modifier.height(24.dp))
                            Button(
                                onClick = { showChangePassword = true },
                                modifier = Modifier.align(Alignment.End).height(40.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = SolsaZaFilledPrimaryButtonColors()
                            ) {
                            }
                            Spacer(Modifier.height(40.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hides the keyboard and clears the old error first, so a repeated failure shows its message
 * again. The typed value is then checked with VaultSecurity.validateBackupPassword. On a match, it
 * calls onAuthSuccess, marks the screen unlocked, stamps the time and calls onUnlockSuccess, in
 * that order. The password field is left as typed on success.
 */
private fun verifyAccess(keyboardController: SoftwareKeyboardController?, securityEngine: SecurityEngine, onUnlockSuccess: () -> Unit, setUnlockError: (String) -> Unit, passwordField: InputFieldState, setUnlocked: (Boolean) -> Unit, setLastInteraction: (Long) -> Unit) {
    keyboardController?.hide()
    setUnlockError("")
    when {
        !VaultSecurity.validateBackupPassword(passwordField.value) -> setUnlockError("That code didn\u2019t match. Try again.")
        else -> {
            securityEngine.onAuthSuccess()
            setUnlocked(true)
            setLastInteraction(System.currentTimeMillis())
            onUnlockSuccess()
        }
    }
}

/**
 * Three password fields, each with its own visibility toggle, all local to this form. The form
 * leaves composition when it is closed, so reopening it starts with empty fields and no error. Any
 * edit clears the shown error.
 */
@Composable
fun PasswordRotationForm(onComplete: () -> Unit, onCancel: () -> Unit) {
    val keyboardController = LocalSoftwareKeyboardController.current
    var current by remember { mutableStateOf(InputFieldState(label = "Current password")) }
    var newPass by remember { mutableStateOf(InputFieldState(label = "New password")) }
    var confirmPass by remember { mutableStateOf(InputFieldState(label = "Confirm new password")) }
    var currentPasswordVisible by remember { mutableStateOf(false) }
    var newPasswordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Change master password",
                color = graphiteText,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(12.dp))

            IndInputDefaults.UnboxedPasswordField(
                current.label,
                current.value,
                { current = current.withValue(it); error = "" },
                currentPasswordVisible,
                { currentPasswordVisible = !currentPasswordVisible },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            Spacer(Modifier.height(8.dp))

            IndInputDefaults.UnboxedPasswordField(
                newPass.label,
                newPass.value,
                { newPass = newPass.withValue(it); error = "" },
                newPasswordVisible,
                { newPasswordVisible = !newPasswordVisible },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            Spacer(Modifier.height(8.dp))

            IndInputDefaults.UnboxedPasswordField(
                confirmPass.label,
                confirmPass.value,
                { confirmPass = confirmPass.withValue(it); error = "" },
                confirmPasswordVisible,
                { confirmPasswordVisible = !confirmPasswordVisible },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            if (error.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(error, color = Color.Red, fontSize = AppTextSizes.button) }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Checks run in a fixed order, and the first failure wins. Past 128 characters,
                // the length message shows whatever the strength check would say. If the strength
                // check fails, the message depends on length: a 5-character value gets the
                // 8-character hint, and a 10-character value gets the character-class hint. Next
                // comes the confirm match. Only then is the current password checked, through the
                // rotation call itself.
                Button(onClick = {
                    keyboardController?.hide()
                    val n = newPass.value
                    when {
                        n.length > 128 -> error = "Use at most 128 characters for the master password."
                        !VaultSecurity.meetsMasterPasswordStrength(n) ->
                            error = when {
                                n.length < 8 -> "The password needs at least 8 characters."
                                else -> "Add uppercase, lowercase, a number, and a symbol (for example ! or #)."
                            }
                        n != confirmPass.value -> error = "Passwords don\u2019t match."
                        // When rotateMasterPassword returns false, the form stays open with the
                        // mismatch message. onComplete runs only when it returns true.
                        !VaultSecurity.rotateMasterPassword(current.value, n) ->
                            error = "That code didn\u2019t match. Try again."
                        else -> onComplete()
                    }
                }, modifier = Modifier.height(40.dp), shape = RoundedCornerShape(12.dp), colors = SolsaZaFilledPrimaryButtonColors()) {
                }
                // Cancel closes the form without any checks or changes to the stored password.
                Button(onClick = onCancel, colors = SolsaZaFilledPrimaryButtonColors()) {
                }
            }
        }
    }
}

/**
 * Draws one entry whose value has already been unsealed by the caller. weight(1f) gives the text
 * column all the width left over, so the 20 dp delete button stays at the row's end.
 */
@Composable
fun VaultEntryRow(label: String, value: String, onDelete: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = cardElevated, border = BorderStroke(1.dp, cardStroke)) {
        Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) { Text(label, color = electricCyan, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold); Spacer(Modifier.height(2.dp)); Text(value, color = graphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Black) }
            DeleteIconButton(onDelete, color = Color(0xFFEF4444).copy(alpha = 0.7f), size = 20.dp, contentDescription = "Delete secure entry")
        }
    }
}
