/*
 * Renders two cards for the Today screen: an accounts-receivable summary built from a digest
 * snapshot, and a backup-health panel with actions. Both cards use the same elevated surface, 14dp
 * rounded corners, 1dp stroke border and padded column. Each card has a cobalt heading above body
 * text. Neither card keeps any state. The caller passes in display strings, snapshot values and
 * click callbacks, and each recomposition redraws from those arguments.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.logic.ar.ArDigestSnapshot
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.safetyYellow
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Shows receivable totals from the snapshot. The total comes in already formatted, so this card
 * only places the string and does no number or currency formatting of its own.
 */
@Composable
fun TodayArDigestCard(
    digest: ArDigestSnapshot,
    totalFormatted: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = "Accounts receivable",
                color = cobaltPrimary,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold,
            )
            // The body sentence comes from UiCopy, in the argument order formatted total, open
            // count, overdue count.
            Text(
                text = UiCopy.Today.arDigestBody(
                    totalFormatted,
                    digest.openCount,
                    digest.overdueCount,
                ),
                color = graphiteText,
                fontSize = AppTextSizes.button,
                lineHeight = AppTextSizes.lineSubtitle,
            )
            // The oldest-overdue line appears only when at least one item is overdue. For example,
            // overdueCount 3 with oldestOverdueDays 12 shows "Oldest overdue: 12 days", while
            // overdueCount 0 hides the line and never reads oldestOverdueDays.
            if (digest.overdueCount > 0) {
                Text(
                    text = "Oldest overdue: ${digest.oldestOverdueDays} days",
                    color = safetyYellow,
                    fontSize = AppTextSizes.button,
                )
            }
        }
    }
}

/**
 * Shows the caller's health label as given. Running a backup is a required callback, and the
 * data-manager link is optional.
 */
@Composable
fun TodayBackupHealthCard(
    healthLabel: String,
    onRunBackup: () -> Unit,
    onOpenDataManager: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Backup health",
                color = cobaltPrimary,
                fontSize = AppTextSizes.sm,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = healthLabel,
                color = graphiteText,
                fontSize = AppTextSizes.button,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clicking runs onRunBackup directly. The card does not disable the button or
                // track progress, so repeated taps each invoke the callback.
                Button(
                    onClick = onRunBackup,
                    shape = RoundedCornerShape(12.dp),
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) {
                    Text(UiCopy.Today.backupHealthRunNow, fontSize = AppTextSizes.emphasis)
                }
            }
            // With the default null, no data-manager link is drawn. Otherwise the text button
            // invokes the supplied lambda.
            onOpenDataManager?.let { open ->
                TextButton(onClick = open) {
                    Text(UiCopy.Today.backupHealthOpenDataManager)
                }
            }
            // This footnote is shown whatever the health label says.
            Text(
                text = "Encrypted portable backup to your chosen folder.",
                color = textDim,
                fontSize = AppTextSizes.button,
            )
        }
    }
}
