/*
 * Shows a confirmation dialog before a backup restore that summarizes a HealthReport: a fixed
 * data-loss warning, the duplicate and conflict counts, and any warnings as a bulleted list. The
 * Import button calls onConfirm, while the Cancel button and any dismissal call onCancel, so the
 * caller decides whether the restore runs. The dialog holds no state of its own and stays on
 * screen until the caller stops composing it.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.logic.core.HealthReport
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun HealthCheckDialog(
    report: HealthReport,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // A back press or a tap outside the dialog goes through onDismissRequest to onCancel, so it is
    // treated the same as pressing Cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            Button(
                onClick = onConfirm,
                shape = RoundedCornerShape(8.dp),
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                // Pressing Import only reports the choice through onConfirm; the dialog performs
                // no restore itself.
                Text("Import", fontSize = AppTextSizes.button)
            }
        },
        dismissButton = {
            Button(
                onClick = { onCancel() },
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                Text("Cancel", fontSize = AppTextSizes.button)
            }
        },
        title = { Text("Restore Review", fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This warning is shown first and regardless of the report, because a restore
                // replaces existing data whether or not duplicates or conflicts were found.
                Text(
                    "Restoring replaces all clients, quotes, and app settings on this device with this backup file. Current data will be lost unless you saved it elsewhere.",
                    fontSize = AppTextSizes.button,
                    color = graphiteText,
                    lineHeight = AppTextSizes.lineTight,
                    modifier = Modifier.padding(bottom = 12.dp)
                )

                Text(
                    UiCopy.HealthCheck.duplicates(report.duplicateCount),
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                    color = graphiteText
                )

                Text(
                    UiCopy.HealthCheck.conflicts(report.conflictCount),
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                    color = when {
                        // Conflicts get a fixed alert color only when the count is above zero; for
                        // example, a count of 0 keeps graphiteText and a count of 2 switches to
                        // the alert color.
                        report.conflictCount > 0 -> Color(0xFFEF4444)
                        else -> graphiteText
                    }
                )

                // The Details header and its spacer appear only when warnings exist, so an empty
                // list shows no bare header; each warning becomes one bulleted line in list order.
                if (report.warnings.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Details", fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold, color = electricCyan)
                    report.warnings.forEach { w ->
                        Text(
                            "• $w",
                            fontSize = AppTextSizes.button,
                            color = textDim,
                            lineHeight = AppTextSizes.lineTight,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(16.dp))
            Text(
                "Note: Exact duplicates will be skipped. Conflicting appointments will be restored as-is but flagged in your schedule.",
                fontSize = AppTextSizes.button,
                color = textDim,
                lineHeight = AppTextSizes.lineTight
            )
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = groupedSurface
    )
}
