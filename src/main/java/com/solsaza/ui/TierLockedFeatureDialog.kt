/*
 * Shows an alert dialog for a locked feature, with content chosen by the `basicOnly` flag of the
 * current environment's build. In basic-only builds it shows a fixed notice and one OK button that
 * only dismisses. Otherwise it offers View Plans and Cancel, and builds its intro and body text
 * from `featureLabel` and `feature` through `TierPlanPreviewPresentation`. A null `feature` is
 * allowed; the text helpers then fall back to generic or label-based copy.
 */
package com.solsaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solsaza.core.P9Feature
import com.solsaza.ui.theme.AppTextSizes

/**
 * Upgrade dialog for a locked feature. Basic-only builds show a notice and a single dismiss button.
 */
@Composable
fun TierLockedFeatureDialog(
    featureLabel: String,
    feature: P9Feature?,
    onDismiss: () -> Unit,
    onViewPlans: () -> Unit,
) {
    val env = LocalEnv.current
    // This one flag decides the confirm button, whether a dismiss button exists, and how much text
    // the dialog shows.
    val basicOnly = env.appBuild.basicOnly

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (basicOnly) {
                Button(
                    onClick = onDismiss,
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text(SolsaZaStrings.BUTTON_OK) }
            } else {
                // `onDismiss` runs before `onViewPlans`, so the caller gets its close callback
                // before it is asked to show plans.
                Button(
                    onClick = {
                        onDismiss()
                        onViewPlans()
                    },
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text(SolsaZaStrings.BUTTON_VIEW_PLANS) }
            }
        },
        dismissButton = if (!basicOnly) {
            {
                // Cancel exists only outside basic-only builds; there `dismissButton` is null,
                // leaving OK as the sole button.
                Button(
                    onClick = onDismiss,
                ) { Text(SolsaZaStrings.BUTTON_CANCEL) }
            }
        } else null,
        title = { Text(SolsaZaStrings.DIALOG_UPGRADE_TO_UNLOCK) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val intro = if (basicOnly) {
                    "This install is Basic-only. Paid plans are not available in this build."
                } else {
                    // If `feature` is null or its plan badge is empty, this returns the generic
                    // upgrade sentence instead of badge-specific copy.
                    TierPlanPreviewPresentation.lockedDialogIntro(featureLabel, feature)
                }
                Text(intro, color = graphiteText, fontSize = AppTextSizes.button)
                if (!basicOnly) {
                    Spacer(Modifier.height(12.dp))
                    // With a null `feature`, the body comes from a summary looked up by
                    // `featureLabel`.
                    Text(
                        text = TierPlanPreviewPresentation.lockedDialogBody(feature, featureLabel),
                        color = textDim,
                        fontSize = AppTextSizes.button,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Upgrade to unlock this on your device.",
                        color = textDim,
                        fontSize = AppTextSizes.sm,
                    )
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = cardElevated,
    )
}
