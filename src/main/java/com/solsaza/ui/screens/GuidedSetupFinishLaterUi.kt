/*
 * Compose pieces for leaving guided setup early: a "Finish later" text button and a confirmation
 * dialog. The dialog keeps no state of its own; the caller owns the visible flag, sets it from the
 * button's onClick and must clear it in onDismiss and, if the screen stays, in onConfirm.
 */
package com.solsaza.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.solsaza.ui.SolsaZaClassicBlueCta
import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun GuidedSetupFinishLaterTextButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text("Finish later")
    }
}

@Composable
fun GuidedSetupFinishLaterDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Returning early composes nothing while hidden, so the dialog disappears as soon as the
    // caller's flag turns false.
    if (!visible) return
    // Back press, outside taps and "Keep going" all reach the same onDismiss callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Finish later?") },
        text = {
            Text(
                "You can open the dashboard now and complete optional steps later from Settings or Help.",
                style = MaterialTheme.typography.bodyMedium
            )
        },
        confirmButton = {
            SolsaZaClassicBlueCta(
                text = "Open dashboard",
                onClick = onConfirm,
                fillMaxWidth = false,
                fontSize = AppTextSizes.sm
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Keep going") }
        },
        shape = SolsaZaDialogChrome.dialogShape,
        containerColor = SolsaZaDialogChrome.dialogContainerColor()
    )
}
