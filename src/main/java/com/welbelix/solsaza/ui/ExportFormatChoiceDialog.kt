/*
 * Shows a modal dialog that asks how to write a single export: password-protected or as a plain
 * file. Each choice button runs its own callback. A back press, an outside tap and Cancel all run
 * onDismiss. An optional note appears under the fixed explanation. Two private helpers give the
 * title and the button labels a shared style.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Neither choice button calls onDismiss, so a caller that wants the dialog gone after a choice
 * must hide it inside onPasswordProtected or onPlainFile.
 */
@Composable
fun ExportFormatChoiceDialog(
    onDismiss: () -> Unit,
    onPasswordProtected: () -> Unit,
    onPlainFile: () -> Unit,
    /** Optional extra line shown under the main copy. */
    supplementaryNote: String? = null
) {
    // onDismissRequest fires on a back press or a tap outside the dialog, so those paths and
    // Cancel reach the same callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = SolsaZaDialogChrome.dialogShape,
        containerColor = SolsaZaDialogChrome.dialogContainerColor(),
        title = { SolsaZaDialogTitle("Choose export format") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "Choose **password-protected** (recommended, uses your setup master password) or **plain**. This choice applies only to this export—not a global setting.",
                    fontSize = AppTextSizes.button,
                    lineHeight = AppTextSizes.lineSubtitle,
                    color = textDim
                )
                // Only null hides the note; an empty string still adds the spacer and an empty
                // text line.
                if (supplementaryNote != null) {
                    // With the column's 10.dp spacing on each side, the gap between the two texts
                    // becomes 10 + 8 + 10 = 28.dp.
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = supplementaryNote,
                        fontSize = AppTextSizes.button,
                        lineHeight = AppTextSizes.lineSubtitle,
                        color = textDim
                    )
                }
                // With the column spacing on each side, the first button sits 10 + 4 + 10 = 24.dp
                // below the last text.
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = onPasswordProtected,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SolsaZaFilledPrimaryButtonColors()
                ) {
                    SolsaZaDialogButtonLabel("Password-protected")
                }
                // Both buttons use the same filled colors, so only the explanatory text marks the
                // password option as recommended.
                Button(
                    onClick = onPlainFile,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SolsaZaFilledPrimaryButtonColors()
                ) {
                    SolsaZaDialogButtonLabel("Plain file")
                }
            }
        },
        confirmButton = {
            SolsaZaDialogNeutralButton("Cancel", onDismiss)
        }
    )
}

/** Dialog title in the shared dialog chrome style. */
@Composable
private fun SolsaZaDialogTitle(text: String) {
    // The color is set here, so the title does not inherit the dialog's content color.
    Text(text, color = graphiteText, fontWeight = FontWeight.SemiBold)
}

/** Label of a filled dialog button. */
@Composable
private fun SolsaZaDialogButtonLabel(text: String) {
    // No color is given, so the label takes the content color that Button provides.
    Text(text, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
}
