package com.solsaza.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.solsaza.ui.theme.AppTextSizes

private class PendingSafetyAction<T>(val item: T)

/**
 * Puts a confirmation step in front of a destructive action. [content] receives a request
 * function; calling it with an item opens a dialog titled [confirmTitle] with [confirmMessage] for
 * that item, and [onConfirm] runs only when the user confirms. Cancelling drops the request.
 */
@Composable
fun <T> SafetyActionOrchestrator(
    onConfirm: (T) -> Unit,
    confirmTitle: String,
    confirmMessage: (T) -> String,
    content: @Composable (requestAction: (T) -> Unit) -> Unit,
) {
    var pending by remember { mutableStateOf<PendingSafetyAction<T>?>(null) }

    content { item -> pending = PendingSafetyAction(item) }

    pending?.let { request ->
        SolsaZaContentAlertDialog(
            onDismissRequest = { pending = null },
            title = confirmTitle,
            text = {
                Text(
                    confirmMessage(request.item),
                    color = TextDim,
                    fontSize = AppTextSizes.button,
                    lineHeight = AppTextSizes.lineSubtitle,
                )
            },
            confirmLabel = "Confirm",
            onConfirm = {
                pending = null
                onConfirm(request.item)
            },
            dismissButton = { SolsaZaDialogNeutralButton(UiCopy.Actions.cancel, onClick = { pending = null }) },
        )
    }
}
