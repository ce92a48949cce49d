/*
 * Shows a help icon button and a dialog that displays a help sheet made of a title and a body
 * while one is set. The stateful host reads the pair from a remembered state object and hands it,
 * with that object's dismiss method, to the stateless host, so calling show makes the dialog
 * appear and confirming or dismissing clears it.
 */
package com.solsaza.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.Pair

@Composable
fun SolsaZaHelpIconButton(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = cobaltPrimary,
    size: Dp = 22.dp,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = contentDescription,
            modifier = Modifier.size(size),
            tint = tint,
        )
    }
}

/**
 * Remember keeps one state object across recompositions, so a sheet opened with show stays open
 * until dismissed.
 */
@Composable
fun rememberSolsaZaHelpSheetState(): SolsaZaHelpSheetState = remember { SolsaZaHelpSheetState() }

/**
 * Affiche la fiche d’aide courante dans un dialogue, si une fiche est présente.
 */
@Composable
fun SolsaZaHelpSheetHost(
    sheet: Pair<String, String>?,
    onDismiss: () -> Unit,
) {
    if (sheet != null) {
        val (title, body) = sheet
        // Confirming and dismissing both call onDismiss, so either one closes the sheet.
        SolsaZaHelpSheetDialog(
            onDismissRequest = onDismiss,
            title = title,
            body = body,
            onConfirm = onDismiss,
        )
    }
}

@Composable
fun SolsaZaHelpSheetHost(state: SolsaZaHelpSheetState) {
    val sheet = state.sheet
    // Keyed on state, the bound reference stays the same lambda across recompositions and is
    // rebuilt only for a different state object.
    val dismiss = remember(state) { state::dismiss }
    SolsaZaHelpSheetHost(sheet = sheet, onDismiss = dismiss)
}
