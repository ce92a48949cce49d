/*
 * Lays out the business logo setting in one horizontal row that takes its state from the caller.
 * showLogo and editMode come in as parameters, and changes go back out only through
 * onShowLogoChange and onLogoChanged. The thumbnail itself is drawn by a host found through a
 * composition local, so this file handles only arrangement and visibility.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp

import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Single row: label column, optional “On quote” toggle, logo thumbnail and optional help button.
 */
@Composable
fun BusinessLogoProfileRow(
    logoPath: String,
    profileRevision: Int,
    editMode: Boolean,
    showLogo: Boolean,
    onShowLogoChange: (Boolean) -> Unit,
    onLogoChanged: () -> Unit,
    onHelpClick: (() -> Unit)? = null,
    subtitle: String? = null,
    showOnQuoteToggle: Boolean = true,
) {
    // Reading the composition local requires a provider higher in the tree.
    val hosts = LocalSettingsScreenHosts.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label column take all spare width, which pushes the remaining items
        // to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            IndInputDefaults.Label("Business logo")
            // A null, empty or whitespace-only subtitle is skipped.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = textDim,
                    fontSize = AppTextSizes.button,
                    lineHeight = AppTextSizes.lineSubtitle,
                )
            }
        }
        // Turning the toggle off removes the switch, its caption and the 16dp spacer as a group.
        if (showOnQuoteToggle) {
            // Outside edit mode the switch still shows showLogo but cannot be changed.
            Switch(
                checked = showLogo,
                onCheckedChange = onShowLogoChange,
                enabled = editMode,
                modifier = Modifier.scale(0.8f),
            )
            Text(
                text = "On quote",
                color = textDim,
                fontSize = AppTextSizes.sm,
            )
            Spacer(Modifier.width(16.dp))
        }
        // The host gets profileRevision so it can tell when the profile has changed.
        hosts.businessLogoThumbnail(
            logoPath,
            profileRevision,
            editMode,
            onLogoChanged,
        )
        // The help icon appears only when a click handler is passed.
        if (onHelpClick != null) {
            IconButton(onClick = onHelpClick) {
                Icon(
                    Icons.Outlined.HelpOutline,
                    contentDescription = "Why your logo matters",
                    tint = textDim,
                )
            }
        }
    }
}
