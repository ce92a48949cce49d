/*
 * Shows a dialog that lets the user pick a master password, wrapping a reusable form in a padded,
 * bordered card. The form keeps its own state in `remember`: the two password values, a visibility
 * flag for each field, and one error string. Pressing Save runs a fixed chain of checks: the
 * length cap, then `VaultSecurity.meetsMasterPasswordStrength`, then whether the confirmation
 * matches, then `MasterPasswordReminderPolicy.completeInitialMasterPasswordSetup`. Only when every
 * step succeeds is `onComplete` called. Cancel and any dismiss request both reach the caller's
 * `onDismiss`, and the dialog never hides itself, so the caller must set `visible` to false.
 */
package com.solsaza.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.solsaza.logic.InputFieldState
import com.solsaza.logic.withValue
import com.solsaza.logic.onboarding.MasterPasswordReminderPolicy
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.graphiteText
import com.solsaza.ui.theme.AppTextSizes

/**
 * Onboarding dialog for choosing the master password.
 */
@Composable
fun MasterPasswordSetupDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onComplete: () -> Unit,
    /** Composed before the dialog is shown. */
    secureWindow: @Composable () -> Unit = {},
) {
    // Returning early keeps both `secureWindow` and the `Dialog` out of composition while hidden.
    // The form's remembered state leaves composition too, so reopening the dialog starts with
    // empty fields and no error.
    if (!visible) return
    secureWindow()
    // `usePlatformDefaultWidth = false` drops the platform's default dialog width, so the card's
    // `fillMaxWidth` with 24dp side padding sets the width instead.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            shape = RoundedCornerShape(16.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "Choose your master password",
                    color = graphiteText,
                    fontSize = AppTextSizes.md,
                    fontWeight = FontWeight.SemiBold,
                )
                // Passing `onDismiss` as `onCancel` makes the Cancel button act exactly like an
                // outside tap or back press.
                MasterPasswordSetupForm(
                    introBody = "Choose a master password for encrypted exports, secure notes, and the identity vault. Store it somewhere safe\u2014you will need it to open protected data on this device.",
                    onComplete = onComplete,
                    onCancel = onDismiss,
                )
            }
        }
    }
}

/**
 * Master-password creation form. Calls [MasterPasswordReminderPolicy.completeInitialMasterPasswordSetup].
 */
@Composable
fun MasterPasswordSetupForm(
    introBody: String,
    onComplete: () -> Unit,
    onCancel: () -> Unit,
) {
    // This can be null when no software keyboard controller is available, which is why the Save
    // handler calls `hide` through `?.`.
    val keyboardController = LocalSoftwareKeyboardController.current
    // State is held with `remember` rather than `rememberSaveable`, so typed values last through
    // recompositions but not through a configuration change.
    var newPass by remember { mutableStateOf(InputFieldState(label = UiCopy.ExportSecurity.exportPasswordLabel)) }
    var confirmPass by remember { mutableStateOf(InputFieldState(label = UiCopy.ExportSecurity.exportPasswordConfirmLabel)) }
    var newPasswordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    // An empty string means there is no error to show; the red text below is composed only when
    // this is not blank.
    var error by remember { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = introBody,
            color = graphiteText,
            fontSize = AppTextSizes.button,
            lineHeight = AppTextSizes.lineSubtitle,
        )
        IndInputDefaults.UnboxedPasswordField(
            label = newPass.label,
            value = newPass.value,
            onValueChange = { newPass = newPass.withValue(it); error = "" },
            passwordVisible = newPasswordVisible,
            onTogglePasswordVisibility = { newPasswordVisible = !newPasswordVisible },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        IndInputDefaults.UnboxedPasswordField(
            label = confirmPass.label,
            value = confirmPass.value,
            onValueChange = { confirmPass = confirmPass.withValue(it); error = "" },
            passwordVisible = confirmPasswordVisible,
            onTogglePasswordVisibility = { confirmPasswordVisible = !confirmPasswordVisible },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        if (error.isNotBlank()) {
            Text(
                text = error,
                color = Color.Red,
                fontSize = AppTextSizes.button,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checks run in order and stop at the first failure, so only one message appears
            // at a time. For example, "abc" with a confirmation of "xyz" passes the 128 cap and,
            // if the strength check fails, reports the 8-character message; the mismatch is never
            // reported.
            Button(
                onClick = {
                    keyboardController?.hide()
                    val n = newPass.value
                    if (n.length > 128) {
                        error = "Use at most 128 characters for the master password."
                        return@Button
                    }
                    if (!VaultSecurity.meetsMasterPasswordStrength(n)) {
                        // The message is chosen by length alone. Under 8 characters gives the
                        // length message, and 8 or more characters that still fail the strength
                        // check give the character-class hint.
                        error =
                            if (n.length < 8) {
                                "The password needs at least 8 characters."
                            } else {
                                "Add uppercase, lowercase, a number, and a symbol (for example ! or #)."
                            }
                        return@Button
                    }
                    if (n != confirmPass.value) {
                        error = "Passwords don’t match."
                        return@Button
                    }
                    if (!MasterPasswordReminderPolicy.completeInitialMasterPasswordSetup(n)) {
                        error = UiCopy.SettingsCopy.masterPasswordSetupFailed
                        return@Button
                    }
                    onComplete()
                },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(12.dp),
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) {
                Text(
                    text = UiCopy.Actions.save.uppercase(),
                    fontWeight = FontWeight.Bold,
                )
            }
            // Cancel does not reset the fields. State is discarded only when the caller removes
            // the dialog from composition.
            Button(
                onClick = onCancel,
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) {
                Text(
                    text = UiCopy.Actions.cancel.uppercase(),
                    fontSize = AppTextSizes.button,
                )
            }
        }
    }
}
