/*
 * Shows a stateless modal warning before a backup is exported without encryption, styled with the
 * container colour and shape from SolsaZaDialogChrome. Continue calls onConfirm; Cancel, the back
 * button or a tap outside calls onDismiss.
 */
package com.welbelix.solsaza.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaDialogPrimaryButton

/**
 * Aviso explícito antes de exportar um backup sem encriptação.
 *
 * Estrutura `AlertDialog` + [SolsaZaDialogChrome] + botões primary/neutral; sem `iconContentColor` separado.
 */
@Composable
fun UnencryptedExportWarningDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The dialog stays on screen while it is composed, so after either callback the caller must
    // stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = SolsaZaDialogChrome.dialogContainerColor(),
        shape = SolsaZaDialogChrome.dialogShape,
        title = {
            Text("Unencrypted export")
        },
        text = {
            Text("This backup will be saved without encryption. Anyone with access to the file can read its contents.")
        },
        confirmButton = {
            SolsaZaDialogPrimaryButton("Continue", onConfirm)
        },
        dismissButton = {
            SolsaZaDialogNeutralButton("Cancel", onDismiss)
        }
    )
}
