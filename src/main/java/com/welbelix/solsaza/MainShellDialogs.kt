/*
 * Composable alert dialogs that warn the user about device conditions: an older hardware model,
 * low memory or storage, and a runtime setup that may allow others to inspect the app. Each
 * function only renders a dialog and reports closing through its onDismiss callback, so the caller
 * decides when each one appears and clears its own flag. The hardware and resource dialogs pass a
 * title and message to the simple dialog. The runtime warning uses the content dialog to show an
 * optional explanatory paragraph followed by one bullet per reason.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.solsaza.logic.UserFacingMessages
import com.solsaza.ui.SolsaZaContentAlertDialog
import com.solsaza.ui.SolsaZaSimpleAlertDialog
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun HardwareWarningDialog(model: String, onDismiss: () -> Unit) {
    SolsaZaSimpleAlertDialog(
        onDismissRequest = onDismiss,
        title = "This phone may feel slower here",
        message = UserFacingMessages.legacyDevicePerformanceBody(model),
    )
}

@Composable
fun ResourcePressureDialog(memoryLow: Boolean, storageLow: Boolean, onDismiss: () -> Unit) {
    // The branches are checked in order, so the combined case must stay first. Any call with
    // memoryLow false falls through to the storage wording.
    val title = when {
        memoryLow && storageLow -> "Your phone is low on memory and storage"
        memoryLow -> "Your phone is low on memory"
        else -> "Your phone is low on storage space"
    }
    val body = when {
        memoryLow && storageLow -> UserFacingMessages.lowMemoryAndStorageCombined()
        memoryLow ->
            "The system says free memory is tight, so this app might close or freeze. " +
                "What to do: close other apps from Recents, wait a few seconds, then continue. " +
                "If it keeps happening, restart the phone."
        else ->
            "This app needs a little free space to save quotes and files. " +
                "What to do: delete photos, videos, or apps you don’t need, or move files to the cloud. " +
                "Then open this app again."
    }
    SolsaZaSimpleAlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        message = body,
    )
}


@Composable
fun RuntimeEnvironmentWarningDialog(messages: List<String>, onDismiss: () -> Unit) {
    // The match is case-insensitive. For example, ["USB debugging on", "x (Beta Sideload)"] is not
    // beta-only, so it gets the inspection-risk dialog. An empty list makes all() return true,
    // which gives the beta notice with no bullets.
    val betaOnlyNotice = messages.all { it.contains("(beta sideload)", ignoreCase = true) }
    val title = if (betaOnlyNotice) "Beta test build notice" else "Inspection risk detected"
    val statusLine = if (betaOnlyNotice) "" else {
        "Some setups make it easier for others to watch what this app does while it runs (for example " +
            "developer or USB debugging tools). That does not mean your phone is infected, but you should " +
            "avoid entering master passwords or reviewing highly sensitive data until that kind of access " +
            "is turned off. This check cannot detect every risky tool, malware, or a fully compromised device."
    }
    val confirmLabel = if (betaOnlyNotice) "OK" else "I understand"
    // The confirm button and a dismiss request both call onDismiss, so the caller sees a single
    // outcome.
    SolsaZaContentAlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        confirmLabel = confirmLabel,
        onConfirm = onDismiss,
        modifier = if (betaOnlyNotice) Modifier.fillMaxWidth(0.96f) else Modifier,
        properties =
            if (betaOnlyNotice) {
                // Turning off the platform default width lets the 0.96 fillMaxWidth modifier widen
                // the beta dialog. The risk dialog keeps the default width.
                DialogProperties(
                    usePlatformDefaultWidth = false,
                )
            } else {
                DialogProperties()
            },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (statusLine.isNotEmpty()) {
                    Text(
                        text = statusLine,
                        color = textDim,
                        fontSize = AppTextSizes.button,
                        lineHeight = AppTextSizes.lineSubtitle,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // Each reason becomes one bullet line in the given order. A spacer follows every
                // bullet, including the last one.
                messages.forEach { reason ->
                    Text(
                        text = "• $reason",
                        color = graphiteText,
                        fontSize = AppTextSizes.button,
                        lineHeight = AppTextSizes.lineSubtitle,
                    )
                    Spacer(Modifier.height(6.dp))
                }
            }
        },
    )
}
