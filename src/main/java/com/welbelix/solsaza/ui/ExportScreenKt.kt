/*
 * Renders a single card that explains what a full backup export contains and offers one button to
 * start it. The screen keeps no state of its own. Pressing the button calls the caller's
 * onExportRequested lambda directly, so the export work and whatever follows it are left to the
 * caller.
 */
@file:JvmName("ExportScreenKt")

package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes

/**
 * The export callback is the only input, so the screen can be reused or previewed with any lambda.
 */
@Composable
fun ExportVaultScreen(onExportRequested: () -> Unit) {
    // Padding is applied after fillMaxWidth, which leaves a 24dp margin inside the full width
    // around the card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        colors = CardDefaults.cardColors(containerColor = groupedSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription lets screen readers skip the shield as decorative, and the
            // title below carries the meaning.
            Icon(
                imageVector = Icons.Default.Shield,
                contentDescription = null,
                tint = electricCyan,
                modifier = Modifier.size(64.dp),
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "Full backup export",
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.SemiBold,
                color = electricCyan,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Save your clients, quotes, and money records to one portable backup file you can move or store safely.",
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.Medium,
                color = graphiteText,
                textAlign = TextAlign.Center,
                lineHeight = AppTextSizes.lineRelaxed,
            )
            // This text uses top padding instead of a Spacer, so its 12dp gap stays attached to
            // it.
            Text(
                text = "The file is meant for your own backups and recovery\u2014not for editing by hand.",
                fontSize = AppTextSizes.button,
                color = textDim,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )
            Spacer(modifier = Modifier.height(32.dp))
            // The lambda is passed straight to onClick, so each tap invokes onExportRequested once
            // more.
            Button(
                onClick = onExportRequested,
                modifier = Modifier.height(40.dp),
                colors = SolsaZaFilledPrimaryButtonColors(),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text("Create full backup export")
            }
        }
    }
}
