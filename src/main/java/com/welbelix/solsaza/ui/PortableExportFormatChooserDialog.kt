/*
 * Shows a modal dialog that asks how to package a single export and reports the answer only
 * through its three callbacks. It keeps no state of its own, so it stays on screen until the
 * caller stops composing it. Each callback should therefore hide the dialog as well as act on the
 * choice.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.theme.AppTextSizes

/**
 * Asks the user how to package a portable export *for this run only*:
 * password-protected zip or plain bytes.
 */
@Composable
fun PortableExportFormatChooserDialog(
    title: String,
    body: String = "Choose **password-protected** (recommended, uses your setup master password) or **plain**. This choice applies only to this export\u2014not a global setting.",
    encryptedLabel: String = "Password-protected (.zip) \u2014 master password",
    plainLabel: String = "Plain file (less secure)",
    onChooseEncrypted: () -> Unit,
    onChoosePlain: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm slot is left empty because both real choices live in the text area. The Cancel
    // button, a tap outside the dialog and the back gesture all call onDismiss, so the caller
    // cannot tell these three apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            Button(
                onClick = onDismiss,
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) { Text("Cancel") }
        },
        title = {
            Text(
                text = title,
                color = graphiteText,
                fontSize = AppTextSizes.md,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = body,
                    color = graphiteText,
                    fontSize = AppTextSizes.button,
                )
                // The 16dp gap sets the explanation apart from the choices, while the smaller 8dp
                // gap below keeps the two option buttons visually grouped.
                Spacer(Modifier.height(16.dp))
                // The protected option comes first and uses the same colors as the plain one, so
                // only its order and label mark it as the preferred choice.
                Button(
                    onClick = onChooseEncrypted,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text(encryptedLabel, color = solsaZaStandardBrandWhite, fontWeight = FontWeight.SemiBold) }
                Spacer(Modifier.height(8.dp))
                // Choosing plain calls onChoosePlain at once, with no extra confirmation in this
                // dialog.
                Button(
                    onClick = onChoosePlain,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text(plainLabel, color = solsaZaStandardBrandWhite, fontWeight = FontWeight.SemiBold) }
            }
        },
        shape = SolsaZaDialogChrome.dialogShape,
        containerColor = SolsaZaDialogChrome.dialogContainerColor(),
    )
}
