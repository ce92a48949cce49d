package com.welbelix.solsaza

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

// Accountant ZIP card: header with help, period chips, optional custom range, preview line and export button.
@Composable
private fun accountantPackSection(
    accountantPreviewCounts: Pair<Int, Int>,
    includeQuickBooksInAccountantPack: Boolean,
    dataFilesHelpSheet: MutableState<Pair<String, String>?>,
    accountantPeriodPreset: MutableState<AccountantPeriodPreset>,
    accountantCustomFrom: MutableState<String>,
    accountantCustomTo: MutableState<String>,
    exportFormatChoiceFor: MutableState<DataManagerEncryptedExportPrompt?>,
) {
    // All state is hoisted through MutableState parameters owned by the caller. This section only
    // reads and writes them and keeps no state of its own.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left over, which keeps the help button
            // pinned to the end of the row. A long title wraps instead of pushing the button
            // off-screen.
            Text(
                "For accountant",
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 4.dp),
                color = cobaltPrimary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.Bold,
            )
            // The help body depends on includeQuickBooksInAccountantPack, so the sheet describes
            // the ZIP contents that match the current setting. Any edit to one text should be
            // mirrored in the other. The sheet state holds a title-to-body pair, and this click
            // fills it.
            SolsaZaHelpIconButton(
                contentDescription = "Help: For accountant",
                onClick = {
                    dataFilesHelpSheet.value =
                        "For accountant" to
                        if (includeQuickBooksInAccountantPack) {
                            "ZIP for your accountant: **QuickBooks Desktop** `.iif` (open **A/R** invoices for approved unpaid quotes, **PAYMENT** for paid quotes, **CHECK** for expenses), **QuickBooks Online**-style journal `.csv`, a **README**, `quotes_accountant.csv`, and a **standalone HTML quote per row**. When export protection is on, the ZIP uses **AES-256** entry encryption (strongest common password-protected `.zip` standard; **7-Zip** or **WinZip** if a built-in unzip tool cannot open it). That is still **weaker overall** than data held inside the app’s secure store. Password-protected exports use your **master password** from setup—store and protect it like a key to your business. In the save screen, use the sidebar or overflow menu to pick **Documents** or another folder if you do not want Downloads. After save, a share sheet opens."
                        } else {
                            "ZIP for your accountant: `quotes_accountant.csv` and a **standalone HTML quote per row** (expenses appear in the CSV). QuickBooks Desktop `.iif` and journal files are omitted while **QuickBooks export** is off under Settings → Data & backups. When export protection is on, the ZIP uses **AES-256** entry encryption (strongest common password-protected `.zip` standard; **7-Zip** or **WinZip** if a built-in unzip tool cannot open it). That is still **weaker overall** than data held inside the app’s secure store. Password-protected exports use your **master password** from setup—store and protect it like a key to your business. In the save screen, use the sidebar or overflow menu to pick **Documents** or another folder if you do not want Downloads. After save, a share sheet opens."
                        }
                },
            )
        }
        // This spacer sits between two 8.dp spacedBy gaps, so the header and the subtitle end up
        // 24.dp apart (8 + 8 + 8).
        Spacer(Modifier.height(8.dp))
        Text("What to include in the ZIP", color = graphiteText, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
        // Horizontal scroll keeps all four chips on one line on narrow screens instead of clipping
        // the last ones.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip tests the same preset in two places, the chip's selected flag and the
            // border's selected flag. Both must change together, or the fill and the outline
            // disagree. The four chips share identical colors, so a style change has to be made
            // four times.
            FilterChip(
                selected = accountantPeriodPreset.value == AccountantPeriodPreset.AllTime,
                onClick = { accountantPeriodPreset.value = AccountantPeriodPreset.AllTime },
                label = { Text("All time") },
                colors =
                    FilterChipDefaults.filterChipColors(
                        labelColor = textDim,
                        selectedContainerColor = electricCyan.copy(alpha = 0.22f),
                        selectedLabelColor = cobaltPrimary,
                    ),
                border =
                    FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = accountantPeriodPreset.value == AccountantPeriodPreset.AllTime,
                        borderColor = cardStroke,
                        selectedBorderColor = cobaltPrimary,
                    ),
            )
            FilterChip(
                selected = accountantPeriodPreset.value == AccountantPeriodPreset.YearToDate,
                onClick = { accountantPeriodPreset.value = AccountantPeriodPreset.YearToDate },
                label = { Text("Year to date") },
                colors =
                    FilterChipDefaults.filterChipColors(
                        labelColor = textDim,
                        selectedContainerColor = electricCyan.copy(alpha = 0.22f),
                        selectedLabelColor = cobaltPrimary,
                    ),
                border =
                    FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = accountantPeriodPreset.value == AccountantPeriodPreset.YearToDate,
                        borderColor = cardStroke,
                        selectedBorderColor = cobaltPrimary,
                    ),
            )
            FilterChip(
                selected = accountantPeriodPreset.value == AccountantPeriodPreset.Last90Days,
                onClick = { accountantPeriodPreset.value = AccountantPeriodPreset.Last90Days },
                label = { Text("Last 90 days") },
                colors =
                    FilterChipDefaults.filterChipColors(
                        labelColor = textDim,
                        selectedContainerColor = electricCyan.copy(alpha = 0.22f),
                        selectedLabelColor = cobaltPrimary,
                    ),
                border =
                    FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = accountantPeriodPreset.value == AccountantPeriodPreset.Last90Days,
                        borderColor = cardStroke,
                        selectedBorderColor = cobaltPrimary,
                    ),
            )
            FilterChip(
                selected = accountantPeriodPreset.value == AccountantPeriodPreset.Custom,
                onClick = { accountantPeriodPreset.value = AccountantPeriodPreset.Custom },
                label = { Text("Custom") },
                colors =
                    FilterChipDefaults.filterChipColors(
                        labelColor = textDim,
                        selectedContainerColor = electricCyan.copy(alpha = 0.22f),
                        selectedLabelColor = cobaltPrimary,
                    ),
                border =
                    FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = accountantPeriodPreset.value == AccountantPeriodPreset.Custom,
                        borderColor = cardStroke,
                        selectedBorderColor = cobaltPrimary,
                    ),
            )
        }
        // The date fields show only for Custom. Switching to another preset hides them but never
        // clears accountantCustomFrom or accountantCustomTo, so typed dates come back when Custom
        // is picked again.
        if (accountantPeriodPreset.value == AccountantPeriodPreset.Custom) {
            Spacer(Modifier.height(8.dp))
            // Input is kept as raw text with no parsing or validation here. The yyyy-MM-dd in the
            // label is the only format hint the user gets.
            IndInputDefaults.UnboxedSettingsField(
                label = "From (yyyy-MM-dd)",
                value = accountantCustomFrom.value,
                onValueChange = { accountantCustomFrom.value = it },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            IndInputDefaults.UnboxedSettingsField(
                label = "To (yyyy-MM-dd)",
                value = accountantCustomTo.value,
                onValueChange = { accountantCustomTo.value = it },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The counts arrive as a parameter and are not recomputed here. The caller must refresh
        // accountantPreviewCounts when the preset or custom dates change, or this line shows stale
        // figures. first and second are passed in that order.
        Text(
            text = UiCopy.DataFiles.accountantPeriodPreviewLine(accountantPreviewCounts.first, accountantPreviewCounts.second),
            color = textDim,
            fontSize = AppTextSizes.sm,
        )
        Spacer(Modifier.height(8.dp))
        // This only records ACCOUNTANT_ZIP as the pending prompt in exportFormatChoiceFor. No file
        // is built or written by this click.
        Button(
            onClick = {
                exportFormatChoiceFor.value = DataManagerEncryptedExportPrompt.ACCOUNTANT_ZIP
            },
            colors = SolsaZaFilledPrimaryButtonColors(),
        ) {
            Text("Choose output for accountant ZIP…", fontWeight = FontWeight.Bold)
        }
    }
}
