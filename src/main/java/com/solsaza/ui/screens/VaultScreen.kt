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

@Composable
fun VaultScreen(
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onUnlockSuccess: () -> Unit = {}
) {
    val hosts = LocalVaultScreenHosts.current

    // Enable secure window
    hosts.SecureWindow()

    // The engine is remembered, so the same instance survives recompositions.
    val securityEngine = remember { hosts.createSecurityEngine() }

    val isUnlocked = remember { mutableStateOf(false) }
    var isUnlockedState by isUnlocked
    val showChangePassword = remember { mutableStateOf(false) }
    val passwordField = remember { mutableStateOf(InputFieldState(label = "Master password")) }
    var passwordFieldState by passwordField
    val passwordVisible = remember { mutableStateOf(false) }
    val unlockError = remember { mutableStateOf("") }
    // Whether setup is needed is checked only once, when this state is first remembered.
    val showMasterPasswordSetup = remember { mutableStateOf(VaultSecurity.needsMasterPasswordSetup()) }
    var showMasterPasswordSetupState by showMasterPasswordSetup

    MasterPasswordSetupDialog(
        showMasterPasswordSetupState,
        onPasswordSet = {
            showMasterPasswordSetupState = false
        },
        onCancel = {
            showMasterPasswordSetupState = false
        },
        sessionContent = { MasterPasswordSetupContent(hosts) }
    )

    // Timeout tracking
    val lastInteractionTime = remember { mutableLongStateOf(OpsDates.epochMillisNow()) }
    var lastInteractionTimeState by lastInteractionTime

    val interactionSource = remember { MutableInteractionSource() }
    val keyboardController = LocalSoftwareKeyboardController.current

    val isLandscape = hosts.isLandscape()
    val canUseDeviceBiometric = hosts.canUseDeviceBiometric
    val vaultBiometricGateIssue = hosts.biometricGateIssue

    val registryManager = ClientManager.registryManager

    // The vault is read once, on first composition, and an absent registry manager gives an empty
    // map.
    val vaultData = remember { mutableStateOf<Map<String, String>>(registryManager?.loadVault() ?: emptyMap()) }

    // Effect for timeout checking: locks the vault after 30 seconds without interaction
    LaunchedEffect(isUnlockedState) {
        if (isUnlockedState) {
            while (isUnlockedState) {
                delay(1000)
                // The state can turn false during the delay, so the lock steps are skipped when
                // that has already happened.
                if (!isUnlockedState) break
                // The vault locks only after more than 30,000 ms without interaction. Because the
                // check runs once per second, locking happens up to about a second late: a last
                // interaction at 10,000 ms locks on the first tick after 40,000 ms.
                if ((OpsDates.epochMillisNow() - lastInteractionTimeState) > 30_000L) {
                    isUnlockedState = false
                    securityEngine.lockVault()
                    // Clearing the password field means unlocking again needs the password typed
                    // anew.
                    passwordFieldState = passwordFieldState.withValue("")
                }
            }
        }
    }

    val showWipeConfirm = remember { mutableStateOf(false) }
    var showWipeConfirmState by showWipeConfirm

    if (showWipeConfirmState) {
        // An outside tap cannot dismiss this dialog, because it sets dismissOnClickOutside to
        // false.
        AlertDialog(
            onDismissRequest = { showWipeConfirmState = false },
            confirmButton = { WipeConfirmContent(securityEngine, isUnlocked, showChangePassword, showWipeConfirm) },
            dismissButton = { WipeConfirmButtons(showWipeConfirm) },
            title = { Text("Wipe vault completely?") },
            text = { Text("This cannot be undone.") },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    val keyToDelete = remember { mutableStateOf<String?>(null) }
    var keyToDeleteState by keyToDelete

    // The key is captured as a non-null local so the dialog lambdas keep using this key even after
    // the state is cleared.
    val currentKeyToDelete = keyToDeleteState
    if (currentKeyToDelete != null) {
        AlertDialog(
            onDismissRequest = { keyToDeleteState = null },
            confirmButton = { DeleteKeyConfirm(currentKeyToDelete, registryManager, vaultData, keyToDelete) },
            dismissButton = { DeleteKeyDismiss(keyToDelete) },
            title = { Text("Delete entry?") },
            text = { DeleteKeyText(currentKeyToDelete) },
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }

    Scaffold(
        topBar = { TopBarContent(onReturnToDashboard, onBack, isUnlocked, showChangePassword, showWipeConfirm) }
    ) { paddingValues ->
        ScreenBody(interactionSource, lastInteractionTime, isLandscape, isUnlocked, canUseDeviceBiometric, hosts, securityEngine, onUnlockSuccess, vaultBiometricGateIssue, keyboardController, unlockError, passwordField, passwordVisible, showChangePassword, vaultData, keyToDelete, paddingValues)
    }
}
