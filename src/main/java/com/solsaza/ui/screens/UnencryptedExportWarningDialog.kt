/*
 * Shows a confirmation dialog warning that an export will not be encrypted. Continue calls
 * onConfirm. Cancel, a back press or a tap outside the dialog calls onDismiss, so declining and
 * dismissing are handled the same way.
 */
package com.solsaza.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaDialogPrimaryButton

@Composable
fun UnencryptedExportWarningDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The container color and the shape come from SolsaZaDialogChrome, so this dialog is styled
    // like the app's other dialogs.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { SolsaZaDialogPrimaryButton("Continue", onClick = onConfirm) },
        dismissButton = { SolsaZaDialogNeutralButton("Cancel", onClick = onDismiss) },
        title = { Text("Export without encryption?") },
        text = { Text("This file will not be encrypted. Anyone who can open it can read its contents.") },
        containerColor = SolsaZaDialogChrome.dialogContainerColor(),
        shape = SolsaZaDialogChrome.dialogShape,
    )
}
