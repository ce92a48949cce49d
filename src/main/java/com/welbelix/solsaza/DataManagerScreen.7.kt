package com.welbelix.solsaza

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.solsaza.core.UserTier
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.theme.AppTextSizes
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Body of the data manager screen: the header card with its help button, the
// accountant export and stress fixture cards, and the list of backup files.
@Composable
private fun dataManagerScreenBody(
    padding: androidx.compose.foundation.layout.PaddingValues,
    accountantExportsVisible: Boolean,
    dataFilesHelpSheet: MutableState<Pair<String, String>?>,
    accountantPreviewCounts: Pair<Triple<Int, Int, Int>, Triple<Int, Int, Int>>,
    includeQuickBooksInAccountantPack: Boolean,
    accountantPeriodPreset: MutableState<String>,
    accountantCustomFrom: MutableState<String>,
    accountantCustomTo: MutableState<String>,
    exportFormatChoiceFor: MutableState<List<File>?>,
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
    env: PlatformEnvironment?,
    requestDelete: (File) -> Unit,
    showRestoreAuth: MutableState<Boolean>,
    pendingRestoreFile: MutableState<File?>,
    restorePasswordField: MutableState<String>,
    restorePasswordVisible: MutableState<Boolean>,
    pendingEncryptedRestoreBytes: MutableState<ByteArray?>,
    showRestoreExportPassword: MutableState<Boolean>,
    pendingRestoreData: MutableState<BackupData?>,
    healthReport: MutableState<HealthReport?>,
    showHealthCheck: MutableState<Boolean>,
    pendingCalendarReadOp: MutableState<CalendarReadOp?>,
    showCalendarReadRationale: MutableState<CalendarReadOp?>,
) {
    // The outer padding insets the content first, then 16.dp is added on each side, so cards never
    // sit under system bars.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(padding)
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
                    // Remembered with no keys so the help button keeps one onClick across
                    // recompositions. It captures only the dataFilesHelpSheet holder and the fixed
                    // help text.
                    val onHelp =
                        remember {
                            {
                                // The pair is the sheet title and its body. The body states that
                                // Export CSV output is not a restore format, so it must stay in
                                // step with what Restore accepts.
                                setDataFilesHelpSheet(
                                    dataFilesHelpSheet,
                                    "Portable backups & restore" to
                                        "**Backup** (disk icon): saves a full portable snapshot as plain **.json** or password-protected **.zip** into the file list on this screen.\n\n**Import** (folder icon): pick **.json** or **.zip** from cloud, **Downloads**, USB, or a folder your mail app saved to. N78-Ops does **not** read email in place\u2014if the backup **arrived by email**, open the message, **download or save** the attachment (forwarding to yourself is fine), then **Import** that file here.\n\n**Restore**: tap a row, then confirm with your **master password** (the same one from setup). Password-protected **.zip** backups use that password when created\u2014no separate export password to remember.\n\n**Export CSV** (download icon): writes a client-registry spreadsheet for Excel or other tools\u2014it is **not** a full restore format; **Restore** does not read it.",
                                )
                            }
                        }
                    SolsaZaHelpIconButton(accessibilityLabel = "Help: Portable backups & restore", onClick = onHelp)
                }
            }
        }
        // This spacer always sits under the header card, and the accountant card reuses it. Each
        // debug card adds its own 12.dp spacer above itself.
        Spacer(Modifier.height(12.dp))
        // The accountant card is hidden entirely when accountantExportsVisible is false, and no
        // extra gap is left in its place.
        if (accountantExportsVisible) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, cardStroke),
            ) {
                accountantExportsCard(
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
        // In debug builds exactly one of the debug card and the stress fixture card shows, chosen
        // by ENABLE_STRESS_FIXTURES. Release builds show neither.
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
        // Stress fixtures get the scope, data dir, files state and refresh tick, so an inject can
        // update the list below without leaving this screen.
        if (BuildConfig.DEBUG && BuildConfig.ENABLE_STRESS_FIXTURES) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, cardStroke),
            ) {
                stressInjectCard(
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
        // weight(1f) gives the file list all height left after the cards. Because the outer Column
        // fills the screen, the list shrinks as more cards are shown.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            val fileList = filesValue(files)
            // Keyed on tier, context, activity, launcher and env so the handler is rebuilt when
            // any of them changes. The MutableState holders are not keys because the lambda reads
            // and writes them at click time.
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
                            // The file is staged before the prompt is raised, so the prompt never
                            // opens without a file to restore.
                            setPendingRestoreFile(pendingRestoreFile, file)
                            setShowRestoreAuth(showRestoreAuth, true)
                        }
                    }
                }
            // Keyed on requestDelete so the wrapper changes only when the caller passes a new
            // delete callback.
            val onDeleteRequest =
                remember(requestDelete) { { file: File -> requestDelete(file) } }
            FilesList(fileList, context, onRestoreRequest, onDeleteRequest)
        }
    }
}
