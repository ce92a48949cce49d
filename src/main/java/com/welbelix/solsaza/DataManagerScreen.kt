/*
 * Runs the backup screen: it lists portable backup files kept in a private folder, writes JSON,
 * CSV and accountant ZIP exports with or without the master password, and takes a chosen file
 * through authentication, optional decryption, a calendar-based health check and the restore.
 * DataManagerScreen remembers every piece of UI state and passes the MutableState holders
 * themselves to DataManagerScreenBody and to top-level helpers. A restore moves in order from a
 * pending file, to pending bytes or pending text, to a health report, an optional conflict
 * confirmation and RestoreEngine. Calendar steps wait in pendingCalendarReadOp while permission is
 * asked. Picker-based exports store their inputs in state before the picker opens.
 */
package com.welbelix.solsaza

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.export.AccountantExportDateRange
import com.solsaza.logic.export.AccountantExportFilter
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import android.Manifest
import android.app.Activity
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.welbelix.solsaza.platform.CreateZipDocumentWithDocumentsHint
import com.welbelix.solsaza.security.ExportEncryption
import com.welbelix.solsaza.ui.HealthCheckDialog
import com.welbelix.solsaza.ui.RestoreExportPasswordDialog
import com.welbelix.solsaza.ui.groupedSurface
import com.welbelix.solsaza.ui.security.SecureWindowEffect
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.logic.BackupRoutine
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.core.HealthReport
import com.solsaza.logic.export.QuickBooksFeatureGate
import com.solsaza.logic.withValue
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.SafetyActionOrchestrator
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SecureDataHubTierPresentation
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import androidx.core.content.ContextCompat
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.RegistryManager
import com.solsaza.ui.PlatformEnvironment
import androidx.compose.runtime.MutableIntState
import androidx.core.app.ActivityCompat
import com.solsaza.logic.UserFacingMessages
import com.solsaza.logic.calendar.CalendarProvider
import com.solsaza.logic.core.HealthCheckEngine
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import com.welbelix.solsaza.ui.textDim
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes
import kotlin.text.Charsets
import com.solsaza.security.VaultSecurity
import androidx.compose.material3.Scaffold
import com.welbelix.solsaza.ui.ExportFormatChoiceDialog
import com.welbelix.solsaza.ui.UnencryptedExportWarningDialog
import com.welbelix.solsaza.ui.cardElevated
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.dialogs.MasterPasswordSetupDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.ui.text.font.FontWeight
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.graphiteText
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import com.welbelix.solsaza.export.PasswordProtectedSingleFileZip
import com.solsaza.export.MasterPasswordExportGate
import android.webkit.MimeTypeMap
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import com.solsaza.ui.DeleteIconButton
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Restore
import androidx.compose.foundation.layout.size
import com.welbelix.solsaza.ui.GraphiteText
import com.welbelix.solsaza.ui.ThemeBridgeColors
import kotlin.io.writeText
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.core.content.FileProvider
import androidx.compose.ui.unit.Dp

/**
 * ISO_LOCAL_DATE prints the ten-character yyyy-MM-dd form. The custom fields are cut to that same
 * length, and accountantExportPeriodLabel trims to it.
 */
private val AccountantIsoDate: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

/**
 * Turns the chosen preset into a from/to pair of date strings, where null means that end is open.
 * AllTime leaves both ends null. The two fixed presets end on today's local date, and Custom takes
 * both ends from the typed fields.
 */
private fun resolveAccountantExportDateRange(
    preset: AccountantPeriodPreset,
    customFrom: String,
    customTo: String
): AccountantExportDateRange {
    val today = LocalDate.now()
    return when (preset) {
        AccountantPeriodPreset.AllTime -> AccountantExportDateRange(null, null)
        // withDayOfYear(1) keeps the current year and moves to its first day. On the 200th day of
        // a year, the range therefore covers days 1 through 200 of that year.
        AccountantPeriodPreset.YearToDate ->
            AccountantExportDateRange(today.withDayOfYear(1).format(AccountantIsoDate), today.format(AccountantIsoDate))
        // Subtracting 90 days and keeping today as an inclusive end covers 91 calendar days, today
        // included.
        AccountantPeriodPreset.Last90Days ->
            AccountantExportDateRange(today.minusDays(90).format(AccountantIsoDate), today.format(AccountantIsoDate))
        // Each custom field is trimmed and cut to its first ten characters, so a value with a time
        // suffix keeps only its yyyy-MM-dd part. A field shorter than ten characters becomes null,
        // which leaves that end open instead of passing on a half-typed date. The text is not
        // parsed here, so any ten characters pass through unchanged.
        AccountantPeriodPreset.Custom ->
            AccountantExportDateRange(
                customFrom.trim().takeIf { it.length >= 10 }?.take(10),
                customTo.trim().takeIf { it.length >= 10 }?.take(10)
            )
    }
}

/**
 * Builds the period wording for the accountant README from the resolved range. The preset only
 * chooses the words around the two dates.
 */
private fun accountantExportPeriodLabel(
    preset: AccountantPeriodPreset,
    range: AccountantExportDateRange
): String {
    // This check runs before the preset is looked at, so any range that reports isAllTime gets the
    // all-dates wording, whichever preset is selected.
    if (range.isAllTime) return "All dates (no period filter)"
    // An open end is shown as the word start or end. A Custom range with only the from field
    // filled therefore reads as "<from> through end". take(10) drops anything after the date part.
    val from = range.fromInclusive?.take(10) ?: "start"
    val to = range.toInclusive?.take(10) ?: "end"
    return when (preset) {
        AccountantPeriodPreset.YearToDate -> "Year to date ($from through $to)"
        AccountantPeriodPreset.Last90Days -> "Last 90 days ($from through $to)"
        AccountantPeriodPreset.Custom -> "$from through $to"
        // AllTime is listed so that the when covers every preset. It repeats the early-return
        // wording.
        AccountantPeriodPreset.AllTime -> "All dates (no period filter)"
    }
}

/**
 * Counts the quotes across all clients and the expenses that fall inside the range, using
 * AccountantExportFilter's matchers. The pair is (quotes, expenses), and the preview line reads it
 * as first and second. For example, two clients with 3 and 1 matching quotes plus 5 matching
 * expenses give (4, 5).
 */
private fun accountantExportPreviewCounts(
    clients: List<BusinessClient>,
    expenses: List<ExpenseRegistry.ExpenseEntry>,
    range: AccountantExportDateRange
): Pair<Int, Int> {
    val quotes = clients.sumOf { client ->
        client.quotes.count { AccountantExportFilter.quoteMatches(it, range) }
    }
    val expenseCount = expenses.count { AccountantExportFilter.expenseMatches(it, range) }
    return quotes to expenseCount
}

/**
 * Removes a file or a whole folder tree and reports whether the path is gone afterwards. A path
 * that does not exist already counts as success.
 */
private fun deletePathRecursiveBestEffort(path: File): Boolean {
    if (!path.exists()) return true
    return try {
        // Keep deleting the remaining entries even after a failure.
        var ok = true
        // walkBottomUp visits children before their parent folder, so each folder is already
        // emptied by the time its own delete is tried.
        path.walkBottomUp().forEach { if (!it.delete()) ok = false }
        // Success needs every delete call to return true and the path to be absent afterwards. One
        // failed child makes the result false, even though the later entries were still removed.
        ok && !path.exists()
    } catch (error: Exception) {
        // An exception thrown during the walk or a delete becomes false, so callers only ever see
        // a Boolean.
        false
    }
}

/** Replaces path separators and reserved characters, trims dots, and ensures a .json or .zip extension. */
fun sanitizeImportFileName(raw: String): String {
    // Steps run in this order: reserved characters become underscores, whitespace is trimmed,
    // leading and trailing dots are stripped, and the result is capped at 120 characters. So
    // "a/b:c.txt" becomes "a_b_c.txt", and " ..x.. " becomes "x".
    var name = raw.replace(Regex("""[/\\:*?"<>|]"""), "_").trim().trim('.').take(120)
    // A name that is empty after cleaning, such as "..." or all spaces, falls back to a fixed
    // default. That default ends in .bin, so the next step also appends .zip to it.
    if (name.isEmpty()) name = "N78_import.bin"
    val lower = name.lowercase()
    // The extension test ignores case, so "Backup.JSON" stays as it is, while "notes.txt" becomes
    // "notes.txt.zip". The suffix is added after the 120-character cap, so a result can reach 124
    // characters.
    if (!lower.endsWith(".json") && !lower.endsWith(".zip")) {
        name += ".zip"
    }
    return name
}

/**
 * Shares [uri] through a chooser; the URI is also set as clip data and read permission is
 * granted so share targets can open the stream.
 */
fun shareAccountantExportUri(context: Context, uri: Uri, suggestedFileName: String) {
    // The extension is whatever follows the last dot, lowercased, or empty when there is no dot.
    // For example, "Pack.ZIP" gives zip.
    val ext = suggestedFileName.substringAfterLast('.', "").lowercase()
    // Only zip maps to a specific type. Every other extension, including an empty one, is sent as
    // a generic byte stream.
    val mime = when (ext) {
        "zip" -> "application/zip"
        else -> "application/octet-stream"
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // The suggested file name doubles as the subject, so share targets that show a subject
        // line see the file name.
        putExtra(Intent.EXTRA_SUBJECT, suggestedFileName)
        clipData = ClipData.newUri(context.contentResolver, suggestedFileName, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, "Share for accountant")
    // The grant flag is also set on the chooser intent, because the chooser is the activity
    // actually started and it passes the inner send intent on to the chosen target.
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // runCatching swallows any exception from startActivity. If no app can take the share, nothing
    // is shown to the user.
    runCatching {
        context.startActivity(chooser)
    }
}

/**
 * Root composable. Each piece of state exists twice: as a remembered holder named ...State, and as
 * a delegated var used by this function's own lambdas. The holders are what get passed to the
 * helpers and to DataManagerScreenBody, so both names point at one value and a write through
 * either is seen by the other. onStressInjectComplete defaults to onRestoreComplete.
 */
@Composable
fun DataManagerScreen(
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    userTier: UserTier,
    onRestoreComplete: () -> Unit = {},
    onStressInjectComplete: () -> Unit = onRestoreComplete
) {
    SecureWindowEffect()
    val env = LocalEnv.current
    val context = LocalContext.current
    // Accountant exports appear only while the TAX_CALCULATION feature is enabled. The flag is
    // read on every recomposition, and the LaunchedEffect below tidies up when it turns off.
    val accountantExportsVisible =
        FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION)
    val scope = rememberCoroutineScope()
    // activity is null when the composition's context is not an Activity. The permission helpers
    // then skip the rationale check and request directly.
    val activity = context as? Activity
    val fileRegistry = remember { FileRegistry(context) }
    // The !! throws when ClientManager has no registry manager, so this screen needs it set before
    // it opens. remember keeps the first instance for as long as the composition lives.
    val registryManager = remember { ClientManager.registryManager!! }
    // Read from the registry settings on each recomposition. It decides which extra files the
    // accountant ZIP carries and which help text the accountant card shows.
    val qboInAccountantExport =
        QuickBooksFeatureGate.includeQuickBooksInAccountantZip(registryManager.settings)
    // BackupRoutine builds the backup JSON, the CSV and the portable base file name that the
    // export helpers use.
    val backupRoutine = remember { BackupRoutine(registryManager, fileRegistry) }
    // The folder is created when missing, so listing and the export writers have a directory to
    // use. mkdirs returns false when the folder already exists, and that result is ignored.
    val dataDir = remember {
        context.filesDir.resolve("solsaza").apply { mkdirs() }
    }
    // Seeded once from the folder. After that it changes only through explicit refreshes:
    // refreshData, or the delete callback further down.
    val filesState = remember { mutableStateOf(sortedBackupFiles(dataDir)) }
    var files by filesState
    // A counter that exists only to change. It keys the client and expense snapshots below, so
    // bumping it makes them re-read.
    val dataRefreshTickState = remember { mutableIntStateOf(0) }
    var dataRefreshTick by dataRefreshTickState
    // Holds the restore text, either JSON or text with the encryption marker, across
    // authentication, the health check and the restore itself. RestoreEngine's callback sets it
    // back to null.
    val pendingRestoreDataState = remember { mutableStateOf<String?>(null) }
    var pendingRestoreData by pendingRestoreDataState
    // The file chosen for restore while the master-password dialog is open. The dialog is composed
    // only while this is non-null.
    val pendingRestoreFileState = remember { mutableStateOf<File?>(null) }
    var pendingRestoreFile by pendingRestoreFileState
    val showRestoreAuthState = remember { mutableStateOf(false) }
    var showRestoreAuth by showRestoreAuthState
    // The field keeps its label inside InputFieldState. Each edit replaces the whole state through
    // withValue, so the label survives clearing the value.
    val restorePasswordFieldState = remember {
        mutableStateOf(
            com.solsaza.logic.InputFieldState(label = "Master password")
        )
    }
    var restorePasswordField by restorePasswordFieldState
    val restorePasswordVisibleState = remember { mutableStateOf(false) }
    var restorePasswordVisible by restorePasswordVisibleState
    val showHealthCheckState = remember { mutableStateOf(false) }
    var showHealthCheck by showHealthCheckState
    val healthReportState = remember { mutableStateOf<HealthReport?>(null) }
    var healthReport by healthReportState
    val showRestoreConflictConfirmState = remember { mutableStateOf(false) }
    var showRestoreConflictConfirm by showRestoreConflictConfirmState
    val restoreDespiteConflictsState = remember { mutableStateOf(false) }
    var restoreDespiteConflicts by restoreDespiteConflictsState
    // Records which calendar-dependent step is waiting for the READ_CALENDAR result, or null when
    // none is waiting. ensureCalendarReadPermission writes it, and the permission result handler
    // or the rationale's cancel clears it.
    val pendingCalendarReadOpState = remember { mutableStateOf<PendingCalendarReadOp?>(null) }
    var pendingCalendarReadOp by pendingCalendarReadOpState
    val showCalendarReadRationaleState = remember { mutableStateOf(false) }
    var showCalendarReadRationale by showCalendarReadRationaleState
    // NONE means the dialog is closed. Any other value opens the format choice dialog for that
    // export. The unencrypted-warning state below uses the same convention.
    val exportFormatChoiceForState = remember { mutableStateOf(DataManagerEncryptedExportPrompt.NONE) }
    var exportFormatChoiceFor by exportFormatChoiceForState
    val unencryptedExportWarningForState = remember {
        mutableStateOf(DataManagerEncryptedExportPrompt.NONE)
    }
    var unencryptedExportWarningFor by unencryptedExportWarningForState
    // Works as a pair with pendingEncryptedExportWhich: the export that was waiting for a master
    // password is kept, so completing the setup dialog can resume it.
    val showMasterPasswordSetupState = remember { mutableStateOf(false) }
    val pendingEncryptedExportWhichState = remember {
        mutableStateOf(DataManagerEncryptedExportPrompt.NONE)
    }
    // The master password for an encrypted accountant export. It is held only from the moment the
    // save picker is launched until the picker's callback takes and clears it.
    val pendingAccountantExportPasswordState = remember { mutableStateOf<String?>(null) }
    var pendingAccountantExportPassword by pendingAccountantExportPasswordState
    // Raw encrypted backup bytes waiting for the export-password dialog. They are cleared on
    // successful decryption or when the dialog is dismissed.
    val pendingEncryptedRestoreBytesState = remember { mutableStateOf<ByteArray?>(null) }
    var pendingEncryptedRestoreBytes by pendingEncryptedRestoreBytesState
    val showRestoreExportPasswordState = remember { mutableStateOf(false) }
    var showRestoreExportPassword by showRestoreExportPasswordState
    val pendingAccountantSuggestedFileNameState = remember { mutableStateOf<String?>(null) }
    var pendingAccountantSuggestedFileName by pendingAccountantSuggestedFileNameState
    // The range and README label captured when an accountant export starts. Because of this, a
    // preset change made while the save picker is open does not change what gets written.
    val pendingAccountantSnapshotState = remember { mutableStateOf<AccountantExportSnapshot?>(null) }
    var pendingAccountantSnapshot by pendingAccountantSnapshotState
    val accountantPeriodPresetState = remember {
        mutableStateOf(AccountantPeriodPreset.AllTime)
    }
    // A read-only delegate, because only the chips in accountantPackSection write the preset, and
    // they write through the holder.
    val accountantPeriodPreset by accountantPeriodPresetState
    val accountantCustomFromState = remember { mutableStateOf("") }
    val accountantCustomFrom by accountantCustomFromState
    val accountantCustomToState = remember { mutableStateOf("") }
    val accountantCustomTo by accountantCustomToState
    // The open help sheet as a title-to-body pair, or null when no sheet is shown.
    val dataFilesHelpSheetState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var dataFilesHelpSheet by dataFilesHelpSheetState
    // Set by the stress section's wipe button. The matching confirmation dialog lives in
    // DataManagerScreenBody.
    val showWipeThenInjectConfirmState = remember { mutableStateOf(false) }
    val stressInjectRunningState = remember { mutableStateOf(false) }

    // Recomputed only when the preset or one of the custom fields changes. LocalDate.now() is read
    // inside, so the preset dates keep the day of the last recompute until one of these keys
    // changes.
    val accountantResolvedRange = remember(
        accountantPeriodPreset,
        accountantCustomFrom,
        accountantCustomTo
    ) {
        resolveAccountantExportDateRange(
            accountantPeriodPreset,
            accountantCustomFrom,
            accountantCustomTo
        )
    }
    val accountantReadmePeriodLabel = remember(accountantPeriodPreset, accountantResolvedRange) {
        accountantExportPeriodLabel(accountantPeriodPreset, accountantResolvedRange)
    }
    // Both snapshots are re-read only when dataRefreshTick changes. After a restore, an export or
    // a stress load, they update through the tick bump in refreshData.
    val clientsSnapshot = remember(dataRefreshTick) { ClientManager.getAllClients() }
    val expensesSnapshot = remember(dataRefreshTick) {
        ExpenseRegistry(registryManager).getAllEntries()
    }
    // Keyed on both snapshot lists and the range. The counts run again when either snapshot is
    // re-read or the period changes.
    val accountantPreviewCounts = remember(
        clientsSnapshot,
        expensesSnapshot,
        accountantResolvedRange
    ) {
        accountantExportPreviewCounts(
            clientsSnapshot,
            expensesSnapshot,
            accountantResolvedRange
        )
    }

    // Runs on first composition and whenever the feature flag changes. When accountant exports
    // become hidden, it closes the accountant help sheet (matched by its title) and any accountant
    // format or warning prompt still open. Prompts for other exports stay as they are.
    LaunchedEffect(accountantExportsVisible) {
        if (!accountantExportsVisible) {
            if (dataFilesHelpSheet?.first == "For accountant") {
                dataFilesHelpSheet = null
            }
            if (exportFormatChoiceFor == DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP) {
                exportFormatChoiceFor = DataManagerEncryptedExportPrompt.NONE
            }
            if (unencryptedExportWarningFor == DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP) {
                unencryptedExportWarningFor = DataManagerEncryptedExportPrompt.NONE
            }
        }
    }

    // Opens a create-document picker with the suggested ZIP name. Its result goes to
    // exportAccountantEncrypted, which reads the pending password, name and snapshot holders. A
    // null uri means the user cancelled.
    val accountantEncryptedLauncher = rememberLauncherForActivityResult(
        contract =
            CreateZipDocumentWithDocumentsHint()
    ) { uri: Uri? ->
        exportAccountantEncrypted(env, scope, pendingAccountantExportPasswordState, pendingAccountantSuggestedFileNameState, pendingAccountantSnapshotState, context, registryManager, qboInAccountantExport, uri)
    }

    // The same picker contract for the unprotected ZIP. Its callback needs no password.
    val accountantPlainZipLauncher = rememberLauncherForActivityResult(
        contract =
            CreateZipDocumentWithDocumentsHint()
    ) { uri: Uri? ->
        exportAccountantPlain(env, scope, pendingAccountantSuggestedFileNameState, pendingAccountantSnapshotState, context, registryManager, qboInAccountantExport, uri)
    }

    // The permission result resumes whichever step pendingCalendarReadOp recorded, so every holder
    // that either step might need is passed along.
    val calendarReadPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        onCalendarReadPermissionResult(env, pendingCalendarReadOpState, context, pendingRestoreDataState, healthReportState, showHealthCheckState, registryManager, restoreDespiteConflictsState, onRestoreComplete, showRestoreConflictConfirmState, dataDir, filesState, dataRefreshTickState, granted)
    }

    val importBackupLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        onImportBackupPicked(scope, context, dataDir, filesState, dataRefreshTickState, uri)
    }
    // Shown when ensureCalendarReadPermission found that a rationale is due. Continue hides the
    // dialog and requests the permission, keeping pendingCalendarReadOp so the result can resume
    // that step. Dismissing or Cancel drops the waiting step instead.
    if (showCalendarReadRationale) {
        AlertDialog(
            onDismissRequest = {
                showCalendarReadRationale = false
                pendingCalendarReadOp = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCalendarReadRationale = false
                        calendarReadPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
                    }
                ) {
                    Text("Continue")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCalendarReadRationale = false
                        pendingCalendarReadOp = null
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Calendar access") },
            text = { Text("Reading the calendar is needed to check and restore this backup.") },
            shape = RoundedCornerShape(16.dp),
            containerColor = groupedSurface
        )
    }

    // The dialog appears only while a file is pending. Every close path clears the file, the
    // typed password and the visibility toggle together.
    if (showRestoreAuth && pendingRestoreFile != null) {
        AlertDialog(
            onDismissRequest = {
                showRestoreAuth = false
                pendingRestoreFile = null
                restorePasswordField = restorePasswordField.withValue("")
                restorePasswordVisible = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!env.isBiometricAvailable()) {
                            // Without biometrics, the typed master password is required. An empty
                            // field makes Continue do nothing, and the dialog stays open.
                            val pwd = restorePasswordField.value
                            if (pwd.isNotEmpty()) {
                                // The password is copied into a CharArray so the copy can be
                                // zeroed after use. The String in the field is cleared separately
                                // through withValue.
                                val chars = pwd.toCharArray()
                                // The file is read through readBackupBytesCapped, and a null
                                // result is treated as unreadable. The elvis return only satisfies
                                // the type, since this dialog is composed only while a file is
                                // pending.
                                val pendingBytes =
                                    com.solsaza.logic.BackupFileUtils.readBackupBytesCapped(
                                        context,
                                        pendingRestoreFile
                                            ?: return@TextButton
                                    )
                                if (pendingBytes == null) {
                                    chars.fill('\u0000')
                                    env.showErrorDialog(
                                        "Restore Error",
                                        "Could not read the selected file."
                                    )
                                    return@TextButton
                                }
                                // The encrypted test runs before the master-password check. An
                                // encrypted file therefore moves to the export-password dialog,
                                // which checks its own password by trying to decrypt. All
                                // restore-auth state is reset first, so this dialog closes as the
                                // next one opens.
                                if (
                                    ExportEncryption.isEncryptedBytes(pendingBytes)
                                ) {
                                    chars.fill('\u0000')
                                    pendingEncryptedRestoreBytes = pendingBytes
                                    pendingRestoreFile = null
                                    restorePasswordField = restorePasswordField.withValue("")
                                    restorePasswordVisible = false
                                    showRestoreAuth = false
                                    showRestoreExportPassword = true
                                    return@TextButton
                                }
                                // authenticateWithMasterPassword receives the char copy, which is
                                // zeroed right after, whatever the result.
                                val success =
                                    env.authenticateWithMasterPassword(chars)
                                chars.fill('\u0000')
                                if (success) {
                                    // Plain bytes are decoded as UTF-8 and accepted only if they
                                    // carry the encryption marker or start with { or [ after
                                    // leading whitespace. So text beginning "  {" passes, while
                                    // text starting with anything else is rejected.
                                    val json = try {
                                        val s =
                                            pendingBytes.toString(
                                                Charsets.UTF_8
                                            )
                                        if (
                                            ExportEncryption.hasEncryptionMarker(
                                                s
                                            ) ||
                                            s.trimStart().startsWith("{") ||
                                            s.trimStart().startsWith("[")
                                        ) {
                                            s
                                        } else {
                                            null
                                        }
                                    } finally {
                                        // The byte buffer is zeroed in finally, after the String
                                        // has been built, so it is wiped whether or not decoding
                                        // threw.
                                        pendingBytes.fill(0)
                                    }
                                    pendingRestoreFile = null
                                    restorePasswordField = restorePasswordField.withValue("")
                                    restorePasswordVisible = false
                                    // The content is not an accepted format, so the dialog closes
                                    // and an error is shown. pendingRestoreData stays null, so
                                    // nothing further runs.
                                    if (json == null) {
                                        showRestoreAuth = false
                                        env.showErrorDialog(
                                            "Restore Error",
                                            "The selected file is not a supported backup format."
                                        )
                                    } else {
                                        // The text is stored before calendar access is requested.
                                        // The health check reads it from pendingRestoreData later,
                                        // possibly only after the permission prompt returns.
                                        pendingRestoreData = json
                                        showRestoreAuth = false
                                        // If READ_CALENDAR is already granted, the trailing block
                                        // runs immediately. Otherwise HEALTH_CHECK is recorded and
                                        // the check starts from the permission result.
                                        ensureCalendarReadPermission(
                                            context = context,
                                            activity = activity,
                                            calendarReadPermissionLauncher =
                                                calendarReadPermissionLauncher,
                                            pendingCalendarReadOp =
                                                pendingCalendarReadOpState,
                                            showCalendarReadRationale =
                                                showCalendarReadRationaleState,
                                            op = PendingCalendarReadOp.
                                                HEALTH_CHECK
                                        ) {
                                            beginRestoreHealthCheck(
                                                context = context,
                                                pendingRestoreData =
                                                    pendingRestoreDataState,
                                                healthReport =
                                                    healthReportState,
                                                showHealthCheck =
                                                    showHealthCheckState,
                                                activity = activity,
                                                calendarReadPermissionLauncher =
                                                    calendarReadPermissionLauncher,
                                                pendingCalendarReadOp =
                                                    pendingCalendarReadOpState,
                                                showCalendarReadRationale =
                                                    showCalendarReadRationaleState
                                            )
                                        }
                                    }
                                } else {
                                    // On a wrong password the dialog and the typed text stay, so
                                    // the user can correct it and press Continue again.
                                    env.showErrorDialog(
                                        "Auth",
                                        "Invalid master password."
                                    )
                                }
                            }
                        } else {
                            // With biometrics the password field is not used. The file is copied
                            // into a local first, because the state is cleared before
                            // env.authenticate runs and the file is still needed later in
                            // onAuthenticated.
                            val restoreUri = pendingRestoreFile
                            showRestoreAuth = false
                            pendingRestoreFile = null
                            restorePasswordField = restorePasswordField.withValue("")
                            restorePasswordVisible = false
                            env.authenticate(
                                title =
                                    "Restore backup",
                                subtitle =
                                    "Confirm to import and restore this file",
                                onAuthenticated = {
                                    val fileBytes = com.solsaza.logic.BackupFileUtils.readBackupBytesCapped(
                                        context,
                                        restoreUri
                                            ?: return@authenticate
                                    )
                                    if (fileBytes == null) {
                                        // Reached when the capped read returned null. The pending
                                        // file was already cleared above, so the user has to
                                        // choose the file again.
                                        env.showErrorDialog(
                                            "Restore Error",
                                            "Could not read the selected file."
                                        )
                                        return@authenticate
                                    }
                                    if (
                                        ExportEncryption.isEncryptedBytes(fileBytes)
                                    ) {
                                        // Same routing as the password path: encrypted bytes go to
                                        // the export-password dialog. Here an info dialog also
                                        // explains that the file's own password is needed.
                                        pendingEncryptedRestoreBytes = fileBytes
                                        pendingRestoreFile = null
                                        restorePasswordField = restorePasswordField.withValue("")
                                        restorePasswordVisible = false
                                        showRestoreAuth = false
                                        showRestoreExportPassword = true
                                        env.showInfoDialog(
                                            "Encrypted Export",
                                            "This export requires its backup password to unlock."
                                        )
                                        return@authenticate
                                    }
                                    val json = try {
                                        val fileText =
                                            fileBytes.toString(Charsets.UTF_8)
                                        // takeIf yields null for unsupported text, applying the
                                        // same accept rule as the password path: the encryption
                                        // marker, or a leading { or [ after whitespace.
                                        fileText.takeIf {
                                            ExportEncryption.hasEncryptionMarker(
                                                it
                                            ) || it.trimStart()
                                                .startsWith(
                                                    "{"
                                                ) || it.trimStart()
                                                .startsWith(
                                                    "["
                                                )
                                        }
                                    } finally {
                                        // The bytes are wiped once the String exists or decoding
                                        // has thrown, matching the password path.
                                        fileBytes.fill(0)
                                    }
                                    pendingRestoreFile = null
                                    restorePasswordField = restorePasswordField.withValue("")
                                    restorePasswordVisible = false
                                    if (json == null) {
                                        showRestoreAuth = false
                                        env.showErrorDialog(
                                            "Restore Error",
                                            "The selected file is not a supported backup format."
                                        )
                                        // Unsupported content ends this authentication callback.
                                        // The auth state was already cleared, so no dialog remains
                                        // open behind the error.
                                        return@authenticate
                                    }
                                    pendingRestoreData = json
                                    showRestoreAuth = false
                                    ensureCalendarReadPermission(
                                        context = context,
                                        activity = activity,
                                        calendarReadPermissionLauncher =
                                            calendarReadPermissionLauncher,
                                        pendingCalendarReadOp =
                                            pendingCalendarReadOpState,
                                        showCalendarReadRationale =
                                            showCalendarReadRationaleState,
                                        op = PendingCalendarReadOp.
                                            HEALTH_CHECK
                                    ) {
                                        // Same health-check start as the password path, waiting
                                        // for calendar permission first if it is not yet held.
                                        beginRestoreHealthCheck(
                                            context = context,
                                            pendingRestoreData =
                                                pendingRestoreDataState,
                                            healthReport =
                                                healthReportState,
                                            showHealthCheck =
                                                showHealthCheckState,
                                            activity = activity,
                                            calendarReadPermissionLauncher =
                                                calendarReadPermissionLauncher,
                                            pendingCalendarReadOp =
                                                pendingCalendarReadOpState,
                                            showCalendarReadRationale =
                                                showCalendarReadRationaleState
                                        )
                                    }
                                }
                            )
                        }
                    }
                ) {
                    Text("Continue")
                }
            },
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .imePadding(),
            dismissButton = {
                TextButton(
                    onClick = {
                        showRestoreAuth = false
                        pendingRestoreFile = null
                        restorePasswordField = restorePasswordField.withValue("")
                        restorePasswordVisible = false
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Restore backup") },
            text = {
                OutlinedTextField(
                    value = restorePasswordField.value,
                    onValueChange = { restorePasswordField = restorePasswordField.withValue(it) },
                    label = { Text("Master password") },
                    singleLine = true,
                    visualTransformation = if (restorePasswordVisible) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        TextButton(onClick = { restorePasswordVisible = !restorePasswordVisible }) {
                            // The trailing button flips visibility. The label names the action a
                            // tap will perform, not the current state.
                            Text(if (restorePasswordVisible) "Hide" else "Show")
                        }
                    }
                )
            },
            shape = RoundedCornerShape(16.dp),
            containerColor = groupedSurface,
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        )
    }

    // Composed only while encrypted bytes are waiting. Confirm decrypts the payload part of the
    // stored bytes with the typed password. On success the text moves to pendingRestoreData and
    // the health check follows. Dismiss discards the bytes.
    if (showRestoreExportPassword && pendingEncryptedRestoreBytes != null) {
        RestoreExportPasswordDialog(onConfirm = { pwd ->
            val data = pendingEncryptedRestoreBytes ?: return@RestoreExportPasswordDialog
            val chars = pwd.toCharArray()
            val dec =
                ExportEncryption.decryptToUtf8String(ExportEncryption.cipherPayloadBytesForDecrypt(data), chars)
            if (dec.isSuccess) {
                // Bytes and the flag are cleared before the permission step, so this dialog closes
                // even when a permission prompt or rationale follows.
                pendingEncryptedRestoreBytes = null
                showRestoreExportPassword = false
                pendingRestoreData = dec.getOrNull()
                ensureCalendarReadPermission(
                    context = context,
                    activity = activity,
                    calendarReadPermissionLauncher = calendarReadPermissionLauncher,
                    pendingCalendarReadOp = pendingCalendarReadOpState,
                    showCalendarReadRationale = showCalendarReadRationaleState,
                    op = PendingCalendarReadOp.
                        HEALTH_CHECK
                ) {
                    beginRestoreHealthCheck(
                        context = context,
                        pendingRestoreData = pendingRestoreDataState,
                        healthReport = healthReportState,
                        showHealthCheck = showHealthCheckState,
                        activity = activity,
                        calendarReadPermissionLauncher =
                            calendarReadPermissionLauncher,
                        pendingCalendarReadOp = pendingCalendarReadOpState,
                        showCalendarReadRationale =
                            showCalendarReadRationaleState
                    )
                }
            } else {
                // On failure nothing is cleared, so the dialog stays with the same bytes for
                // another attempt.
                env.showErrorDialog(
                    "Restore Error",
                    "That password did not unlock this file. Try again."
                )
            }
        }, onDismiss = {
            showRestoreExportPassword = false
            pendingEncryptedRestoreBytes = null
        })
    }

    // The report is shown only while both the flag and a report exist. If any conflicts are
    // reported, the user must confirm them in a separate dialog; with zero conflicts, the restore
    // starts right away.
    if (showHealthCheck && healthReport != null) {
        val report = healthReport!!
        HealthCheckDialog(
            report = report,
            onConfirm = {
                if (healthReport!!.conflictCount > 0) {
                    showHealthCheck = false
                    showRestoreConflictConfirm = true
                } else {
                    showHealthCheck = false
                    // The restore also reads the device calendar. If permission is missing at this
                    // point, RESTORE_RUN is recorded and the restore starts from the permission
                    // result.
                    performRestoreFromPending(
                        context = context,
                        registryManager = registryManager,
                        pendingRestoreData = pendingRestoreDataState,
                        restoreDespiteConflicts = restoreDespiteConflictsState,
                        onRestoreComplete = onRestoreComplete,
                        env = env,
                        showHealthCheck = showHealthCheckState,
                        showRestoreConflictConfirm = showRestoreConflictConfirmState,
                        dataDir = dataDir,
                        files = filesState,
                        dataRefreshTick = dataRefreshTickState,
                        activity =
                            activity,
                        calendarReadPermissionLauncher =
                            calendarReadPermissionLauncher,
                        pendingCalendarReadOp =
                            pendingCalendarReadOpState,
                        showCalendarReadRationale =
                            showCalendarReadRationaleState
                    )
                }
            },
            onCancel = {
                showHealthCheck = false
                pendingRestoreData = null
            }
        )
    }

    // Restore anyway sets restoreDespiteConflicts before starting the restore.
    // performRestoreFromPendingImpl reads that flag as force and resets it, so the override covers
    // a single restore. Cancel only hides this dialog.
    if (showRestoreConflictConfirm) {
        AlertDialog(
            onDismissRequest = {
                showRestoreConflictConfirm = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRestoreConflictConfirm = false
                        restoreDespiteConflicts = true
                        performRestoreFromPending(
                            context = context,
                            registryManager = registryManager,
                            pendingRestoreData = pendingRestoreDataState,
                            restoreDespiteConflicts = restoreDespiteConflictsState,
                            onRestoreComplete = onRestoreComplete,
                            env = env,
                            showHealthCheck = showHealthCheckState,
                            showRestoreConflictConfirm = showRestoreConflictConfirmState,
                            dataDir = dataDir,
                            files = filesState,
                            dataRefreshTick = dataRefreshTickState,
                            activity =
                                activity,
                            calendarReadPermissionLauncher =
                                calendarReadPermissionLauncher,
                            pendingCalendarReadOp =
                                pendingCalendarReadOpState,
                            showCalendarReadRationale =
                                showCalendarReadRationaleState
                        )
                    }
                ) {
                    Text("Restore anyway")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showRestoreConflictConfirm = false
                    }
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Restore with conflicts?") },
            text = { Text("Some records in this backup conflict with your current data.") },
            shape = RoundedCornerShape(16.dp),
            containerColor = groupedSurface
        )
    }

    // The help sheet host sits above the body, so any help button on the screen can open it by
    // writing dataFilesHelpSheet. Dismissing the sheet sets that value back to null.
    SolsaZaHelpSheetHost(dataFilesHelpSheet, { dataFilesHelpSheet = null })

    // Main screen body; the orchestrator asks for confirmation before a backup file is deleted.
    SafetyActionOrchestrator(
        { file: File ->
            file.delete()
            // After a confirmed delete, the folder is listed again and the tick is bumped, the
            // same two steps refreshData performs. The result of delete is not checked, so a file
            // that could not be removed simply stays in the new listing.
            files = sortedBackupFiles(dataDir)
            dataRefreshTick++
        },
        "Delete this backup?",
        { _: File -> "Delete this backup file permanently? This can\u2019t be undone." }
    ) { requestDelete ->
        DataManagerScreenBody(
            backupRoutine = backupRoutine,
            dataDir = dataDir,
            context = context,
            accountantResolvedRange = accountantResolvedRange,
            accountantReadmePeriodLabel = accountantReadmePeriodLabel,
            accountantEncryptedLauncher = accountantEncryptedLauncher,
            accountantPlainZipLauncher = accountantPlainZipLauncher,
            userTier = userTier,
            onReturnToDashboard = onReturnToDashboard,
            onBack = onBack,
            importBackupLauncher = importBackupLauncher,
            dataFilesHelpSheet = dataFilesHelpSheetState,
            unencryptedExportWarningFor = unencryptedExportWarningForState,
            exportFormatChoiceFor = exportFormatChoiceForState,
            accountantExportsVisible = accountantExportsVisible,
            accountantPreviewCounts = accountantPreviewCounts,
            includeQuickBooksInAccountantPack = qboInAccountantExport,
            accountantPeriodPreset = accountantPeriodPresetState,
            accountantCustomFrom = accountantCustomFromState,
            accountantCustomTo = accountantCustomToState,
            scope = scope,
            onStressInjectComplete = onStressInjectComplete,
            stressInjectRunning = stressInjectRunningState,
            files = filesState,
            dataRefreshTick = dataRefreshTickState,
            showWipeThenInjectConfirm = showWipeThenInjectConfirmState,
            activity = activity,
            calendarReadPermissionLauncher = calendarReadPermissionLauncher,
            env = env,
            showRestoreAuth = showRestoreAuthState,
            pendingRestoreFile = pendingRestoreFileState,
            restorePasswordField = restorePasswordFieldState,
            restorePasswordVisible = restorePasswordVisibleState,
            pendingEncryptedRestoreBytes = pendingEncryptedRestoreBytesState,
            showRestoreExportPassword = showRestoreExportPasswordState,
            pendingRestoreData = pendingRestoreDataState,
            healthReport = healthReportState,
            showHealthCheck = showHealthCheckState,
            pendingCalendarReadOp = pendingCalendarReadOpState,
            showCalendarReadRationale = showCalendarReadRationaleState,
            showMasterPasswordSetup = showMasterPasswordSetupState,
            pendingEncryptedExportWhich = pendingEncryptedExportWhichState,
            pendingAccountantExportPassword = pendingAccountantExportPasswordState,
            pendingAccountantSnapshot = pendingAccountantSnapshotState,
            pendingAccountantSuggestedFileName = pendingAccountantSuggestedFileNameState,
            requestDelete = requestDelete
        )
    }
}

// Top bar of the data manager screen with help, backup, import and CSV export actions.
@Composable
internal fun DataManagerTopBar(
    userTier: UserTier,
    onReturnToDashboard: () -> Unit,
    onBack: () -> Unit,
    importBackupLauncher: ManagedActivityResultLauncher<String, *>,
    dataFilesHelpSheet: MutableState<Pair<String, String>?>,
    unencryptedExportWarningFor: MutableState<DataManagerEncryptedExportPrompt>,
    exportFormatChoiceFor: MutableState<DataManagerEncryptedExportPrompt>,
) {
    // Both the page title and the title of the page help sheet come from hubPageTitle for the
    // current tier.
    StandardPageTopBar(
        title = SecureDataHubTierPresentation.hubPageTitle(userTier),
        onReturnToDashboard = onReturnToDashboard,
        onBack = onBack,
        actions = {
            SolsaZaHelpIconButton(
                "Help: Data & files",
                onClick = { writeDataFilesHelpSheet(dataFilesHelpSheet, SecureDataHubTierPresentation.hubPageTitle(userTier) to UiCopy.DataFiles.pageHelpBody) }
            )
            // Basic tier exports only unencrypted, so it goes straight to the warning.
            IconButton(
                onClick = {
                    if (userTier == UserTier.BASIC) {
                        writeUnencryptedExportWarningFor(unencryptedExportWarningFor, DataManagerEncryptedExportPrompt.REGISTRY_BACKUP)
                    } else {
                        // Other tiers pick between password-protected and plain output in
                        // ExportFormatChoiceDialog, which opens once this prompt is set.
                        writeExportFormatChoiceFor(exportFormatChoiceFor, DataManagerEncryptedExportPrompt.REGISTRY_BACKUP)
                    }
                }
            ) { Icon(Icons.Default.Save, contentDescription = "Backup") }
            IconButton(
                onClick = { importBackupLauncher.launch("*/*") }
            ) { Icon(Icons.Default.FolderOpen, contentDescription = "Import") }
            IconButton(
                onClick = {
                    if (userTier == UserTier.BASIC) {
                        writeUnencryptedExportWarningFor(unencryptedExportWarningFor, DataManagerEncryptedExportPrompt.CSV)
                    } else {
                        writeExportFormatChoiceFor(exportFormatChoiceFor, DataManagerEncryptedExportPrompt.CSV)
                    }
                }
            ) { Icon(Icons.Default.Download, contentDescription = "Export CSV") }
        }
    )
}

/**
 * Thin accessors over the holders, for the top-level helpers below that cannot use the delegated
 * vars. Each write goes straight to the holder's value, so readers recompose just as they do with
 * the delegates.
 */
private fun readFiles(state: androidx.compose.runtime.MutableState<List<java.io.File>>): List<java.io.File> = state.value
private fun writeFiles(state: androidx.compose.runtime.MutableState<List<java.io.File>>, value: List<java.io.File>) { state.value = value }
/**
 * MutableIntState exposes intValue, which keeps the counter as a primitive Int.
 */
private fun readDataRefreshTick(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
private fun writeDataRefreshTick(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
private fun readPendingRestoreData(state: androidx.compose.runtime.MutableState<String?>): String? = state.value
private fun writePendingRestoreData(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun readPendingRestoreFile(state: androidx.compose.runtime.MutableState<java.io.File?>): java.io.File? = state.value
private fun writePendingRestoreFile(state: androidx.compose.runtime.MutableState<java.io.File?>, value: java.io.File?) { state.value = value }
private fun readShowRestoreAuth(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowRestoreAuth(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRestorePasswordField(state: androidx.compose.runtime.MutableState<InputFieldState>): InputFieldState = state.value
private fun writeRestorePasswordField(state: androidx.compose.runtime.MutableState<InputFieldState>, value: InputFieldState) { state.value = value }
private fun readRestorePasswordVisible(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeRestorePasswordVisible(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShowHealthCheck(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowHealthCheck(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readHealthReport(state: androidx.compose.runtime.MutableState<HealthReport?>): HealthReport? = state.value
private fun writeHealthReport(state: androidx.compose.runtime.MutableState<HealthReport?>, value: HealthReport?) { state.value = value }
private fun readShowRestoreConflictConfirm(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowRestoreConflictConfirm(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRestoreDespiteConflicts(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeRestoreDespiteConflicts(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPendingCalendarReadOp(state: androidx.compose.runtime.MutableState<PendingCalendarReadOp?>): PendingCalendarReadOp? = state.value
private fun writePendingCalendarReadOp(state: androidx.compose.runtime.MutableState<PendingCalendarReadOp?>, value: PendingCalendarReadOp?) { state.value = value }
private fun readShowCalendarReadRationale(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowCalendarReadRationale(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readExportFormatChoiceFor(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>): DataManagerEncryptedExportPrompt? = state.value
private fun writeExportFormatChoiceFor(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt>, value: DataManagerEncryptedExportPrompt) { state.value = value }
private fun readUnencryptedExportWarningFor(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>): DataManagerEncryptedExportPrompt? = state.value
private fun writeUnencryptedExportWarningFor(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt>, value: DataManagerEncryptedExportPrompt) { state.value = value }
private fun readShowMasterPasswordSetup(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowMasterPasswordSetup(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPendingEncryptedExportWhich(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>): DataManagerEncryptedExportPrompt? = state.value
private fun writePendingEncryptedExportWhich(state: androidx.compose.runtime.MutableState<DataManagerEncryptedExportPrompt?>, value: DataManagerEncryptedExportPrompt?) { state.value = value }
private fun readPendingAccountantExportPassword(state: androidx.compose.runtime.MutableState<String?>): String? = state.value
private fun writePendingAccountantExportPassword(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun readPendingEncryptedRestoreBytes(state: androidx.compose.runtime.MutableState<ByteArray?>): ByteArray? = state.value
private fun writePendingEncryptedRestoreBytes(state: androidx.compose.runtime.MutableState<ByteArray?>, value: ByteArray?) { state.value = value }
private fun readShowRestoreExportPassword(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowRestoreExportPassword(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPendingAccountantSuggestedFileName(state: androidx.compose.runtime.MutableState<String?>): String? = state.value
private fun writePendingAccountantSuggestedFileName(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun readPendingAccountantSnapshot(state: androidx.compose.runtime.MutableState<AccountantExportSnapshot?>): AccountantExportSnapshot? = state.value
private fun writePendingAccountantSnapshot(state: androidx.compose.runtime.MutableState<AccountantExportSnapshot?>, value: AccountantExportSnapshot?) { state.value = value }
private fun readAccountantPeriodPreset(state: androidx.compose.runtime.MutableState<AccountantPeriodPreset>): AccountantPeriodPreset = state.value
private fun writeAccountantPeriodPreset(state: androidx.compose.runtime.MutableState<AccountantPeriodPreset>, value: AccountantPeriodPreset) { state.value = value }
private fun readAccountantCustomFrom(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun writeAccountantCustomFrom(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun readAccountantCustomTo(state: androidx.compose.runtime.MutableState<String>): String = state.value
private fun writeAccountantCustomTo(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun readDataFilesHelpSheet(state: androidx.compose.runtime.MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun writeDataFilesHelpSheet(state: androidx.compose.runtime.MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }
private fun readShowWipeThenInjectConfirm(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeShowWipeThenInjectConfirm(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStressInjectRunning(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value
private fun writeStressInjectRunning(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

// Takes and clears the pending accountant export state, then writes the encrypted pack to the picked uri.
private fun exportAccountantEncrypted(
    env: PlatformEnvironment,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingAccountantExportPassword: androidx.compose.runtime.MutableState<String?>,
    pendingAccountantSuggestedFileName: androidx.compose.runtime.MutableState<String?>,
    pendingAccountantSnapshot: androidx.compose.runtime.MutableState<AccountantExportSnapshot?>,
    context: android.content.Context,
    registryManager: RegistryManager,
    includeQuickBooksInAccountantPack: Boolean,
    uri: Uri?
) {
    // All three values are taken and then cleared before the uri is checked. A cancelled picker
    // (null uri) therefore still drops the stored password and snapshot, and the export has to
    // start over.
    val pwdSnapshot = readPendingAccountantExportPassword(pendingAccountantExportPassword)
    val nameSnapshot = readPendingAccountantSuggestedFileName(pendingAccountantSuggestedFileName)
    val exportSnap = readPendingAccountantSnapshot(pendingAccountantSnapshot)
    writePendingAccountantExportPassword(pendingAccountantExportPassword, null)
    writePendingAccountantSuggestedFileName(pendingAccountantSuggestedFileName, null)
    writePendingAccountantSnapshot(pendingAccountantSnapshot, null)
    if (uri == null) return
    // The encrypted pack needs both the password and the snapshot. The file name may be null and
    // is passed on as it is. If either required value is missing, the error dialog is shown
    // instead.
    if (pwdSnapshot != null && exportSnap != null) {
        // finishAccountantExport runs in the screen's remembered coroutine scope, so it is
        // cancelled if the screen leaves composition.
        scope.launch { finishAccountantExport(context, nameSnapshot, uri, pwdSnapshot, registryManager, exportSnap, includeQuickBooksInAccountantPack) }
    } else {
        env.showErrorDialog(
            "Export Failed",
            "Couldn’t build the accountant ZIP. Try again with fewer quotes or more free space."
        )
    }
}

// Takes and clears the pending accountant export state, then writes the plain ZIP to the picked uri.
private fun exportAccountantPlain(
    env: PlatformEnvironment,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingAccountantSuggestedFileName: androidx.compose.runtime.MutableState<String?>,
    pendingAccountantSnapshot: androidx.compose.runtime.MutableState<AccountantExportSnapshot?>,
    context: android.content.Context,
    registryManager: RegistryManager,
    includeQuickBooksInAccountantPack: Boolean,
    uri: Uri?
) {
    // Same take-then-clear order as the encrypted path, with no password involved.
    val nameSnapshot = readPendingAccountantSuggestedFileName(pendingAccountantSuggestedFileName)
    val exportSnap = readPendingAccountantSnapshot(pendingAccountantSnapshot)
    writePendingAccountantSuggestedFileName(pendingAccountantSuggestedFileName, null)
    writePendingAccountantSnapshot(pendingAccountantSnapshot, null)
    if (uri == null) return
    // Without a snapshot there is no range or label to write, so the error dialog is shown and no
    // coroutine starts.
    if (exportSnap == null) {
        env.showErrorDialog(
            "Export Failed",
            "Couldn’t build the accountant ZIP. Try again with fewer quotes or more free space."
        )
        return
    }
    scope.launch { saveAccountantZip(context, nameSnapshot, uri, registryManager, exportSnap, includeQuickBooksInAccountantPack) }
}
/**
 * Lists the data folder again and increments the tick, for example from 4 to 5. The tick change
 * makes DataManagerScreen re-read the client and expense snapshots, which in turn recomputes the
 * preview counts.
 */
fun refreshData(dataDir: File, files: androidx.compose.runtime.MutableState<List<File>>, dataRefreshTick: androidx.compose.runtime.MutableIntState) {
    writeFiles(files, sortedBackupFiles(dataDir))
    writeDataRefreshTick(dataRefreshTick, readDataRefreshTick(dataRefreshTick) + 1)
}

private fun hasCalendarReadPermission(context: android.content.Context): Boolean {
    // Compares the current grant with PERMISSION_GRANTED. A revoked or never-granted permission
    // both read as false.
    return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
}

/**
 * Newest first by modification time, then by name in descending order when times are equal. Two
 * files with the same time, "a.json" and "b.json", list b first. listFiles returns null when the
 * folder cannot be listed, which gives an empty list, and subfolders are listed alongside files.
 */
private fun sortedBackupFiles(dataDir: File): List<File> =
    dataDir.listFiles()?.toList()?.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name }) ?: emptyList()

/**
 * Builds the pre-restore report: HealthCheckEngine compares device calendar events around now with
 * the appointments RestoreEngine reads from the pending text, then the dialog flag is set.
 * Permission is not checked here; callers do that.
 */
private fun beginRestoreHealthCheckImpl(
    context: Context,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<com.solsaza.logic.core.HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
) {
    val calendarProvider = CalendarProvider(context)
    // Device events from 30 days back to 60 days ahead.
    val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
    // The 30L and 60L make the arithmetic Long. 60 days is 5,184,000,000 ms, more than an Int can
    // hold; 30 days is 2,592,000,000 ms. Together the window is 90 days wide.
    val sixtyDaysFromNow = System.currentTimeMillis() + (60L * 24 * 60 * 60 * 1000)
    val deviceEvents = calendarProvider.fetchDeviceAppointments(thirtyDaysAgo, sixtyDaysFromNow)
    val backup = readPendingRestoreData(pendingRestoreData)
    // With no pending text, the backup side is an empty list. The check still runs and the dialog
    // still opens.
    val backupAppointments =
        backup?.let { com.solsaza.logic.core.RestoreEngine.restoredAppointmentsFromBackupJson(it) } ?: emptyList()
    writeHealthReport(healthReport, HealthCheckEngine.runPreRestoreCheck(backupAppointments, deviceEvents))
    // The flag is set after the report is written, so the dialog's report-not-null condition
    // already holds when the flag turns on.
    writeShowHealthCheck(showHealthCheck, true)
}

/**
 * Runs the restore from the pending text against the same 90-day device-event window and handles
 * each result. It returns at once when nothing is pending, without touching any dialog state.
 */
private fun performRestoreFromPendingImpl(
    registryManager: RegistryManager,
    context: Context,
    pendingRestoreData: MutableState<String?>,
    restoreDespiteConflicts: MutableState<Boolean>,
    onRestoreComplete: () -> Unit,
    env: PlatformEnvironment,
    showHealthCheck: MutableState<Boolean>,
    showRestoreConflictConfirm: MutableState<Boolean>,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
) {
    val backup = readPendingRestoreData(pendingRestoreData) ?: return
    val registry = registryManager
    val calendarProvider = CalendarProvider(context)
    // Device events from 30 days back to 60 days ahead.
    val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
    val sixtyDaysFromNow = System.currentTimeMillis() + (60L * 24 * 60 * 60 * 1000)
    val deviceEvents = calendarProvider.fetchDeviceAppointments(thirtyDaysAgo, sixtyDaysFromNow)
    // The override is read and reset to false before the engine is called, so it cannot carry over
    // into a later restore whatever this one returns.
    val force = readRestoreDespiteConflicts(restoreDespiteConflicts)
    writeRestoreDespiteConflicts(restoreDespiteConflicts, false)
    // RestoreEngine reports through a callback. Every result first closes the health and conflict
    // dialogs and drops the pending text, so any retry needs the file chosen again.
    com.solsaza.logic.core.RestoreEngine.restoreFromBackup(
        backup,
        registry,
        deviceEvents,
        force,
    ) { result ->
        writeShowHealthCheck(showHealthCheck, false)
        writeShowRestoreConflictConfirm(showRestoreConflictConfirm, false)
        writePendingRestoreData(pendingRestoreData, null)
        when (result) {
            is com.solsaza.logic.core.RestoreResult.Success -> {
                // Only success lists the folder again, bumps the tick and calls onRestoreComplete,
                // so the rest of the app refreshes only after a completed restore.
                Toast.makeText(context, "Restore completed.", Toast.LENGTH_SHORT).show()
                refreshData(dataDir, files, dataRefreshTick)
                onRestoreComplete()
            }
            is com.solsaza.logic.core.RestoreResult.Blocked -> {
                // A blocked restore gets a long toast rather than a dialog. No data is refreshed
                // on this path.
                Toast
                    .makeText(
                        context,
                        "Restore was stopped because a safety check failed. Try another backup or ask for help.",
                        Toast.LENGTH_LONG,
                    ).show()
            }
            is com.solsaza.logic.core.RestoreResult.Error -> {
                // The engine's error message is wrapped by restoreFailedWithDetail before it is
                // shown.
                env.showErrorDialog(
                    title = "Restore Failed",
                    message = UserFacingMessages.restoreFailedWithDetail(result.message),
                )
            }
        }
    }
}

// Resumes the calendar-dependent operation that was waiting for the permission prompt.
private fun onCalendarReadPermissionResult(
    env: PlatformEnvironment,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    context: Context,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<com.solsaza.logic.core.HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    registryManager: RegistryManager,
    restoreDespiteConflicts: MutableState<Boolean>,
    onRestoreComplete: () -> Unit,
    showRestoreConflictConfirm: MutableState<Boolean>,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    granted: Boolean,
) {
    // On denial the waiting step is dropped and an explanation is shown. pendingRestoreData is
    // left as it was.
    if (!granted) {
        env.showErrorDialog(
            title = "Permission Denied",
            message = "Calendar permission is off. N78-Ops can still save jobs; turn on calendar access in system Settings to add device events or use restore checks.",
        )
        writePendingCalendarReadOp(pendingCalendarReadOp, null)
        return
    }
    // Dispatches on the recorded step. The Impl functions are called directly here, because the
    // permission has just been granted.
    when (readPendingCalendarReadOp(pendingCalendarReadOp)) {
        null -> {}
        PendingCalendarReadOp.HEALTH_CHECK ->
            beginRestoreHealthCheckImpl(context, pendingRestoreData, healthReport, showHealthCheck)
        PendingCalendarReadOp.RESTORE_RUN ->
            performRestoreFromPendingImpl(
                registryManager = registryManager,
                context = context,
                pendingRestoreData = pendingRestoreData,
                restoreDespiteConflicts = restoreDespiteConflicts,
                onRestoreComplete = onRestoreComplete,
                env = env,
                showHealthCheck = showHealthCheck,
                showRestoreConflictConfirm = showRestoreConflictConfirm,
                dataDir = dataDir,
                files = files,
                dataRefreshTick = dataRefreshTick,
            )
    }
    // Cleared after the step has run, so a later permission result with nothing recorded does
    // nothing.
    writePendingCalendarReadOp(pendingCalendarReadOp, null)
}

private fun onImportBackupPicked(
    scope: CoroutineScope,
    context: Context,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    uri: Uri?,
) {
    // The picker returns null when the user backs out, and nothing is imported in that case.
    if (uri == null) return
    scope.launch {
        // importBackupPicked runs in the screen's scope and receives the list and tick holders, so
        // the import can update the list when it finishes.
        importBackupPicked(context, uri, dataDir, files, dataRefreshTick)
    }
}

/**
 * When the permission is held, clears any waiting step and runs thenRun immediately. Otherwise
 * thenRun is not kept. The op is recorded, and the work resumes only through
 * onCalendarReadPermissionResult, which maps the op to its Impl call. So op must name the same
 * work that thenRun does.
 */
private fun ensureCalendarReadPermission(
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>,
    op: PendingCalendarReadOp,
    thenRun: () -> Unit,
) {
    if (hasCalendarReadPermission(context)) {
        writePendingCalendarReadOp(pendingCalendarReadOp, null)
        thenRun()
        return
    }
    writePendingCalendarReadOp(pendingCalendarReadOp, op)
    // With no Activity, the rationale check is skipped and the request is launched straight away.
    val shouldRationale =
        activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, android.Manifest.permission.READ_CALENDAR)
        } ?: false
    if (shouldRationale) {
        // The rationale dialog's Continue performs the launch later. Until then, the op recorded
        // above is what remembers the waiting work.
        writeShowCalendarReadRationale(showCalendarReadRationale, true)
    } else {
        calendarReadPermissionLauncher.launch(android.Manifest.permission.READ_CALENDAR)
    }
}

/**
 * Checks permission again before building the report, so callers that skipped
 * ensureCalendarReadPermission still wait for access. If access is missing, HEALTH_CHECK is
 * recorded.
 */
private fun beginRestoreHealthCheck(
    context: Context,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<com.solsaza.logic.core.HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>,
) {
    if (!hasCalendarReadPermission(context)) {
        ensureCalendarReadPermission(
            activity = activity,
            calendarReadPermissionLauncher = calendarReadPermissionLauncher,
            context = context,
            pendingCalendarReadOp = pendingCalendarReadOp,
            showCalendarReadRationale = showCalendarReadRationale,
            op = PendingCalendarReadOp.HEALTH_CHECK,
        ) {
            beginRestoreHealthCheckImpl(context, pendingRestoreData, healthReport, showHealthCheck)
        }
        return
    }
    beginRestoreHealthCheckImpl(context, pendingRestoreData, healthReport, showHealthCheck)
}

/**
 * Same permission gate as beginRestoreHealthCheck, recording RESTORE_RUN so the restore itself
 * resumes after the grant.
 */
private fun performRestoreFromPending(
    context: Context,
    registryManager: RegistryManager,
    pendingRestoreData: MutableState<String?>,
    restoreDespiteConflicts: MutableState<Boolean>,
    onRestoreComplete: () -> Unit,
    env: PlatformEnvironment,
    showHealthCheck: MutableState<Boolean>,
    showRestoreConflictConfirm: MutableState<Boolean>,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>,
) {
    if (!hasCalendarReadPermission(context)) {
        ensureCalendarReadPermission(
            activity = activity,
            calendarReadPermissionLauncher = calendarReadPermissionLauncher,
            context = context,
            pendingCalendarReadOp = pendingCalendarReadOp,
            showCalendarReadRationale = showCalendarReadRationale,
            op = PendingCalendarReadOp.RESTORE_RUN,
        ) {
            performRestoreFromPendingImpl(
                registryManager = registryManager,
                context = context,
                pendingRestoreData = pendingRestoreData,
                restoreDespiteConflicts = restoreDespiteConflicts,
                onRestoreComplete = onRestoreComplete,
                env = env,
                showHealthCheck = showHealthCheck,
                showRestoreConflictConfirm = showRestoreConflictConfirm,
                dataDir = dataDir,
                files = files,
                dataRefreshTick = dataRefreshTick,
            )
        }
        return
    }
    performRestoreFromPendingImpl(
        registryManager = registryManager,
        context = context,
        pendingRestoreData = pendingRestoreData,
        restoreDespiteConflicts = restoreDespiteConflicts,
        onRestoreComplete = onRestoreComplete,
        env = env,
        showHealthCheck = showHealthCheck,
        showRestoreConflictConfirm = showRestoreConflictConfirm,
        dataDir = dataDir,
        files = files,
        dataRefreshTick = dataRefreshTick,
    )
}

/**
 * Runs a stress-data job off the main thread and refreshes the screen afterwards. A call made
 * while the flag is set returns at once, and the buttons read the same flag to disable themselves.
 */
private fun runStressInject(
    scope: CoroutineScope,
    stressInjectRunning: MutableState<Boolean>,
    onStressInjectComplete: () -> Unit,
    context: Context,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    block: suspend () -> String,
) {
    if (readStressInjectRunning(stressInjectRunning)) return
    scope.launch {
        writeStressInjectRunning(stressInjectRunning, true)
        try {
            // The job runs on Dispatchers.IO. The code after withContext returns to the scope's
            // dispatcher, where the list refresh, the callback and the toast take place.
            val summary =
                withContext(Dispatchers.IO) {
                    block()
                }
            refreshData(dataDir, files, dataRefreshTick)
            onStressInjectComplete()
            // The toast shows whatever summary text the job returned.
            Toast.makeText(context, summary, Toast.LENGTH_LONG).show()
        } finally {
            // finally resets the flag even when the job throws or the scope is cancelled, which
            // re-enables the buttons.
            writeStressInjectRunning(stressInjectRunning, false)
        }
    }
}

/**
 * Called for the BASIC tier straight from the file list, and by RestoreAuthConfirmButton after its
 * password check. It reads the file, closes any restore-auth state, and routes by content: plain
 * text goes to the health check, and encrypted content goes to the export-password dialog.
 */
private fun startRestoreFromPickedFile(
    env: PlatformEnvironment,
    showRestoreAuth: androidx.compose.runtime.MutableState<Boolean>,
    pendingRestoreFile: androidx.compose.runtime.MutableState<File?>,
    restorePasswordField: androidx.compose.runtime.MutableState<InputFieldState>,
    restorePasswordVisible: androidx.compose.runtime.MutableState<Boolean>,
    pendingEncryptedRestoreBytes: androidx.compose.runtime.MutableState<ByteArray?>,
    showRestoreExportPassword: androidx.compose.runtime.MutableState<Boolean>,
    pendingRestoreData: androidx.compose.runtime.MutableState<String?>,
    context: android.content.Context,
    healthReport: androidx.compose.runtime.MutableState<HealthReport?>,
    showHealthCheck: androidx.compose.runtime.MutableState<Boolean>,
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingCalendarReadOp: androidx.compose.runtime.MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: androidx.compose.runtime.MutableState<Boolean>,
    file: File,
) {
    try {
        // The read happens before any state is cleared, so a failed read leaves the auth state
        // untouched and reaches the error dialog below.
        val raw = file.readBytes()
        showRestoreAuth.value = false
        pendingRestoreFile.value = null
        restorePasswordField.value = restorePasswordField.value.withValue("")
        restorePasswordVisible.value = false
        // The payload part is extracted first, and looksEncrypted decides on that part rather than
        // on the whole file.
        val cipher = ExportEncryption.cipherPayloadBytesForDecrypt(raw)
        // Plain backups go straight to the health check; encrypted ones first ask for the export password.
        if (!ExportEncryption.looksEncrypted(cipher)) {
            // Plain text is decoded from the raw bytes, not from the extracted payload.
            pendingRestoreData.value = String(raw, Charsets.UTF_8)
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
            // The extracted payload is stored. The export-password dialog passes it through
            // cipherPayloadBytesForDecrypt again before decrypting.
            pendingEncryptedRestoreBytes.value = cipher
            showRestoreExportPassword.value = true
        }
    } catch (e: Exception) {
        // Any exception ends up here. Its message is shown, or the word read when the exception
        // has none.
        env.showErrorDialog("Restore Error", UserFacingMessages.restoreFailedWithDetail(e.message ?: "read"))
    }
}

/**
 * A filled Continue button for a calendar rationale. It hides the rationale and requests
 * READ_CALENDAR, and keeps the recorded op so the result can resume it. The click lambda is
 * remembered per launcher.
 */
@Composable
private fun calendarReadPermissionButton(
    calendarReadPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    showCalendarReadRationale: androidx.compose.runtime.MutableState<Boolean>,
) {
    Button(
        onClick = remember(calendarReadPermissionLauncher) {
            {
                showCalendarReadRationale.value = false
                calendarReadPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
            }
        },
        colors = SolsaZaFilledPrimaryButtonColors(),
    ) { Text("Continue") }
}

/**
 * A filled Cancel button for a calendar rationale. It hides the rationale and drops the waiting
 * step, so a later permission result resumes nothing.
 */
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
    ) { Text("Cancel") }
}

/**
 * The restore-password body is capped at 420dp and scrolls, so the long explanation and the field
 * stay reachable on short screens.
 */
@Composable
private fun restorePasswordContent(
    restorePasswordField: androidx.compose.runtime.MutableState<InputFieldState>,
    restorePasswordVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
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
        // Each edit replaces the InputFieldState through withValue, keeping the label it was
        // created with.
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

// Restore-authorisation and restore-conflict buttons, and the callback that removes a file
// and refreshes the data list.

@Composable
internal fun RestoreAuthConfirmButton(
    env: PlatformEnvironment,
    context: Context,
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingRestoreFile: MutableState<File?>,
    restorePasswordField: MutableState<InputFieldState>,
    showRestoreAuth: MutableState<Boolean>,
    restorePasswordVisible: MutableState<Boolean>,
    pendingEncryptedRestoreBytes: MutableState<ByteArray?>,
    showRestoreExportPassword: MutableState<Boolean>,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>
) {
    // Does nothing when no file is pending. validateBackupPassword checks the typed text; on
    // failure the dialog and its text stay for another try. On success, startRestoreFromPickedFile
    // closes the dialog and clears the field.
    Button(
        onClick = {
            val f = pendingRestoreFile.value ?: return@Button
            val pin = restorePasswordField.value.value
            if (VaultSecurity.validateBackupPassword(pin).not()) {
                env.showErrorDialog("Unauthorized", "That code didn\u2019t match. Try again.")
                return@Button
            }
            startRestoreFromPickedFile(env, showRestoreAuth, pendingRestoreFile, restorePasswordField, restorePasswordVisible, pendingEncryptedRestoreBytes, showRestoreExportPassword, pendingRestoreData, context, healthReport, showHealthCheck, activity, calendarReadPermissionLauncher, pendingCalendarReadOp, showCalendarReadRationale, f)
        },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) {
        Text("Continue")
    }
}

@Composable
internal fun RestoreAuthCancelButton(
    showRestoreAuth: MutableState<Boolean>,
    pendingRestoreFile: MutableState<File?>,
    restorePasswordField: MutableState<InputFieldState>,
    restorePasswordVisible: MutableState<Boolean>
) {
    // Cancel resets all four pieces of restore-auth state together, matching the inline dialog's
    // close paths.
    Button(
        onClick = {
            showRestoreAuth.value = false
            pendingRestoreFile.value = null
            restorePasswordField.value = restorePasswordField.value.withValue("")
            restorePasswordVisible.value = false
        },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { Text("Cancel") }
}

@Composable
internal fun RestoreConflictConfirmButton(
    context: Context,
    activity: Activity,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    registryManager: RegistryManager,
    dataDir: File,
    onRestoreComplete: () -> Unit,
    env: PlatformEnvironment,
    showRestoreConflictConfirm: MutableState<Boolean>,
    restoreDespiteConflicts: MutableState<Boolean>,
    pendingRestoreData: MutableState<String?>,
    showHealthCheck: MutableState<Boolean>,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>
) {
    // Sets the one-shot override before the restore starts, as the inline conflict dialog does.
    // This button takes a non-null Activity for the rationale check.
    Button(
        onClick = {
            showRestoreConflictConfirm.value = false
            restoreDespiteConflicts.value = true
            performRestoreFromPending(context, registryManager, pendingRestoreData, restoreDespiteConflicts, onRestoreComplete, env, showHealthCheck, showRestoreConflictConfirm, dataDir, files, dataRefreshTick, activity, calendarReadPermissionLauncher, pendingCalendarReadOp, showCalendarReadRationale)
        },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { Text("Restore anyway") }
}

@Composable
internal fun RestoreConflictCancelButton(showRestoreConflictConfirm: MutableState<Boolean>) {
    // Hides the conflict dialog only. The pending restore text is left in place.
    Button(
        onClick = { showRestoreConflictConfirm.value = false },
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { Text("Cancel") }
}

/**
 * Deletes a file or folder tree, then lists the folder again even when the delete partly failed,
 * so the list shows whatever remains. The toast is chosen by the delete result.
 */
private fun removeFileAndRefresh(
    context: Context,
    dataDir: File,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    file: File
) {
    val ok = deletePathRecursiveBestEffort(file)
    refreshData(dataDir, files, dataRefreshTick)
    if (ok) {
        Toast.makeText(context, "File removed.", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(
            context,
            "Couldn’t remove that item. If it is a folder, something inside may still be in use—try again after closing other apps.",
            Toast.LENGTH_LONG
        ).show()
    }
}

// Screen body: the scaffold, the wipe-then-inject confirmation, and the master password,
// export format and unencrypted-export dialogs.
@Composable
internal fun DataManagerScreenBody(
    files: MutableState<List<File>>,
    showRestoreAuth: MutableState<Boolean>,
    pendingRestoreFile: MutableState<File?>,
    restorePasswordField: MutableState<InputFieldState>,
    restorePasswordVisible: MutableState<Boolean>,
    pendingEncryptedRestoreBytes: MutableState<ByteArray?>,
    showRestoreExportPassword: MutableState<Boolean>,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>,
    dataRefreshTick: MutableIntState,
    showMasterPasswordSetup: MutableState<Boolean>,
    pendingEncryptedExportWhich: MutableState<DataManagerEncryptedExportPrompt>,
    showWipeThenInjectConfirm: MutableState<Boolean>,
    pendingAccountantExportPassword: MutableState<String?>,
    pendingAccountantSnapshot: MutableState<AccountantExportSnapshot?>,
    pendingAccountantSuggestedFileName: MutableState<String?>,
    unencryptedExportWarningFor: MutableState<DataManagerEncryptedExportPrompt>,
    exportFormatChoiceFor: MutableState<DataManagerEncryptedExportPrompt>,
    dataFilesHelpSheet: MutableState<Pair<String, String>?>,
    backupRoutine: BackupRoutine,
    dataDir: File,
    context: Context,
    scope: CoroutineScope,
    stressInjectRunning: MutableState<Boolean>,
    onStressInjectComplete: () -> Unit,
    userTier: UserTier,
    env: PlatformEnvironment,
    requestDelete: (File) -> Unit,
    onReturnToDashboard: () -> Unit,
    onBack: () -> Unit,
    importBackupLauncher: ManagedActivityResultLauncher<String, Uri?>,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activity: Activity?,
    accountantExportsVisible: Boolean,
    accountantPreviewCounts: Pair<Int, Int>,
    includeQuickBooksInAccountantPack: Boolean,
    accountantResolvedRange: AccountantExportDateRange,
    accountantReadmePeriodLabel: String,
    accountantPeriodPreset: MutableState<AccountantPeriodPreset>,
    accountantCustomFrom: MutableState<String>,
    accountantCustomTo: MutableState<String>,
    accountantEncryptedLauncher: ManagedActivityResultLauncher<String, Uri?>,
    accountantPlainZipLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    // The scaffold holds the top bar and the scrolling body. The dialogs below are composed after
    // it so they draw over the content.
    Scaffold(
        topBar = {
            DataManagerTopBar(
                userTier = userTier,
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
                importBackupLauncher = importBackupLauncher,
                dataFilesHelpSheet = dataFilesHelpSheet,
                unencryptedExportWarningFor = unencryptedExportWarningFor,
                exportFormatChoiceFor = exportFormatChoiceFor,
            )
        }
    ) { padding ->
        ProfessionalBackground {
            dataManagerScreenBody(
                padding = padding,
                accountantExportsVisible = accountantExportsVisible,
                dataFilesHelpSheet = dataFilesHelpSheet,
                accountantPreviewCounts = accountantPreviewCounts,
                includeQuickBooksInAccountantPack = includeQuickBooksInAccountantPack,
                accountantPeriodPreset = accountantPeriodPreset,
                accountantCustomFrom = accountantCustomFrom,
                accountantCustomTo = accountantCustomTo,
                exportFormatChoiceFor = exportFormatChoiceFor,
                scope = scope,
                dataDir = dataDir,
                onStressInjectComplete = onStressInjectComplete,
                context = context,
                stressInjectRunning = stressInjectRunning,
                files = files,
                dataRefreshTick = dataRefreshTick,
                showWipeThenInjectConfirm = showWipeThenInjectConfirm,
                userTier = userTier,
                activity = activity,
                calendarReadPermissionLauncher = calendarReadPermissionLauncher,
                env = env,
                requestDelete = requestDelete,
                showRestoreAuth = showRestoreAuth,
                pendingRestoreFile = pendingRestoreFile,
                restorePasswordField = restorePasswordField,
                restorePasswordVisible = restorePasswordVisible,
                pendingEncryptedRestoreBytes = pendingEncryptedRestoreBytes,
                showRestoreExportPassword = showRestoreExportPassword,
                pendingRestoreData = pendingRestoreData,
                healthReport = healthReport,
                showHealthCheck = showHealthCheck,
                pendingCalendarReadOp = pendingCalendarReadOp,
                showCalendarReadRationale = showCalendarReadRationale,
            )
        }
    }
    // The wipe confirmation is composed only while its flag is set. Confirming hides it and starts
    // the stress job with wipeAndInject.
    if (showWipeThenInjectConfirm.value) {
        val dialogContainerColor = cardElevated
        val dialogShape = RoundedCornerShape(16.dp)
        // Remembered without keys, because the holder it writes is remembered upstream and stays
        // the same object.
        val dismissWipeThenInjectConfirm: () -> Unit = remember {
            { showWipeThenInjectConfirm.value = false }
        }
        // Keyed on the plain values it captures. The holders it also uses come from remembered
        // state, so they stay the same objects across recompositions.
        val confirmWipeThenInject: () -> Unit = remember(
            scope,
            dataDir,
            onStressInjectComplete,
            context
        ) {
            {
                // The dialog is hidden before the job starts. If a job is already running,
                // runStressInject ignores this call.
                showWipeThenInjectConfirm.value = false
                runStressInject(
                    scope,
                    stressInjectRunning,
                    onStressInjectComplete,
                    context,
                    dataDir,
                    files,
                    dataRefreshTick,
                ) {
                    // Clears existing data before the test data is injected.
                    wipeAndInject(context)
                }
            }
        }
        AlertDialog(
            onDismissRequest = dismissWipeThenInjectConfirm,
            confirmButton = {
                TextButton(onClick = confirmWipeThenInject) {
                    Text("Wipe and inject")
                }
            },
            dismissButton = {
                TextButton(onClick = dismissWipeThenInjectConfirm) {
                    Text("Cancel")
                }
            },
            title = { Text("Wipe data first?") },
            text = { Text("Existing data will be wiped before the test data is injected.") },
            shape = dialogShape,
            containerColor = dialogContainerColor,
        )
    }
    // Dismissing the setup dialog also drops the export that was waiting for it, so that export is
    // cancelled.
    val dismissMasterPasswordSetup: () -> Unit = remember {
        {
            showMasterPasswordSetup.value = false
            pendingEncryptedExportWhich.value = DataManagerEncryptedExportPrompt.NONE
        }
    }
    val submitMasterPasswordSetup: () -> Unit = remember(
        backupRoutine,
        dataDir,
        context,
        accountantResolvedRange,
        accountantReadmePeriodLabel,
        accountantEncryptedLauncher
    ) {
        {
            showMasterPasswordSetup.value = false
            // The waiting export is read and cleared before it is run again. If setup still left
            // no password, runPasswordProtectedExport may record it once more.
            val which = pendingEncryptedExportWhich.value
            pendingEncryptedExportWhich.value = DataManagerEncryptedExportPrompt.NONE
            // Resume the export that was waiting for a master password.
            if (which != DataManagerEncryptedExportPrompt.NONE) {
                runPasswordProtectedExport(
                    pendingEncryptedExportWhich,
                    showMasterPasswordSetup,
                    backupRoutine,
                    dataDir,
                    context,
                    accountantResolvedRange,
                    accountantReadmePeriodLabel,
                    accountantEncryptedLauncher,
                    files,
                    dataRefreshTick,
                    pendingAccountantExportPassword,
                    pendingAccountantSnapshot,
                    pendingAccountantSuggestedFileName,
                    which,
                )
            }
        }
    }
    // This dialog is always composed and its visibility comes from visible. The other dialogs here
    // are only composed while their gating state is set.
    MasterPasswordSetupDialog(
        visible = showMasterPasswordSetup.value,
        onDismiss = dismissMasterPasswordSetup,
        onComplete = submitMasterPasswordSetup,
    )
    if (exportFormatChoiceFor.value != DataManagerEncryptedExportPrompt.NONE) {
        // Extra explanation is only shown for the accountant ZIP export.
        val formatChoiceHint: String? =
            if (exportFormatChoiceFor.value == DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP) {
                "For **Save for accountant (ZIP)** here, password-protected means **AES-256** ZIP entries (strongest common ZIP standard). Portable **backup** and **CSV** on this screen use different layouts: backup wraps an N78-Ops restore blob; password-protected **CSV** uses **ZipCrypto** so **Windows Extract all** can prompt\u2014**not** AES like the accountant pack."
            } else {
                null
            }
        val dismissFormatChoice: () -> Unit = remember {
            { exportFormatChoiceFor.value = DataManagerEncryptedExportPrompt.NONE }
        }
        val choosePasswordProtected: () -> Unit = remember(
            backupRoutine,
            dataDir,
            context,
            accountantResolvedRange,
            accountantReadmePeriodLabel,
            accountantEncryptedLauncher
        ) {
            {
                // The prompt is read and closed first. runPasswordProtectedExport then writes the
                // file, opens the save picker, or asks for password setup.
                val which = exportFormatChoiceFor.value
                exportFormatChoiceFor.value = DataManagerEncryptedExportPrompt.NONE
                runPasswordProtectedExport(
                    pendingEncryptedExportWhich,
                    showMasterPasswordSetup,
                    backupRoutine,
                    dataDir,
                    context,
                    accountantResolvedRange,
                    accountantReadmePeriodLabel,
                    accountantEncryptedLauncher,
                    files,
                    dataRefreshTick,
                    pendingAccountantExportPassword,
                    pendingAccountantSnapshot,
                    pendingAccountantSuggestedFileName,
                    which,
                )
            }
        }
        // Remembered without keys, because it touches only holders.
        val chooseUnencrypted: () -> Unit = remember {
            {
                val which = exportFormatChoiceFor.value
                exportFormatChoiceFor.value = DataManagerEncryptedExportPrompt.NONE
                // Moves the same prompt from the format choice to the unencrypted warning, so the
                // warning dialog opens for that export.
                unencryptedExportWarningFor.value = which
            }
        }
        ExportFormatChoiceDialog(
            dismissFormatChoice, choosePasswordProtected,
            chooseUnencrypted, formatChoiceHint
        )
    }
    // Composed only while a warning is set. Confirm runs the unprotected export, and dismiss
    // clears the prompt without exporting.
    if (unencryptedExportWarningFor.value != DataManagerEncryptedExportPrompt.NONE) {
        val confirmUnencryptedExport: () -> Unit =
            remember(
                backupRoutine,
                dataDir,
                context,
                accountantResolvedRange,
                accountantReadmePeriodLabel,
                accountantPlainZipLauncher
            ) {
                {
                    // This lambda does not reset unencryptedExportWarningFor itself. It hands the
                    // holder to runConfirmedUnencryptedExport, while the dismiss path below clears it
                    // directly.
                    runConfirmedUnencryptedExport(
                        backupRoutine,
                        dataDir,
                        context,
                        accountantResolvedRange,
                        accountantReadmePeriodLabel,
                        accountantPlainZipLauncher,
                        unencryptedExportWarningFor,
                        { refreshData(dataDir, files, dataRefreshTick) },
                        pendingAccountantSnapshot,
                        pendingAccountantSuggestedFileName,
                    )
                }
            }
        // Dismissing only clears the prompt. No file is written.
        val dismissUnencryptedWarning: () -> Unit = remember {
            { unencryptedExportWarningFor.value = DataManagerEncryptedExportPrompt.NONE }
        }
        UnencryptedExportWarningDialog(confirmUnencryptedExport, dismissUnencryptedWarning)
    }
}

// Body of the data manager screen: the header card with its help button, the
// accountant export and stress fixture cards, and the list of backup files.
@Composable
private fun dataManagerScreenBody(
    padding: androidx.compose.foundation.layout.PaddingValues,
    accountantExportsVisible: Boolean,
    dataFilesHelpSheet: MutableState<Pair<String, String>?>,
    accountantPreviewCounts: Pair<Int, Int>,
    includeQuickBooksInAccountantPack: Boolean,
    accountantPeriodPreset: MutableState<AccountantPeriodPreset>,
    accountantCustomFrom: MutableState<String>,
    accountantCustomTo: MutableState<String>,
    exportFormatChoiceFor: MutableState<DataManagerEncryptedExportPrompt>,
    scope: CoroutineScope,
    dataDir: File,
    onStressInjectComplete: () -> Unit,
    context: Context,
    stressInjectRunning: MutableState<Boolean>,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    showWipeThenInjectConfirm: MutableState<Boolean>,
    userTier: UserTier,
    activity: Activity?,
    calendarReadPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    env: PlatformEnvironment,
    requestDelete: (File) -> Unit,
    showRestoreAuth: MutableState<Boolean>,
    pendingRestoreFile: MutableState<File?>,
    restorePasswordField: MutableState<InputFieldState>,
    restorePasswordVisible: MutableState<Boolean>,
    pendingEncryptedRestoreBytes: MutableState<ByteArray?>,
    showRestoreExportPassword: MutableState<Boolean>,
    pendingRestoreData: MutableState<String?>,
    healthReport: MutableState<HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    pendingCalendarReadOp: MutableState<PendingCalendarReadOp?>,
    showCalendarReadRationale: MutableState<Boolean>,
) {
    // The page scrolls as a whole. Cards stack above a fixed-height file list.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(15.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Portable backups & restore",
                        color = cobaltPrimary,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f).padding(end = 4.dp),
                    )
                    // Remembered without keys, because it only writes the help holder with a fixed
                    // title and body.
                    val onHelp =
                        remember {
                            {
                                writeDataFilesHelpSheet(
                                    dataFilesHelpSheet,
                                    "Portable backups & restore" to
                                        "**Backup** (disk icon): saves a full portable snapshot as plain **.json** or password-protected **.zip** into the file list on this screen.\n\n**Import** (folder icon): pick **.json** or **.zip** from cloud, **Downloads**, USB, or a folder your mail app saved to. N78-Ops does **not** read email in place\u2014if the backup **arrived by email**, open the message, **download or save** the attachment (forwarding to yourself is fine), then **Import** that file here.\n\n**Restore**: tap a row, then confirm with your **master password** (the same one from setup). Password-protected **.zip** backups use that password when created\u2014no separate export password to remember.\n\n**Export CSV** (download icon): writes a client-registry spreadsheet for Excel or other tools\u2014it is **not** a full restore format; **Restore** does not read it.",
                                )
                            }
                        }
                    SolsaZaHelpIconButton(contentDescription = "Help: Portable backups & restore", onClick = onHelp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The accountant card appears only when the feature flag allows it, matching the cleanup
        // in DataManagerScreen's LaunchedEffect.
        if (accountantExportsVisible) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, cardStroke),
            ) {
                accountantPackSection(
                    accountantPreviewCounts,
                    includeQuickBooksInAccountantPack,
                    dataFilesHelpSheet,
                    accountantPeriodPreset,
                    accountantCustomFrom,
                    accountantCustomTo,
                    exportFormatChoiceFor,
                )
            }
        }
        // The two debug conditions differ only in the stress flag. A debug build shows exactly one
        // of these two cards, and a release build shows neither.
        if (BuildConfig.DEBUG && !BuildConfig.ENABLE_STRESS_FIXTURES) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, cardStroke),
            ) {
                debugContent()
            }
        }
        if (BuildConfig.DEBUG && BuildConfig.ENABLE_STRESS_FIXTURES) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, cardStroke),
            ) {
                StressFixturesSection(
                    scope,
                    dataDir,
                    onStressInjectComplete,
                    context,
                    stressInjectRunning,
                    files,
                    dataRefreshTick,
                    showWipeThenInjectConfirm,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The screen scrolls, so the file list gets a height of its own below the cards, however
        // many cards are shown.
        Box(
            modifier = Modifier.height(420.dp).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reads the list holder during composition, so this box recomposes when refreshData
            // replaces the list.
            val fileList = readFiles(files)
            // BASIC skips the master-password dialog and goes straight to reading the file. Other
            // tiers first open that dialog for the chosen file.
            val onRestoreRequest =
                remember(userTier, context, activity, calendarReadPermissionLauncher, env) {
                    { file: File ->
                        if (userTier == UserTier.BASIC) {
                            startRestoreFromPickedFile(
                                env,
                                showRestoreAuth,
                                pendingRestoreFile,
                                restorePasswordField,
                                restorePasswordVisible,
                                pendingEncryptedRestoreBytes,
                                showRestoreExportPassword,
                                pendingRestoreData,
                                context,
                                healthReport,
                                showHealthCheck,
                                activity,
                                calendarReadPermissionLauncher,
                                pendingCalendarReadOp,
                                showCalendarReadRationale,
                                file,
                            )
                        } else {
                            // The file is written before the flag. The dialog needs both to be
                            // set, so it never opens without a file.
                            writePendingRestoreFile(pendingRestoreFile, file)
                            writeShowRestoreAuth(showRestoreAuth, true)
                        }
                    }
                }
            val onDeleteRequest =
                remember(requestDelete) { { file: File -> requestDelete(file) } }
            // FilesList gets plain callbacks. Taps on a row are wired to sharing, restoring and
            // deleting.
            FilesList(fileList, context, onRestoreRequest, onDeleteRequest)
        }
    }
}

// Debug card shown when the engineer stress tools are not in this build.
@Composable
private fun debugContent() {
    // Explains that the stress tools are missing from this debug build, using fixed copy from
    // UiCopy.
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(UiCopy.Diagnostics.stressFixturesMissingTitle, color = cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
        Text(UiCopy.Diagnostics.stressFixturesMissingBody, color = textDim, fontSize = AppTextSizes.sm)
    }
}

// Accountant ZIP card: header with help, period chips, optional custom range, preview line and export button.
@Composable
private fun accountantPackSection(
    accountantPreviewCounts: Pair<Int, Int>,
    includeQuickBooksInAccountantPack: Boolean,
    dataFilesHelpSheet: MutableState<Pair<String, String>?>,
    accountantPeriodPreset: MutableState<AccountantPeriodPreset>,
    accountantCustomFrom: MutableState<String>,
    accountantCustomTo: MutableState<String>,
    exportFormatChoiceFor: MutableState<DataManagerEncryptedExportPrompt>,
) {
    // Writes only to holders. DataManagerScreen turns the preset and custom fields into the range,
    // label and counts that this card shows on its next composition.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "For accountant",
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 4.dp),
                color = cobaltPrimary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.Bold,
            )
            SolsaZaHelpIconButton(
                contentDescription = "Help: For accountant",
                onClick = {
                    dataFilesHelpSheet.value =
                        "For accountant" to
                        if (includeQuickBooksInAccountantPack) {
                            "ZIP for your accountant: **QuickBooks Desktop** `.iif` (open **A/R** invoices for approved unpaid quotes, **PAYMENT** for paid quotes, **CHECK** for expenses), **QuickBooks Online**-style journal `.csv`, a **README**, `quotes_accountant.csv`, and a **standalone HTML quote per row**. When export protection is on, the ZIP uses **AES-256** entry encryption (strongest common password-protected `.zip` standard; **7-Zip** or **WinZip** if a built-in unzip tool cannot open it). That is still **weaker overall** than data held inside the app’s secure store. Password-protected exports use your **master password** from setup—store and protect it like a key to your business. In the save screen, use the sidebar or overflow menu to pick **Documents** or another folder if you do not want Downloads. After save, a share sheet opens."
                        } else {
                            "ZIP for your accountant: `quotes_accountant.csv` and a **standalone HTML quote per row** (expenses appear in the CSV). QuickBooks Desktop `.iif` and journal files are omitted while **QuickBooks export** is off under Settings → Data & backups. When export protection is on, the ZIP uses **AES-256** entry encryption (strongest common password-protected `.zip` standard; **7-Zip** or **WinZip** if a built-in unzip tool cannot open it). That is still **weaker overall** than data held inside the app’s secure store. Password-protected exports use your **master password** from setup—store and protect it like a key to your business. In the save screen, use the sidebar or overflow menu to pick **Documents** or another folder if you do not want Downloads. After save, a share sheet opens."
                        }
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        Text("What to include in the ZIP", color = graphiteText, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip writes its preset into the holder and shows as selected when it matches.
            // The range, label and preview counts then recompute through DataManagerScreen's keyed
            // remembers.
            FilterChip(
                selected = accountantPeriodPreset.value == AccountantPeriodPreset.AllTime,
                onClick = { accountantPeriodPreset.value = AccountantPeriodPreset.AllTime },
                label = { Text("All time") },
                colors =
                    FilterChipDefaults.filterChipColors(
                        labelColor = textDim,
                        selectedContainerColor = electricCyan.copy(alpha = 0.22f),
                        selectedLabelColor = cobaltPrimary,
                    ),
                border =
                    FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = accountantPeriodPreset.value == AccountantPeriodPreset.AllTime,
                        borderColor = cardStroke,
                        selectedBorderColor = cobaltPrimary,
                    ),
            )
            FilterChip(
                selected = accountantPeriodPreset.value == AccountantPeriodPreset.YearToDate,
                onClick = { accountantPeriodPreset.value = AccountantPeriodPreset.YearToDate },
                label = { Text("Year to date") },
                colors =
                    FilterChipDefaults.filterChipColors(
                        labelColor = textDim,
                        selectedContainerColor = electricCyan.copy(alpha = 0.22f),
                        selectedLabelColor = cobaltPrimary,
                    ),
                border =
                    FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = accountantPeriodPreset.value == AccountantPeriodPreset.YearToDate,
                        borderColor = cardStroke,
                        selectedBorderColor = cobaltPrimary,
                    ),
            )
            FilterChip(
                selected = accountantPeriodPreset.value == AccountantPeriodPreset.Last90Days,
                onClick = { accountantPeriodPreset.value = AccountantPeriodPreset.Last90Days },
                label = { Text("Last 90 days") },
                colors =
                    FilterChipDefaults.filterChipColors(
                        labelColor = textDim,
                        selectedContainerColor = electricCyan.copy(alpha = 0.22f),
                        selectedLabelColor = cobaltPrimary,
                    ),
                border =
                    FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = accountantPeriodPreset.value == AccountantPeriodPreset.Last90Days,
                        borderColor = cardStroke,
                        selectedBorderColor = cobaltPrimary,
                    ),
            )
            FilterChip(
                selected = accountantPeriodPreset.value == AccountantPeriodPreset.Custom,
                onClick = { accountantPeriodPreset.value = AccountantPeriodPreset.Custom },
                label = { Text("Custom") },
                colors =
                    FilterChipDefaults.filterChipColors(
                        labelColor = textDim,
                        selectedContainerColor = electricCyan.copy(alpha = 0.22f),
                        selectedLabelColor = cobaltPrimary,
                    ),
                border =
                    FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = accountantPeriodPreset.value == AccountantPeriodPreset.Custom,
                        borderColor = cardStroke,
                        selectedBorderColor = cobaltPrimary,
                    ),
            )
        }
        // The date fields appear only for Custom and are not validated here. Text shorter than ten
        // characters leaves that end open when the range is resolved.
        if (accountantPeriodPreset.value == AccountantPeriodPreset.Custom) {
            Spacer(Modifier.height(8.dp))
            IndInputDefaults.UnboxedSettingsField(
                label = "From (yyyy-MM-dd)",
                value = accountantCustomFrom.value,
                onValueChange = { accountantCustomFrom.value = it },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            IndInputDefaults.UnboxedSettingsField(
                label = "To (yyyy-MM-dd)",
                value = accountantCustomTo.value,
                onValueChange = { accountantCustomTo.value = it },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The counts come from accountantExportPreviewCounts: first is matching quotes, second is
        // matching expenses.
        Text(
            text = UiCopy.DataFiles.accountantPeriodPreviewLine(accountantPreviewCounts.first, accountantPreviewCounts.second),
            color = textDim,
            fontSize = AppTextSizes.sm,
        )
        Spacer(Modifier.height(8.dp))
        // Unlike the top bar's backup and CSV buttons, this button does not check the tier. It
        // opens the format choice for the accountant ZIP.
        Button(
            onClick = {
                exportFormatChoiceFor.value = DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP
            },
            colors = SolsaZaFilledPrimaryButtonColors(),
        ) {
            Text("Choose output for accountant ZIP…", fontWeight = FontWeight.Bold)
        }
    }
}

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
    // Engineer tools. Two of the buttons run through runStressInject, so they share one running
    // flag, one progress bar and one disabled state.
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
        // The progress bar and note appear only while a job runs.
        if (stressInjectRunning.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = cobaltPrimary)
            Text(
                "Building fixtures on a background thread (~30s). You can scroll; avoid leaving this screen.",
                color = textDim,
                fontSize = AppTextSizes.sm,
            )
        }
        // The trailing block loads the fixtures; its summary is shown in a toast after the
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
                ) { injectFromSettingsUi() }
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
        // Only opens the confirmation dialog. The wipe itself starts from that dialog's confirm
        // button.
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
        // Sample export runs directly in the scope, outside the running flag, so this button stays
        // enabled during a stress job.
        Button(
            onClick = { scope.launch { exportSamplesAndToast(context) } },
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
    accountantEncryptedLauncher: ManagedActivityResultLauncher<String, Uri?>,
    files: MutableState<List<File>>,
    dataRefreshTick: MutableIntState,
    pendingAccountantExportPassword: MutableState<String?>,
    pendingAccountantSnapshot: MutableState<AccountantExportSnapshot?>,
    pendingAccountantSuggestedFileName: MutableState<String?>,
    which: DataManagerEncryptedExportPrompt,
) {
    // No current password means either setup is needed or nothing can be done. Only the first case
    // records the export and opens the setup dialog; otherwise the function returns without a
    // message.
    val pwd = MasterPasswordExportGate.currentPassword()
    if (pwd == null) {
        if (MasterPasswordExportGate.needsSetup()) {
            pendingEncryptedExportWhich.value = which
            showMasterPasswordSetup.value = true
        }
        return
    }
    when (which) {
        DataManagerEncryptedExportPrompt.REGISTRY_BACKUP -> {
            // The returned payload is the backup JSON, which is encrypted into portable ZIP bytes
            // with a char copy of the password.
            val (_, json) = backupRoutine.createManualBackupReturningPayload()
            val chars = pwd.toCharArray()
            val bytes = ExportEncryption.encryptUtf8StringToPortableZipFile(json, chars)
            // The protected backup goes into dataDir under the routine's base name with .zip, so
            // it appears in the file list after the refresh.
            val outFile = File(dataDir, backupRoutine.portableBackupFileBaseName() + ".zip")
            try {
                outFile.writeBytes(bytes)
            } catch (e: IOException) {
                // A write failure shows the toast and returns before the refresh, so the list is
                // not reloaded.
                showExportFailedToast(context)
                return
            }
            refreshData(dataDir, files, dataRefreshTick)
            Toast.makeText(context, "Backup saved.", Toast.LENGTH_SHORT).show()
        }
        DataManagerEncryptedExportPrompt.CSV -> {
            // The CSV file name uses the current time in milliseconds, so each export gets a new
            // name.
            val (_, csv) = backupRoutine.exportToCsvReturningPayload()
            val ts = System.currentTimeMillis()
            val zipFile = File(dataDir, "N78_CSV_PORTABLE_$ts.zip")
            // `ok` is whatever the zip writer returns. `use` closes the stream whether it succeeds
            // or fails. A false result or an IOException reaches the failure toast.
            val ok = try {
                zipFile.outputStream().buffered().use {
                    val chars = pwd.toCharArray()
                    PasswordProtectedSingleFileZip.write(it, chars, "N78-Ops_ClientRegistry.csv", csv)
                }
            } catch (e: IOException) {
                false
            }
            // A false result from the writer and an IOException both reach the same failure toast.
            if (ok) {
                refreshData(dataDir, files, dataRefreshTick)
                Toast.makeText(context, "Spreadsheet exported.", Toast.LENGTH_SHORT).show()
            } else {
                showExportFailedToast(context)
            }
        }
        DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP -> {
            // The password, snapshot and name are stored before the picker opens.
            // exportAccountantEncrypted takes and clears them when the picker returns.
            pendingAccountantExportPassword.value = pwd
            pendingAccountantSnapshot.value =
                AccountantExportSnapshot(accountantResolvedRange, accountantReadmePeriodLabel)
            val suggested = "N78-Ops_accountant_${System.currentTimeMillis()}.zip"
            pendingAccountantSuggestedFileName.value = suggested
            accountantEncryptedLauncher.launch(suggested)
        }
        DataManagerEncryptedExportPrompt.NONE -> Unit
    }
}

/**
 * A shared long toast for any failed local export write.
 */
private fun showExportFailedToast(context: Context) {
    Toast.makeText(
        context,
        "We couldn\u2019t export the file. Check that storage is available and try again.",
        Toast.LENGTH_LONG,
    ).show()
}

// Clears the unencrypted-export warning and runs the export it was shown for.
private fun runConfirmedUnencryptedExport(
    backupRoutine: BackupRoutine,
    dataDir: File,
    context: Context,
    accountantResolvedRange: AccountantExportDateRange,
    accountantReadmePeriodLabel: String,
    accountantPlainZipLauncher: ManagedActivityResultLauncher<String, Uri?>,
    unencryptedExportWarningFor: MutableState<DataManagerEncryptedExportPrompt>,
    refreshData: () -> Unit,
    pendingAccountantSnapshot: MutableState<AccountantExportSnapshot?>,
    pendingAccountantSuggestedFileName: MutableState<String?>
) {
    // The prompt is read and cleared first, so the warning dialog closes whichever branch runs.
    val action = unencryptedExportWarningFor.value
    unencryptedExportWarningFor.value = DataManagerEncryptedExportPrompt.NONE
    when (action) {
        DataManagerEncryptedExportPrompt.REGISTRY_BACKUP -> {
            val (_, json) = backupRoutine.createManualBackupReturningPayload()
            try {
                // The unprotected backup is written as UTF-8 JSON under the same base name, with
                // .json, into dataDir.
                File(dataDir, backupRoutine.portableBackupFileBaseName() + ".json").writeText(json, Charsets.UTF_8)
            } catch (e: IOException) {
                showExportFailedToast(context)
                return
            }
            refreshData()
            Toast.makeText(context, "Backup saved.", Toast.LENGTH_SHORT).show()
        }
        DataManagerEncryptedExportPrompt.CSV -> {
            val (_, csv) = backupRoutine.exportToCsvReturningPayload()
            val ts = System.currentTimeMillis()
            try {
                // The plain CSV gets the same timestamped name pattern as the protected one,
                // ending in .csv.
                File(dataDir, "N78_CSV_PORTABLE_" + ts + ".csv").writeText(csv, Charsets.UTF_8)
            } catch (e: IOException) {
                showExportFailedToast(context)
                return
            }
            refreshData()
            Toast.makeText(context, "Spreadsheet exported.", Toast.LENGTH_SHORT).show()
        }
        DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP -> {
            // The snapshot and name are stored for exportAccountantPlain, which takes and clears
            // them when the save picker returns.
            pendingAccountantSnapshot.value =
                AccountantExportSnapshot(accountantResolvedRange, accountantReadmePeriodLabel)
            val zipName = "N78-Ops_accountant_" + System.currentTimeMillis() + ".zip"
            pendingAccountantSuggestedFileName.value = zipName
            accountantPlainZipLauncher.launch(zipName)
        }
        DataManagerEncryptedExportPrompt.NONE -> Unit
    }
}

@Composable
fun FilesList(
    files: List<File>,
    context: Context,
    onRestoreRequest: (File) -> Unit,
    onDeleteRequest: (File) -> Unit
) {
    // An empty list shows a centered message inside the 420dp box instead of an empty column.
    if (files.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "No portable backup files in this list yet.", fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                    color = GraphiteText
                )
            }
        }
    } else {
        // The LazyColumn fills the fixed-height box given by the body, so it scrolls inside that
        // height while the page scrolls around it.
        androidx.compose.foundation.lazy.LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize()) {
            // Tapping the card itself shares the file. Restore and delete are separate icon
            // buttons on the row.
            items(files) { file ->
                AppCardSurface(
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = 18.dp,
                    elevation = 4.dp,
                    containerColor = ThemeBridgeColors.InputSurface,
                    contentColor = ThemeBridgeColors.GraphiteText,
                    onClick = { shareFile(context, file) }
                ) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Description, contentDescription = null, modifier = Modifier.size(22.dp), tint = ThemeBridgeColors.DarkBlue)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                file.name, fontWeight = FontWeight.SemiBold,
                                color = ThemeBridgeColors.GraphiteText,
                                maxLines = 1
                            )
                            // The date uses the device's default locale with a day/month/year,
                            // 24-hour pattern, built from the file's lastModified.
                            Text(
                                java.text.SimpleDateFormat(
                                    "dd/MM/yyyy HH:mm",
                                    java.util.Locale.getDefault()
                                )
                                    .format(java.util.Date(file.lastModified())), fontSize = AppTextSizes.caption,
                                color = ThemeBridgeColors.SilverMuted
                            )
                        }
                        IconButton(onClick = { onRestoreRequest(file) }) {
                            Icon(
                                Icons.Default.Restore,
                                contentDescription = "Restore from this file",
                                tint = ThemeBridgeColors.GreenSuccess
                            )
                        }
                        IconButton(onClick = { onDeleteRequest(file) }) {
                            Icon(
                                Icons.Default.Delete,
                                contentDescription = "Delete file",
                                tint = ThemeBridgeColors.RedOverdue
                            )
                        }
                    }
                }
            }
        }
    }
}

// Clickable card: rounded corners, shadow elevation, and the given container and content colours.
@Composable
private fun AppCardSurface(
    modifier: Modifier,
    cornerRadius: Dp,
    elevation: Dp,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Uses the clickable Surface overload, so the whole card is a single tap target that calls
    // onClick.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(cornerRadius),
        color = containerColor,
        contentColor = contentColor,
        shadowElevation = elevation,
        content = content,
    )
}

// Draws one row for a file in the list, with its name, size (in KB) and
// restore, share and delete actions.
@Composable
fun FileRow(file: File, onShare: () -> Unit, onRestore: () -> Unit, onDelete: () -> Unit) {
    // A row with name, size and three actions. Unlike FilesList rows, the card itself does not
    // react to taps.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = cardElevated, border = BorderStroke(1.dp, cardStroke)) {
        Row(modifier = Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = cobaltPrimary)
            Spacer(Modifier.width(15.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(file.name, color = graphiteText, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
                // Integer division rounds down: 1,500 bytes shows as 1 KB, and anything under
                // 1,024 bytes shows as 0 KB.
                Text("${file.length() / 1024} KB", color = textDim, fontSize = AppTextSizes.button)
            }
            IconButton(onClick = onRestore) { Icon(Icons.Default.Restore, contentDescription = "Restore", tint = cobaltPrimary) }
            IconButton(onClick = onShare) { Icon(Icons.Default.Share, contentDescription = "Share", tint = cobaltPrimary) }
            // Delete goes through DeleteIconButton with a translucent red tint. Its description
            // asks for a long press.
            DeleteIconButton(onClick = onDelete, tint = Color(0xFFEF4444).copy(0.7f), contentDescription = "Delete file (hold)")
        }
    }
}

// Returns the MIME type for the file's extension, or "*/*" when it is unknown.
fun getMimeType(file: File): String {
    val ext = file.extension
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
}
