/*
 * Shows a Material 3 alert dialog saying a feature is locked by the current tier, with its content
 * picked at compile time by BuildConfig.BASIC_ONLY. Basic-only builds show a fixed message and a
 * single OK button. Other builds get their intro and body text from TierPlanPreviewPresentation,
 * passing featureLabel and the nullable feature, and offer View plans and Not now. The caller
 * decides when the dialog is shown, and every exit path calls onDismiss, so the caller must hide
 * the dialog there.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.welbelix.solsaza.BuildConfig
import com.solsaza.core.P9Feature
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.TierPlanPreviewPresentation
import com.solsaza.ui.theme.AppTextSizes

/**
 * Dialog shown when [feature] is locked by the current tier.
 * Basic-only builds just explain that paid plans are unavailable; other builds offer to view plans.
 */
@Composable
fun TierLockedFeatureDialog(
    featureLabel: String,
    feature: P9Feature?,
    onDismiss: () -> Unit,
    onViewPlans: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Upgrade required", color = graphiteText, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(
                    if (BuildConfig.BASIC_ONLY) {
                        "This install is Basic-only. Paid plans are not available in this build."
                    } else {
                        // Arguments go label first and feature second here, the reverse of
                        // lockedDialogBody below, so each call must keep matching its own
                        // signature.
                        TierPlanPreviewPresentation.lockedDialogIntro(featureLabel, feature)
                    },
                    color = graphiteText,
                    fontSize = AppTextSizes.button,
                )
                // The extra body and hint appear only when plans exist, which matches the View
                // plans button offered in the same case.
                if (!BuildConfig.BASIC_ONLY) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        TierPlanPreviewPresentation.lockedDialogBody(feature, featureLabel),
                        color = textDim,
                        fontSize = AppTextSizes.button,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Upgrade to unlock this on your device.",
                        color = textDim,
                        fontSize = AppTextSizes.sm,
                    )
                }
            }
        },
        confirmButton = {
            if (BuildConfig.BASIC_ONLY) {
                // In this build OK only closes the dialog, because there is no plans screen to
                // open.
                Button(
                    onClick = onDismiss,
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("OK") }
            } else {
                // onDismiss runs before onViewPlans, so the dialog state is cleared before the
                // caller opens the plans screen.
                Button(
                    onClick = {
                        onDismiss()
                        onViewPlans()
                    },
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text("View plans") }
            }
        },
        dismissButton = if (!BuildConfig.BASIC_ONLY) {
            {
                Button(onClick = onDismiss) { Text("Not now") }
            }
        } else {
            // Passing null leaves basic-only builds with the confirm button alone.
            null
        },
        containerColor = cardElevated,
        shape = shape,
    )
}
