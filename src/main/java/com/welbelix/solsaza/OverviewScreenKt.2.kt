package com.welbelix.solsaza

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.welbelix.solsaza.export.ProtectedExportPassword
import com.solsaza.logic.QuickBooksVault
import com.solsaza.logic.QuickBooksVaultEncryptor
import com.solsaza.logic.export.IncrementalExportEngine
import com.solsaza.registry.InternalSettings
import com.solsaza.registry.RegistryBackedInternalSettings
import kotlin.text.encodeToByteArray

/** Encrypts the QuickBooks IIF export with the master password, shares it and marks the export completed. */
private fun shareEncryptedQuickBooksExport(
    settingsForQb: RegistryBackedInternalSettings?,
    context: Context,
    unexportedData: IncrementalExportEngine.ExportData,
    qbExportStep: MutableState<OverviewQbExportStep>,
    lastExportTimestamp: MutableLongState,
) {
    // Without settings this returns before touching the step state, which stays as it was.
    val s = settingsForQb ?: return
    val password = ProtectedExportPassword.masterPassword()
    // With no master password nothing is generated, shared or marked, and the step is reset.
    if (password == null) {
        ProtectedExportPassword.notifyMissingMasterPassword(context)
        qbExportStep.value = OverviewQbExportStep.None
        return
    }
    qbExportStep.value = OverviewQbExportStep.None
    val iifString = IncrementalExportEngine.generateIifQbd(unexportedData, s as InternalSettings)
    val enc = QuickBooksVault.Encryptor { plaintext, secretKey ->
        QuickBooksVaultEncryptor.encryptUtf8(plaintext, secretKey)
    }
    val encryptedPayload = enc.encryptData(iifString, password)
    QuickBooksVaultShare.shareEncryptedPayload(
        context = context,
        encryptedPayload = encryptedPayload,
        fileNamePrefix = "N78-Ops_quickbooks_${System.currentTimeMillis()}",
        chooserTitle = "Send encrypted QuickBooks export",
    )
    // Marked only after generation, encryption and the share call return, so an exception in any
    // of them leaves the data unexported for the next attempt.
    s.markExportCompleted()
    // Read back from settings so the displayed time matches the stored one.
    lastExportTimestamp.longValue = s.getLastExportTimestamp()
}

/** Shares the QuickBooks IIF export as plain UTF-8 bytes and marks the export completed. */
private fun sharePlainQuickBooksExport(
    unexportedData: IncrementalExportEngine.ExportData,
    s: RegistryBackedInternalSettings,
    context: Context,
    qbExportStep: MutableState<OverviewQbExportStep>,
    lastExportTimestamp: MutableLongState,
) {
    // The step is reset before generation, so it is cleared even if generation throws.
    qbExportStep.value = OverviewQbExportStep.None
    val iifString = IncrementalExportEngine.generateIifQbd(unexportedData, s as InternalSettings)
    // encodeToByteArray always encodes as UTF-8.
    val bytes = iifString.encodeToByteArray()
    QuickBooksVaultShare.sharePlainIifPayload(
        context = context,
        iifUtf8Bytes = bytes,
        fileNamePrefix = "N78-Ops_quickbooks_${System.currentTimeMillis()}",
        chooserTitle = "Send QuickBooks export",
    )
    s.markExportCompleted()
    lastExportTimestamp.longValue = s.getLastExportTimestamp()
}
