/*
 * Shows a full-screen first-run screen where the user must tick three acknowledgement boxes before
 * Continue is enabled. Continue calls the caller's accept callback and Exit app calls its decline
 * callback; the screen stores nothing itself. Some paragraphs come from content chosen by the
 * user's tier. In test builds it adds a beta row whose help icon opens a dialog, driven by a local
 * flag. The private checkbox row helper keeps no state: each row shows a flag owned by the gate
 * and reports changes back to it.
 */
package com.solsaza.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.core.EntitlementsHolder
import com.solsaza.core.TierScopedContent
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.SolsaZaPrimaryFilledButton
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.screens.RegionalSectionTitleRow
import com.solsaza.ui.theme.AppTextSizes

/** First-run gate: non-advisory disclaimer + responsibilities. */
@Composable
fun LegalAcceptanceGate(
    onAccepted: () -> Unit,
    onDecline: () -> Unit,
) {
    // The environment supplies the build flags read below and the link opener used by the
    // privacy-policy button.
    val env = LocalEnv.current
    /** Legal paragraphs scoped to the current user tier via [TierScopedContent]. */
    val legalScope =
        androidx.compose.runtime.remember {
            // remember has no keys, so the tier is read once when the gate enters composition.
            // Later tier changes do not refresh the text while the gate stays on screen.
            TierScopedContent.forTier(EntitlementsHolder.get().userTier)
        }
    // These flags use remember, not rememberSaveable, so each box starts unchecked when the gate
    // enters composition. They are not restored after the activity is recreated.
    var agreePrivacy by remember { mutableStateOf(false) }
    var agreeNoAdvice by remember { mutableStateOf(false) }
    var agreePayments by remember { mutableStateOf(false) }
    // This is a UI-only flag; true composes the help dialog above the page.
    var betaFootnoteHelp by remember { mutableStateOf(false) }

    // This is recomputed on every recomposition from the three flags. For example, privacy and
    // no-advice ticked with payments unticked gives false, so Continue stays disabled.
    val allChecked = agreePrivacy && agreeNoAdvice && agreePayments

    // The dialog exists only while the flag is true. Dismissing it and confirming it both clear
    // the flag, so either one closes it.
    if (betaFootnoteHelp) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { betaFootnoteHelp = false },
            title = "Beta test build",
            body = legalScope.dashboardBetaFootnote,
            onConfirm = { betaFootnoteHelp = false },
        )
    }

    ProfessionalBackground {
    // The outer column holds a fixed title, a flexible scrolling body and a bottom button row.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Text(
            "Legal & Privacy",
            color = MaterialTheme.colorScheme.primary,
            fontSize = AppTextSizes.md,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives this column the height left after the title, the spacer and the button
        // row. That bounded height lets verticalScroll work and keeps the buttons pinned below the
        // scrolling text.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                "Before you use N78-Ops, please confirm the items below. If you do not agree, tap Exit app.",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTextSizes.sm,
                lineHeight = AppTextSizes.lineSubtitle,
            )
            Spacer(Modifier.height(10.dp))
            // This paragraph comes from the tier-scoped content, so its wording depends on the
            // tier captured above.
            Text(
                legalScope.legalPlanScopeParagraph,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTextSizes.sm,
                lineHeight = AppTextSizes.lineSubtitle,
            )
            // The beta row appears only when the build is marked as a premium test build. Its help
            // icon sets the flag that opens the dialog above.
            if (env.appBuild.premiumTestBuild) {
                Spacer(Modifier.height(10.dp))
                RegionalSectionTitleRow(
                    title = "Beta test build",
                    onHelpClick = { betaFootnoteHelp = true },
                    helpIconDescription = "Help: beta test build",
                    titleColor = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Your responsibility",
                color = MaterialTheme.colorScheme.primary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "N78-Ops is provided as-is. You are responsible for the accuracy of your records, keeping your device secure, and verifying all totals and taxes.",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTextSizes.sm,
                lineHeight = AppTextSizes.lineSubtitle,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Your data",
                color = MaterialTheme.colorScheme.primary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            // A fixed sentence is joined to the tier-specific addendum, with a blank line between
            // them.
            Text(
                "Your business data stays on this device unless you back it up to the cloud, export a file, or send it (like an email or text). You are responsible for keeping your passwords safe.\n\n" +
                    legalScope.legalDataStewardshipAddendum,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTextSizes.sm,
                lineHeight = AppTextSizes.lineSubtitle,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Acceptance",
                color = MaterialTheme.colorScheme.primary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "The app keeps a simple record that you accepted these terms on this device.",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTextSizes.sm,
                lineHeight = AppTextSizes.lineSubtitle,
            )
            Spacer(Modifier.height(16.dp))
            // The policy opens through the environment's URL handler, not inside this screen.
            // align(End) places the button at the right edge of the scrolling column.
            TextButton(
                onClick = { env.openWebUrl("https://vendor.example/app/privacy/") },
                modifier = Modifier.align(Alignment.End),
            ) {
                Text(
                    "Full privacy policy",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = AppTextSizes.sm,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Each acknowledgement row binds one flag, and all three flags feed allChecked.
            AckRow(
                checked = agreePrivacy,
                onCheckedChange = { agreePrivacy = it },
                label = "I have read and agree to the Privacy Policy (covering how my data is handled).",
            )
            AckRow(
                checked = agreeNoAdvice,
                onCheckedChange = { agreeNoAdvice = it },
                label = "I understand N78-Ops is a tool to help run my business, not professional legal or tax advice. I am responsible for my own business decisions.",
            )
            AckRow(
                checked = agreePayments,
                onCheckedChange = { agreePayments = it },
                label = "I understand that customer payments and credit card details are handled outside this app using my own payment tools.",
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Exit app calls the decline callback whatever the checkbox state; the caller decides
            // what exiting means.
            TextButton(onClick = onDecline) {
                Text("Exit app", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Continue is clickable only when all three boxes are ticked. It then calls the accept
            // callback directly, so any record of acceptance depends on the caller.
            SolsaZaPrimaryFilledButton(
                onClick = onAccepted,
                enabled = allChecked,
            ) {
                Text("Continue")
            }
        }
    }
    }
}

/**
 * Renders one checkbox beside its label and passes the box's new value straight to the caller.
 * Only the checkbox toggles the value; the label text has no click handler.
 */
@Composable
private fun AckRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = MaterialTheme.colorScheme.primary,
                uncheckedColor = MaterialTheme.colorScheme.outline,
            ),
        )
        // weight(1f) gives the label the width left after the checkbox, so long text wraps instead
        // of pushing the box off-screen.
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTextSizes.sm,
            lineHeight = AppTextSizes.lineSubtitle,
            modifier = Modifier.weight(1f),
        )
    }
}
