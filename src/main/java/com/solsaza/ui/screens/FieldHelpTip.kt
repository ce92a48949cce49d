/*
 * Renders a tappable help link for a form field and, when tapped, looks up the help text for that
 * field and passes it to the caller to display.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solsaza.ui.CobaltPrimary
import com.solsaza.ui.theme.AppTextSizes

/**
 * Help link under a field: shows [helpKeyForLabel]; tapping it looks up the help for [fieldLabel]
 * with [helpContentProvider] and hands title and body to [onClick].
 */
@Composable
fun FieldHelpTip(
    fieldLabel: String,
    helpKeyForLabel: String,
    helpContentProvider: (String) -> String,
    onClick: (title: String, body: String) -> Unit,
) {
    // The help body is fetched only on tap and keyed by fieldLabel, which also becomes the title;
    // helpKeyForLabel is only the visible link text.
    Row(
        modifier = Modifier
            .clickable { onClick(fieldLabel, helpContentProvider(fieldLabel)) }
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the link text beside it already labels the
        // row.
        Icon(Icons.Outlined.Info, contentDescription = null, tint = CobaltPrimary, modifier = Modifier.size(18.dp))
        Text(helpKeyForLabel, color = CobaltPrimary, fontSize = AppTextSizes.button)
    }
}
