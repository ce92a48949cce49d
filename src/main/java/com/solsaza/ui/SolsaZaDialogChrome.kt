/*
 * Wraps Material 3 AlertDialog in three variants that share the same chrome. Each takes its shape
 * and container colour from SolsaZaDialogChrome, sets the title semibold in graphiteText, and
 * always fills the confirm slot with SolsaZaDialogPrimaryButton. The help variant puts a plain
 * body in a scrolling column with a height cap, the simple variant shows a plain message, and the
 * content variant takes a composable body plus an optional dismiss button, modifier and
 * DialogProperties. In every variant onConfirm defaults to onDismissRequest, so a confirm tap runs
 * the dismiss callback unless the caller passes something else.
 */
package com.solsaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.solsaza.ui.theme.AppTextSizes

/** Style commun des fenêtres de dialogue : forme et couleur de fond. */
object SolsaZaDialogChrome {
    val dialogShape: RoundedCornerShape = RoundedCornerShape(28.dp)

    @Composable
    fun dialogContainerColor(): Color = cardElevated
}

/** Modal help dialog in the shared dialog chrome; the body is capped at [maxBodyHeight] and scrolls vertically. */
@Composable
fun SolsaZaHelpSheetDialog(
    onDismissRequest: () -> Unit,
    title: String,
    body: String,
    confirmLabel: String = "Got it",
    onConfirm: () -> Unit = onDismissRequest,
    maxBodyHeight: Dp = 400.dp,
) {
    val containerColor = SolsaZaDialogChrome.dialogContainerColor()
    val shape = SolsaZaDialogChrome.dialogShape
    // The body column is capped at maxBodyHeight (400 dp by default) and scrolls once its content
    // grows past that. The title and confirm button sit outside the column, so they do not scroll.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { SolsaZaDialogPrimaryButton(confirmLabel, onConfirm) },
        title = { Text(title, color = graphiteText, fontWeight = FontWeight.SemiBold) },
        text = {
            val scroll = rememberScrollState()
            Column(
                Modifier
                    .heightIn(max = maxBodyHeight)
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Uses the button text size with the subtitle line height, the same pairing as the
                // simple dialog's message.
                Text(
                    body,
                    color = textDim,
                    fontSize = AppTextSizes.button,
                    lineHeight = AppTextSizes.lineSubtitle,
                )
            }
        },
        shape = shape,
        containerColor = containerColor,
    )
}

/**
 * Same chrome as the help dialog, but the message is placed directly, with no height cap or
 * scrolling.
 */
@Composable
fun SolsaZaSimpleAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    message: String,
    confirmLabel: String = "OK",
    onConfirm: () -> Unit = onDismissRequest,
) {
    val containerColor = SolsaZaDialogChrome.dialogContainerColor()
    val shape = SolsaZaDialogChrome.dialogShape
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { SolsaZaDialogPrimaryButton(confirmLabel, onConfirm) },
        title = { Text(title, color = graphiteText, fontWeight = FontWeight.SemiBold) },
        text = {
            Text(
                message,
                color = textDim,
                fontSize = AppTextSizes.button,
                lineHeight = AppTextSizes.lineSubtitle,
            )
        },
        shape = shape,
        containerColor = containerColor,
    )
}

/**
 * Unlike the other two variants, passes modifier, dismissButton and properties through to
 * AlertDialog. When dismissButton is null, no dismiss button is shown. The text slot is rendered
 * as given, so any scrolling or sizing is up to the caller.
 */
@Composable
fun SolsaZaContentAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    text: @Composable () -> Unit,
    confirmLabel: String = "OK",
    onConfirm: () -> Unit = onDismissRequest,
    dismissButton: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    properties: DialogProperties = DialogProperties(),
) {
    val containerColor = SolsaZaDialogChrome.dialogContainerColor()
    val shape = SolsaZaDialogChrome.dialogShape
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { SolsaZaDialogPrimaryButton(confirmLabel, onConfirm) },
        modifier = modifier,
        dismissButton = dismissButton,
        title = { Text(title, color = graphiteText, fontWeight = FontWeight.SemiBold) },
        text = text,
        shape = shape,
        containerColor = containerColor,
        properties = properties,
    )
}
