/*
 * Collects a password in two modal dialogs, one for creating an encrypted export and one for
 * opening an encrypted file. Each dialog keeps its field text, visibility toggles and error
 * message in remembered Compose state. Validation runs in a local submit function when the primary
 * button is pressed, and only a passing password is handed to onConfirm. Editing any field clears
 * the shown error, so a message never outlives the input it judged. Neither dialog closes itself
 * on success; the caller decides that through onConfirm or onDismiss.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaDialogPrimaryButton
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Minimum length for a new export password. It is compared with String.length, so it counts UTF-16
 * chars rather than visible characters.
 */
private const val MIN_EXPORT_PASSWORD_LEN = 8

/**
 * Shows the export password form. The password reaches onConfirm only when it is at least
 * MIN_EXPORT_PASSWORD_LEN long and equals the confirmation field. Cancel, back and tapping outside
 * the dialog all call onDismiss.
 */
@Composable
fun ExportPasswordDialog(
    onConfirm: (password: String) -> Unit,
    onDismiss: () -> Unit,
    /** Optional extra note shown below the main explanation. */
    supplementaryNote: String? = null,
) {
    // Remembered state survives recomposition but starts empty again each time the dialog enters
    // composition.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Each field has its own visibility flag, so revealing one field does not reveal the other.
    var passwordVisible by remember { mutableStateOf(false) }
    var confirmVisible by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The checks run in order and stop at the first failure. With password "abc" and confirm "xyz"
    // the user sees the length message, not the mismatch one. With "abcdefgh" against "abcdefgi"
    // the length check passes and the match check fails.
    fun submit() {
        when {
            password.length < MIN_EXPORT_PASSWORD_LEN ->
                error = "Use at least $MIN_EXPORT_PASSWORD_LEN characters."
            password != confirm -> error = "Passwords do not match."
            else -> {
                // Clears any old message before calling out, in case the dialog stays on screen
                // after onConfirm.
                error = null
                onConfirm(password)
            }
        }
    }

    // usePlatformDefaultWidth is off below, so the 0.92 fill fraction sets the width. imePadding
    // keeps the fields above the soft keyboard.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .imePadding(),
        shape = SolsaZaDialogChrome.dialogShape,
        containerColor = SolsaZaDialogChrome.dialogContainerColor(),
        title = { Text("Encrypt export") },
        text = {
            Column {
                Text(
                    text = "Password-protected exports use your **master password** from setup. " +
                        "You need that same password to open the file on another device or after sharing it. " +
                        "Support cannot recover it for you.",
                    fontSize = AppTextSizes.button,
                    color = textDim,
                )
                // The spacer sits inside the let, so no gap is left when no note is given.
                supplementaryNote?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = it,
                        fontSize = AppTextSizes.button,
                        color = textDim,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Clearing error on every change hides the red text as soon as the user edits
                // either field.
                IndInputDefaults.UnboxedPasswordField(
                    value = password,
                    onValueChange = {
                        password = it
                        error = null
                    },
                    label = "Master password",
                    passwordVisible = passwordVisible,
                    onTogglePasswordVisibility = { passwordVisible = !passwordVisible },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Spacer(Modifier.height(8.dp))
                IndInputDefaults.UnboxedPasswordField(
                    value = confirm,
                    onValueChange = {
                        confirm = it
                        error = null
                    },
                    label = "Confirm master password",
                    passwordVisible = confirmVisible,
                    onTogglePasswordVisibility = { confirmVisible = !confirmVisible },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // Shows the message last set by submit. Null hides both the spacer and the text.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = it,
                        fontSize = AppTextSizes.button,
                        color = Color.Red,
                    )
                }
            }
        },
        confirmButton = {
            SolsaZaDialogPrimaryButton(
                text = "Create encrypted file",
                onClick = { submit() },
            )
        },
        dismissButton = {
            SolsaZaDialogNeutralButton(text = "Cancel", onClick = onDismiss)
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    )
}

/**
 * Asks for the password of an existing encrypted file. Unlike the export dialog it has no
 * confirmation field and no minimum length; it only refuses blank input. Whether the password is
 * correct is left to the onConfirm handler.
 */
@Composable
fun RestoreExportPasswordDialog(
    onConfirm: (password: String) -> Unit,
    onDismiss: () -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // isBlank rejects empty and whitespace-only input. Any other text is passed on exactly as
        // typed, with no trimming.
        if (password.isBlank()) {
            error = "Enter the password you used for this file."
            return
        }
        error = null
        onConfirm(password)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .fillMaxWidth(0.92f)
            .imePadding(),
        shape = SolsaZaDialogChrome.dialogShape,
        containerColor = SolsaZaDialogChrome.dialogContainerColor(),
        title = { Text("Encrypted file") },
        text = {
            Column {
                Text(
                    text = "This file is password-protected. Enter the same master password you chose during setup " +
                        "(or in Settings → Secure).",
                    fontSize = AppTextSizes.button,
                    color = textDim,
                )
                Spacer(Modifier.height(12.dp))
                IndInputDefaults.UnboxedPasswordField(
                    value = password,
                    onValueChange = {
                        password = it
                        error = null
                    },
                    label = "Master password",
                    passwordVisible = passwordVisible,
                    onTogglePasswordVisibility = { passwordVisible = !passwordVisible },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // The error line appears under the single field and is cleared by the next edit,
                // as in the export dialog.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = it,
                        fontSize = AppTextSizes.button,
                        color = Color.Red,
                    )
                }
            }
        },
        confirmButton = {
            SolsaZaDialogPrimaryButton(text = "OK", onClick = { submit() })
        },
        dismissButton = {
            SolsaZaDialogNeutralButton(text = "Cancel", onClick = onDismiss)
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    )
}
