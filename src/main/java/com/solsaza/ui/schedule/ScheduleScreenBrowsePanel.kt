package com.solsaza.ui.schedule

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solsaza.ui.cobaltPrimary

/**
 * Help glyph only; screen readers announce its content description instead.
 */
@Composable
fun helpJobsIcon() {
    // The AutoMirrored icon flips in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Filled.HelpOutline,
        contentDescription = "Help: show only jobs from this app on Calendar",
        modifier = Modifier.size(22.dp),
        tint = cobaltPrimary,
    )
}
