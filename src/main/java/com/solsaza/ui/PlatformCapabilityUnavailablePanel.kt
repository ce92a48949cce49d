/*
 * Draws a full-screen notice: a bold, primary-colored title and a smaller muted body, stacked in
 * the vertical center with 24dp padding all round.
 */
package com.solsaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.ui.theme.AppTextSizes

/** Explains, in place of a screen, that the plan allows it but this platform does not offer it yet. */
@Composable
fun PlatformCapabilityUnavailablePanel(title: String, body: String) {
    // fillMaxSize lets the Center arrangement place the text in the middle of the whole screen
    // area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        // An 8dp gap between the title and the body.
        Spacer(Modifier.height(8.dp))
        // The body uses the app's small text size rather than a typography style.
        Text(
            body,
            fontSize = AppTextSizes.sm,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
