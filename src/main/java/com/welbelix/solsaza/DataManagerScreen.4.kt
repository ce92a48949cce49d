package com.welbelix.solsaza

import android.Manifest
import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.security.ExportEncryption
import com.welbelix.solsaza.ui.textDim
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.UserFacingMessages
import com.solsaza.logic.core.HealthReport
import com.solsaza.logic.withValue
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.theme.AppTextSizes
import java.io.File
import kotlin.text.Charsets

private fun startRestoreFromPickedFile(
    file: File,
    context: android.content.Context,
    pendingRestoreData: androidx.compose.runtime.MutableState<String?>,
    showRestoreAuth: androidx.compose.runtime.MutableState<Boolean>,
    pendingRestoreFile: androidx.compose.runtime.MutableState<File?>,
    pendingEncryptedRestoreBytes: androidx.compose.runtime.MutableState<ByteArray?>,
    restorePasswordField: androidx.compose.runtime.MutableState<InputFieldState>,
    restorePasswordVisible: androidx.compose.runtime.MutableState<Boolean>,
    showRestoreExportPassword: androidx.compose.runtime.MutableState<Boolean>,
    showHealthCheck: androidx.compose.runtime.MutableState<Boolean>,
    healthReport: androidx.compose.runtime.MutableState<HealthReport?>,
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingCalendarReadOp: androidx.compose.runtime.MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: androidx.compose.runtime.MutableState<Boolean>,
    env: PlatformEnvironment,
) {
    try {
        // The file is read before any dialog state is reset, so a failed read leaves the current
        // restore dialogs and password untouched and only shows the error.
        val raw = file.readBytes()
        // Clears the previous restore prompt and its password and visibility, so a newly picked
        // file never reuses them.
        showRestoreAuth.value = false
        pendingRestoreFile.value = null
        restorePasswordField.value = restorePasswordField.value.withValue("")
        restorePasswordVisible.value = false
        // Plain backups are decoded from the full raw bytes, while encrypted ones keep only the
        // payload this call returns for later decryption.
        val cipher = ExportEncryption.cipherPayloadBytesForDecrypt(raw)
        // Plain backups go straight to the health check; encrypted ones first ask for the export password.
        if (!ExportEncryption.looksEncrypted(cipher)) {
            // Set before the permission check because the health check may run later, after the
            // user grants calendar read access, and it reads this pending data.
            pendingRestoreData.value = String(raw, Charsets.UTF_8)
            // The health check runs only once calendar read permission is settled.
            // PendingCalendarReadOp.HEALTH_CHECK records which step to resume after the system
            // prompt.
            ensureCalendarReadPermission(
                activity,
                calendarReadPermissionLauncher,
                context,
                pendingCalendarReadOp,
                showCalendarReadRationale,
                PendingCalendarReadOp.HEALTH_CHECK,
            ) {
                beginRestoreHealthCheck(
                    context,
                    pendingRestoreData,
                    healthReport,
                    showHealthCheck,
                    activity,
                    calendarReadPermissionLauncher,
                    pendingCalendarReadOp,
                    showCalendarReadRationale,
                )
            }
        } else {
            pendingEncryptedRestoreBytes.value = cipher
            showRestoreExportPassword.value = true
        }
    } catch (e: Exception) {
        // A missing exception message falls back to "read" so the dialog always names a cause.
        env.showErrorDialog("Restore Error", UserFacingMessages.restoreFailedWithDetail(e.message ?: "read"))
    }
}

@Composable
private fun calendarReadPermissionButton(
    calendarReadPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    showCalendarReadRationale: androidx.compose.runtime.MutableState<Boolean>,
) {
    Button(
        onClick = remember(calendarReadPermissionLauncher) {
            {
                // Hides the rationale before the system permission dialog opens, so both are never
                // shown at once.
                showCalendarReadRationale.value = false
                calendarReadPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
            }
        },
        colors = SolsaZaFilledPrimaryButtonColors(),
    ) { calendarReadPermissionButtonText() }
}

@Composable
private fun calendarReadCancelButton(
    showCalendarReadRationale: androidx.compose.runtime.MutableState<Boolean>,
    pendingCalendarReadOp: androidx.compose.runtime.MutableState<PendingCalendarReadOp?>,
) {
    Button(
        onClick = {
            showCalendarReadRationale.value = false
            pendingCalendarReadOp.value = null
        },
        colors = SolsaZaFilledPrimaryButtonColors(),
    ) { calendarReadCancelButtonText() }
}

@Composable
private fun restorePasswordContent(
    restorePasswordField: androidx.compose.runtime.MutableState<InputFieldState>,
    restorePasswordVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Remembered so the scroll position survives recomposition while the user types.
    val restoreAuthScroll = rememberScrollState()
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(restoreAuthScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Enter your **master password** (from setup) to authorize restore. Password-protected portable **.zip** files use that same password.\n\n" +
                "**Email or another location:** N78-Ops does not pull attachments straight from your inbox. Open the email, **download or save** the **.json** or **.zip** to this device (**forwarding the message to yourself** is fine if that helps). " +
                "**Cancel** here if you need a different file, tap **Import** (folder) in the top bar, pick the saved copy (often **Downloads**), confirm it appears in the list, then tap **Restore** on that row.",
            color = textDim,
            fontSize = AppTextSizes.button,
            lineHeight = AppTextSizes.lineSubtitle,
        )
        Spacer(Modifier.height(12.dp))
        IndInputDefaults.UnboxedPasswordField(
            restorePasswordField.value.label,
            restorePasswordField.value.value,
            { restorePasswordField.value = restorePasswordField.value.withValue(it) },
            restorePasswordVisible.value,
            { restorePasswordVisible.value = !restorePasswordVisible.value },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
    }
}
