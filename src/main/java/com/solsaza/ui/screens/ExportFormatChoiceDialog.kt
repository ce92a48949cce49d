/*
 * Shows a one-off choice of export format as an alert dialog: each of the two full-width buttons
 * hands control to its own caller-supplied callback, while Cancel and any outside dismissal both
 * go to onDismiss. The dialog keeps no state and never hides itself, so the caller decides in each
 * callback whether to stop showing it. The explanation text is fixed; the optional note is the
 * only caller-controlled text and appears only when it is non-null.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun ExportFormatChoiceDialog(
    onDismiss: () -> Unit,
    onPasswordProtected: () -> Unit,
    onPlainFile: () -> Unit,
    /** Optional extra note shown below the main explanation. */
    supplementaryNote: String? = null
) {
    // Cancel fills the confirm slot and no dismiss button is given, so cancelling and dismissing
    // take the same path through onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SolsaZaDialogNeutralButton("Cancel", onDismiss)
        },
        shape = SolsaZaDialogChrome.dialogShape,
        containerColor = SolsaZaDialogChrome.dialogContainerColor(),
        title = {
            Text("Export format")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "Choose **password-protected** (recommended, uses your setup master password) or **plain**. This choice applies only to this export—not a global setting.",
                    color = textDim,
                    fontSize = AppTextSizes.button,
                    lineHeight = AppTextSizes.lineSubtitle
                )
                // The column's spacedBy also spaces the Spacer, so the gap above the note is 10 +
                // 8 + 10 = 28dp; with a null note, neither the text nor its spacer is added.
                supplementaryNote?.let { note ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = note,
                        color = textDim,
                        fontSize = AppTextSizes.button,
                        lineHeight = AppTextSizes.lineSubtitle
                    )
                }
                // Likewise, the gap before the first button is 10 + 4 + 10 = 24dp.
                Spacer(modifier = Modifier.height(4.dp))
                // Both buttons share the same filled colours, so only order and label set the
                // recommended protected export apart.
                Button(
                    onClick = onPasswordProtected,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SolsaZaFilledPrimaryButtonColors()
                ) {
                    Text("Export protected backup (password)")
                }
                Button(
                    onClick = onPlainFile,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SolsaZaFilledPrimaryButtonColors()
                ) {
                    Text("Export plain .7ops file")
                }
            }
        }
    )
}
