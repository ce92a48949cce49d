package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content block of the legal-compliance outlined surface: the text field slot above the supplied content.
@Composable
private fun legalComplianceOutlinedSurfaceLambda(
    content: @Composable ColumnScope.() -> Unit,
    innerTextField: @Composable () -> Unit,
) {
    // Full width lets the supplied content span the whole surface.
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The inner text field is composed inside a zero-height box.
        Box(
            modifier = Modifier.height(0.dp),
        ) { innerTextField() }
        // The box above takes no height, so the supplied content starts at the column's top and
        // fills the surface's visible area.
        content()
    }
}
