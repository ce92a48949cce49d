package com.welbelix.solsaza.platform

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.solsaza.ui.textDim

/** Applies the secure-window flag while the settings screen is shown. */
internal val `secureWindowEffectAndroid` = @Composable { com.welbelix.solsaza.ui.security.SecureWindowEffect() }

/** Intercepts the system back press while [enabled] is true. */
internal val `backHandlerAndroid` = @Composable { enabled: Boolean, onBack: () -> Unit ->
    if (enabled) {
        // BackHandler is composed only while enabled is true. When it turns false, leaving
        // composition unregisters the callback, so the back press falls through to the next
        // handler or the activity's default. Passing enabled = false to BackHandler instead would
        // also disable it, but keep it composed.
        BackHandler(onBack = { onBack() })
    }
}

/** Shows the privacy-policy dialog. */
internal val `privacyPolicyDialogAndroid` = @Composable { onDismiss: () -> Unit -> com.welbelix.solsaza.ui.common.PrivacyPolicyDialog(onDismiss = onDismiss) }

/** Shows the business-logo thumbnail. */
internal val `androidBusinessLogoThumbnail` = @Composable { logoPath: String, profileRevision: Int, editMode: Boolean, onPickLogo: () -> Unit ->
    AndroidBusinessLogoThumbnail(
        logoPath = logoPath,
        profileRevision = profileRevision,
        editMode = editMode,
        onPickLogo = onPickLogo,
    )
}

/** Hosts the SAF backup-folder picker. */
internal val `androidSafBackupFolderPicker` = @Composable { triggerPick: Boolean, onTriggerConsumed: () -> Unit, onSaved: () -> Unit ->
    AndroidSafBackupFolderPicker(
        triggerPick = triggerPick,
        onTriggerConsumed = onTriggerConsumed,
        onSaved = onSaved,
    )
}

/** Close icon for removing the logo. */
internal val `androidRemoveLogoIcon` = @Composable { Icon(Icons.Filled.Close, contentDescription = "Remove logo", tint = textDim) }
