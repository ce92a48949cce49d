package com.welbelix.solsaza

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welbelix.solsaza.export.PasswordProtectedSingleFileZip
import com.welbelix.solsaza.security.ExportEncryption
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.textDim
import com.solsaza.export.MasterPasswordExportGate
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.export.AccountantExportDateRange
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Engineer tools: stress fixture injection, wipe-then-inject and report sample export.
@Composable
private fun StressFixturesSection(
    scope: CoroutineScope,
    dataDir: File,
    onStressInjectComplete: () -> Unit,
    context: Context,
    stressInjectRunning: MutableState<Boolean>,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    showWipeThenInjectConfirm: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Engineer: test fixtures", color = cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
        Text(
            "Load the engineer stress dataset (~300 clients, quotes, expenses) when it is not already present.",
            color = textDim,
            fontSize = AppTextSizes.sm,
        )
        // The same flag that shows this progress also disables both inject buttons, so a second
        // inject cannot start while one runs.
        if (stressInjectRunning.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = cobaltPrimary)
            Text(
                "Building fixtures on a background thread (~30s). You can scroll; avoid leaving this screen.",
                color = textDim,
                fontSize = AppTextSizes.sm,
            )
        }
        // The trailing empty lambda means no extra action runs after the inject beyond the
        // completion callback.
        Button(
            onClick = {
                runStressInject(
                    scope,
                    stressInjectRunning,
                    onStressInjectComplete,
                    context,
                    dataDir,
                    files,
                    dataRefreshTick,
                ) {}
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !stressInjectRunning.value,
            colors = SolsaZaFilledPrimaryButtonColors(),
        ) {
            Text("Inject stress test fixtures")
        }
        Text(
            "Full registry purge (keeps your business profile), then the same stress fixtures.",
            color = textDim,
            fontSize = AppTextSizes.sm,
        )
        // This only opens a confirmation. The purge and inject are not started from here.
        Button(
            onClick = { showWipeThenInjectConfirm.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !stressInjectRunning.value,
            colors = SolsaZaFilledPrimaryButtonColors(),
        ) {
            Text("Wipe live data and inject stress fixtures")
        }
        HorizontalDivider(color = cardStroke.copy(alpha = 0.5f))
        Text(
            "Export every report file to Documents/SolsaZa/stress-samples (USB to PC). See MANIFEST.txt in that folder.",
            color = textDim,
            fontSize = AppTextSizes.sm,
        )
        Button(
            onClick = { scope.launch { writeStressReportSamplesToDisk(context) } },
            colors = SolsaZaFilledPrimaryButtonColors(),
        ) {
            Text("Write stress report samples to Documents/SolsaZa/stress-samples")
        }
    }
}

// Writes the chosen export protected with the master password, or asks for one to be set up first.
private fun runPasswordProtectedExport(
    pendingEncryptedExportWhich: MutableState<DataManagerEncryptedExportPrompt>,
    showMasterPasswordSetup: MutableState<Boolean>,
    backupRoutine: BackupRoutine,
    dataDir: File,
    context: Context,
    accountantResolvedRange: AccountantExportDateRange,
    accountantReadmePeriodLabel: String,
    accountantEncryptedLauncher: ManagedActivityResultLauncher<String, Uri>,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    pendingAccountantExportPassword: MutableState<String?>,
    pendingAccountantSnapshot: MutableState<AccountantExportSnapshot?>,
    pendingAccountantSuggestedFileName: MutableState<String?>,
    which: DataManagerEncryptedExportPrompt,
) {
    // A null password means none is set up or available, so nothing is exported.
    val pwd = MasterPasswordExportGate.currentPassword()
    if (pwd == null) {
        // The requested export is recorded before the setup dialog opens. If setup is not needed,
        // the call simply returns without any message.
        if (MasterPasswordExportGate.needsSetup()) {
            pendingEncryptedExportWhich.value = which
            showMasterPasswordSetup.value = true
        }
        return
    }
    when (which) {
        DataManagerEncryptedExportPrompt.REGISTRY_BACKUP -> {
            val (_, json) = backupRoutine.createManualBackupReturningPayload()
            // The encryption call takes the password as a char array.
            val chars = pwd.toCharArray()
            val bytes = ExportEncryption.encryptUtf8StringToPortableZipFile(json, chars)
            // writeBytes replaces any existing file with this name.
            val outFile = File(dataDir, backupRoutine.portableBackupFileBaseName() + ".zip")
            outFile.writeBytes(bytes)
            // The file list and refresh tick are updated only after the bytes are on disk, so the
            // new file shows up.
            refreshData(dataDir, files, dataRefreshTick)
            Toast.makeText(context, "Backup saved.", Toast.LENGTH_SHORT).show()
        }
        DataManagerEncryptedExportPrompt.CSV -> {
            val (_, csv) = backupRoutine.exportToCsvReturningPayload()
            val ts = System.currentTimeMillis()
            // Names differ only by millisecond timestamp, so two exports in the same millisecond
            // would target the same file.
            val zipFile = File(dataDir, "N78_CSV_PORTABLE_$ts.zip")
            // `ok` is whatever the zip writer returns. `use` closes the stream whether it succeeds
            // or fails. Only a false result reaches the failure toast; an exception thrown here is
            // not caught.
            val ok = zipFile.outputStream().buffered().use {
                val chars = pwd.toCharArray()
                PasswordProtectedSingleFileZip.write(it, chars, "N78-Ops_ClientRegistry.csv", csv)
            }
            if (ok) {
                refreshData(dataDir, files, dataRefreshTick)
                Toast.makeText(context, "Spreadsheet exported.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    context,
                    "We couldn\u2019t export the file. Check that storage is available and try again.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP -> {
            // Nothing is written here. The password, date-range snapshot and file name are stored
            // before the picker launches, so they are already set when its result arrives.
            pendingAccountantExportPassword.value = pwd
            pendingAccountantSnapshot.value =
                AccountantExportSnapshot(accountantResolvedRange, accountantReadmePeriodLabel)
            // The millisecond timestamp keeps suggested names distinct between exports, for
            // example N78-Ops_accountant_1700000000000.zip.
            val suggested = "N78-Ops_accountant_${System.currentTimeMillis()}.zip"
            pendingAccountantSuggestedFileName.value = suggested
            accountantEncryptedLauncher.launch(suggested)
        }
        // NONE is the idle value and triggers no export.
        DataManagerEncryptedExportPrompt.NONE -> Unit
    }
}
