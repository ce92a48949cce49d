/*
 * Builds the Android versions of the settings screen's host slots, plus the composables and share
 * helper they call. rememberAndroidSettingsScreenHosts gets the application object and its billing
 * manager, then fills a SettingsScreenHosts whose callbacks send folder picking, logo picking, the
 * paywall, backup runs, file writing and sharing to Android APIs. The folder picker runs when the
 * caller sets a boolean trigger, and it hands the trigger back through onTriggerConsumed. A good
 * pick keeps the tree permission, stores the URI and resyncs the backup schedule. Exported backups
 * are written under filesDir and shared as a FileProvider URI with a read grant.
 */
package com.welbelix.solsaza.platform

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.welbelix.solsaza.JobPhotoStorage
import com.welbelix.solsaza.SolsaZaApp
import com.welbelix.solsaza.QuickBooksVaultShare
import com.welbelix.solsaza.backup.BackupScheduleRegistrar
import com.welbelix.solsaza.backup.BackupScheduleRunner
import com.welbelix.solsaza.backup.SafBackupTarget
import com.welbelix.solsaza.logic.RegistryPurge
import com.welbelix.solsaza.security.ExportEncryption
import com.welbelix.solsaza.ui.PaywallDialog
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.textDim
import com.solsaza.ui.screens.SettingsScreenHosts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android-only UI slots for [SettingsScreen] that depend on Compose/Activity types.
 */
@Composable
fun rememberAndroidSettingsScreenHosts(): SettingsScreenHosts {
    val context = LocalContext.current
    // This assumes the application class is SolsaZaApp. Any other class makes the cast throw.
    val app = context.applicationContext as SolsaZaApp
    // The billing manager is read once per app instance, and the lambdas below capture this same
    // reference.
    val billingManager = remember(app) { app.billingManager }
    // The whole hosts object, with every lambda capturing context, app and billingManager, is
    // built again only when the context changes.
    return remember(context) {
        SettingsScreenHosts(
            secureWindow = secureWindowEffectAndroid,
            systemBackHandler = backHandlerAndroid,
            privacyPolicyDialog = privacyPolicyDialogAndroid,
            safBackupFolderPicker = { trigger, onTriggerConsumed, onSaved ->
                AndroidSafBackupFolderPicker(trigger, onTriggerConsumed, onSaved)
            },
            businessLogoThumbnail = { path, revision, edit, refresh ->
                AndroidBusinessLogoThumbnail(path.orEmpty(), revision, edit, refresh)
            },
            paywallDialog = { tier, onDismiss ->
                val activity = LocalContext.current as? Activity
                PaywallDialog(
                    currentTier = tier,
                    billingManager = billingManager,
                    activity = activity,
                    onDismiss = onDismiss
                )
            },
            executeFactoryReset = { RegistryPurge(context).executeFactoryReset() },
            syncBackupSchedule = {
                BackupScheduleRegistrar.sync(context, billingManager.tierState.value)
            },
            runSafBackupNow = { force ->
                withContext(Dispatchers.IO) {
                    // The backup runs on the IO dispatcher so the caller's coroutine does not
                    // block its thread, and the raw runner result is mapped to the slot's result
                    // type.
                    BackupScheduleRunner.toSafBackupRunResult(
                        BackupScheduleRunner.run(app, force)
                    )
                }
            },
            sharePortableBackupFile = { path, title, caption ->
                sharePortableBackupFileAndroid(
                    context = context,
                    file = File(path),
                    title = title,
                    caption = caption
                )
            },
            shareQuickBooksEncrypted = { bytes, base ->
                QuickBooksVaultShare.shareEncryptedPayload(
                    context = context,
                    payload = bytes,
                    baseFileName = base,
                    chooserTitle = "Send encrypted QuickBooks export"
                )
            },
            shareQuickBooksPlainIif = { bytes, base ->
                QuickBooksVaultShare.sharePlainIifPayload(
                    context = context,
                    payload = bytes,
                    baseFileName = base,
                    chooserTitle = "Send QuickBooks export"
                )
            },
            portableBackupExportDirPath = {
                File(context.filesDir, "N78-Ops").apply { mkdirs() }.absolutePath
            },
            writePortableBackupEncryptedZip = { dirPath, base, plaintextJson, passphrase ->
                runCatching {
                    // Any exception from encryption or from the write is caught by runCatching and
                    // becomes null. For example, base "backup-1" gives "<dirPath>/backup-1.zip",
                    // and writeBytes replaces any file already there.
                    val zipBytes = ExportEncryption.encryptUtf8StringToPortableZipFile(plaintextJson, passphrase)
                    val outFile = File(dirPath, "$base.zip")
                    outFile.writeBytes(zipBytes)
                    outFile.absolutePath
                }.getOrNull()
            },
            writePortableBackupPlainJson = { dirPath, base, plaintextJson ->
                runCatching {
                    // Works like the zip writer but stores the JSON as UTF-8 text in
                    // "<base>.json". A failed write returns null, and an existing file with that
                    // name is overwritten.
                    val out = File(dirPath, "$base.json")
                    out.writeText(plaintextJson, Charsets.UTF_8)
                    out.absolutePath
                }.getOrNull()
            }
        )
    }
}

/**
 * Opens the system folder picker and saves the chosen tree as the backup target. If the registry
 * manager is null, or the user cancels (null URI), the result is ignored with no message.
 */
@Suppress("LongMethod")
@Composable
internal fun AndroidSafBackupFolderPicker(
    triggerPick: Boolean,
    onTriggerConsumed: () -> Unit,
    onSaved: () -> Unit
) {
    val context = LocalContext.current
    val env = LocalEnv.current
    // The tier is collected as state, so the picker callback passes the tier current at pick time
    // to the schedule sync.
    val tier by env.billing.tierState.collectAsState()
    val rm = ClientManager.registryManager
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        val r = rm ?: return@rememberLauncherForActivityResult
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // The permission is taken first. A persistable grant lets the app keep folder access
            // after restarts, and if it throws, nothing is stored and the toast is shown instead.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            SafBackupTarget.persistUri(r, uri)
            // Syncing comes after persistUri so the schedule is registered against the newly
            // stored folder.
            BackupScheduleRegistrar.sync(context, tier)
            onSaved()
        } catch (t: Throwable) {
            env.showToast("Couldn’t open a share target. Try again or use another app.")
        }
    }
    // The effect restarts each time triggerPick changes. A false value does nothing, and consuming
    // a true value at once lets the caller set it again for another pick.
    LaunchedEffect(triggerPick) {
        if (!triggerPick) return@LaunchedEffect
        onTriggerConsumed()
        // The first launch suggests a starting folder. If that launch throws, a second try opens
        // the picker with no starting location, and a failure there is dropped silently.
        val opened = runCatching { picker.launch(SafBackupTarget.suggestedDocumentsFolderUri()) }.isSuccess
        if (!opened) { runCatching { picker.launch(null) } }
    }
}

/**
 * Shows a 48 dp logo preview. In edit mode it opens an image picker and adds a remove button, and
 * onPickLogo is called after each save or removal so the caller can refresh.
 */
@Composable
internal fun AndroidBusinessLogoThumbnail(
    logoPath: String,
    profileRevision: Int,
    editMode: Boolean,
    onPickLogo: () -> Unit
) {
    val context = LocalContext.current
    val env = LocalEnv.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Unreadable and TooLarge only show a toast. Only Ok changes the profile.
        when (val result = JobPhotoStorage.ingestBusinessLogo(context, uri)) {
            is JobPhotoStorage.BusinessLogoIngestResult.Ok -> {
                // A logo with no transparency is still saved, and the user just gets a warning.
                if (!result.hasTransparency) {
                    env.showImportantToast(
                        "Logo saved, but this file has no transparent background. " +
                                "For a clear edge on quotes, pick a PNG that already shows transparency in your gallery."
                    )
                }
                // Only the file name returned by ingest is stored. copy keeps the other profile
                // fields as they are.
                ProfileManager.saveProfile(
                    ProfileManager.profile.copy(logoPath = result.fileName)
                )
                onPickLogo()
            }
            JobPhotoStorage.BusinessLogoIngestResult.Unreadable ->
                env.showImportantToast("Could not read that image. Try a different JPG or PNG.")
            JobPhotoStorage.BusinessLogoIngestResult.TooLarge ->
                env.showImportantToast(
                    "That image is too large. Use a logo under 4 MB, or choose a smaller photo."
                )
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty path means no logo file, so the placeholder icon is shown.
        val file = if (logoPath.isNotEmpty()) JobPhotoStorage.businessLogoFile(context, logoPath) else null
        // Decoding is cached on path and revision. A logo overwritten under the same name, or a
        // file that appears later, is only decoded again when the revision changes.
        val bmp = remember(logoPath, profileRevision) {
            if (file != null && file.exists()) JobPhotoStorage.decodeBusinessLogoThumbnail(file.absolutePath) else null
        }
        // The tile can be tapped only in edit mode. While editing with no logo, it gets a light
        // cobalt fill and a border.
        Surface(
            modifier = Modifier.size(48.dp),
            shape = RoundedCornerShape(8.dp),
            color = if (editMode && bmp == null) cobaltPrimary.copy(alpha = 0.10f) else cardStroke,
            onClick = { if (editMode) picker.launch("image/*") },
            enabled = editMode,
            border = if (editMode) BorderStroke(1.dp, cobaltPrimary.copy(alpha = 0.5f)) else null
        ) {
            Box(contentAlignment = Alignment.Center) {
                if (bmp != null) {
                    // Crop fills the square tile. Outside edit mode the logo is dimmed to 0.8
                    // alpha.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "Business logo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        alpha = if (editMode) 1f else 0.8f
                    )
                } else {
                    Icon(
                        Icons.Filled.AddPhotoAlternate,
                        contentDescription = null,
                        tint = if (editMode) cobaltPrimary else textDim
                    )
                }
            }
        }
        // The remove button appears only while editing and only when a logo was decoded. After
        // clearing, onPickLogo triggers the caller's refresh.
        if (editMode && bmp != null) {
            IconButton(
                onClick = { JobPhotoStorage.clearBusinessLogo(context); onPickLogo() },
                content = { Icon(Icons.Filled.DeleteOutline, "Remove logo", tint = Color.Red) }
            )
        }
    }
}

/**
 * Shares one backup file through a chooser. The subject is the title and the body text is the
 * caption.
 */
private fun sharePortableBackupFileAndroid(
    context: Context,
    file: File,
    title: String,
    caption: String
) {
    // The authority is the package name plus ".fileprovider", and it has to match a FileProvider
    // declared for the app so the file can be turned into a content URI.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file
    )
    // Only the extension is checked, ignoring case. For example, "backup.ZIP" becomes
    // application/zip, and every other name, .json included, becomes application/json.
    val mime = when {
        file.name.endsWith(".zip", ignoreCase = true) -> "application/zip"
        else -> "application/json"
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, caption)
        // The URI is also set as ClipData so the read grant applies to the stream the receiver
        // opens.
        clipData = ClipData.newUri(context.contentResolver, file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, "Send or save backup")
    // The read grant is put on the chooser intent too, so it carries through to the app the user
    // picks.
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // If no activity can be started, the user sees a long toast rather than an exception.
    runCatching { context.startActivity(chooser) }
        .onFailure {
            Toast.makeText(
                context,
                "Couldn’t open a share target. Try again or use another app.",
                Toast.LENGTH_LONG
            ).show()
        }
}
