package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.solsaza.core.OpsDates
import com.solsaza.logic.BiometricGateIssue
import com.solsaza.logic.biometricGateIssueExplanation
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.withValue
import com.solsaza.logic.SecurityEngine
import com.solsaza.security.SecurityKernel
import com.solsaza.ui.CardElevated
import com.solsaza.ui.CardStroke
import com.solsaza.ui.ElectricCyan
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.TextDim
import com.solsaza.ui.theme.AppTextSizes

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

        // The unlock form is shown only while locked. The rotation form and the stored entries are
        // reachable only after isUnlocked becomes true.
        if (!isUnlocked.value) {
            // In landscape the form is limited to 60% of the width so the field and button don't
            // stretch across the whole screen. The same rule applies to the other two branches.
            Column(modifier = Modifier.fillMaxWidth(if (isLandscape) 0.6f else 1f), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (canUseDeviceBiometric) {
                    Surface(
                        modifier = Modifier.widthIn(max = 280.dp).height(42.dp)
                            .clickable { `VaultScreen$lambda$45$0$1$0$0$0`(hosts, securityEngine, onUnlockSuccess, unlockError, isUnlocked, lastInteractionTime) },
                        shape = RoundedCornerShape(12.dp),
                        color = CardElevated,
                        shadowElevation = 2.dp,
                        border = BorderStroke(1.dp, CardStroke),
                    ) {
                    }
                } else {
                    // A null gate issue gives empty text rather than removing the Text, so the
                    // layout keeps the same slot above the password field.
                    val msg = vaultBiometricGateIssue?.let { biometricGateIssueExplanation(it) }.orEmpty()
                    Text(msg, modifier = Modifier.fillMaxWidth(), color = TextDim, fontSize = AppTextSizes.button, lineHeight = AppTextSizes.lineSubtitle)
                }
                IndInputDefaults.UnboxedPasswordField(
                    label = passwordField.value.label,
                    value = passwordField.value.value,
                    onValueChange = { passwordField.value = passwordField.value.withValue(it); unlockError.value = "" },
                    passwordVisible = passwordVisible.value,
                    onToggleVisible = { passwordVisible.value = !passwordVisible.value },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                )
                // Only a non-blank error is shown. Clearing it to an empty string on edit is
                // enough to hide the line.
                if (unlockError.value.isNotBlank()) Text(unlockError.value, color = Color.Red, fontSize = AppTextSizes.button)
                Button(onClick = { `VaultScreen$verifyAccess`(keyboardController, securityEngine, onUnlockSuccess, unlockError, passwordField, isUnlocked, lastInteractionTime) }, modifier = Modifier.align(Alignment.End).height(40.dp), shape = RoundedCornerShape(12.dp), colors = SolsaZaFilledPrimaryButtonColors()) { Text("Unlock") }
            }
        } else {
            if (showChangePassword.value) {
                Box(modifier = Modifier.fillMaxWidth(if (isLandscape) 0.6f else 1f), contentAlignment = Alignment.TopStart) {
                    // Finishing a rotation counts as user activity and refreshes the
                    // last-interaction time. Cancelling only closes the form and leaves the
                    // timestamp as it was.
                    PasswordRotationForm(onDone = { showChangePassword.value = false; lastInteractionTime.longValue = OpsDates.epochMillisNow() }, onCancel = { showChangePassword.value = false })
                }
            } else {
                Column(modifier = Modifier.fillMaxWidth(if (isLandscape) 0.6f else 1f), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    // Stored values stay sealed in vaultData. Each one is unsealed only while its
                    // row is composed, and that repeats on every recomposition. The plaintext is
                    // never written back into the state here. Rows follow the map's iteration
                    // order.
                    vaultData.value.forEach { (key, value) ->
                        val unsealedVal = SecurityKernel.unseal(value)
                        VaultEntryRow(key, unsealedVal) { `VaultScreen$lambda$45$0$1$2$0$0$0`(key, keyToDelete, lastInteractionTime) }
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    // Opening the rotation form does not touch the activity timestamp here. The
                    // tap still reaches the screen-wide clickable only if the button doesn't
                    // consume it.
                    Button(onClick = { showChangePassword.value = true }, modifier = Modifier.align(Alignment.End).height(40.dp), shape = RoundedCornerShape(12.dp), colors = SolsaZaFilledPrimaryButtonColors()) { Text("Change password") }
                    Spacer(modifier = Modifier.height(40.dp))
                }
            }
        }
    }
}
