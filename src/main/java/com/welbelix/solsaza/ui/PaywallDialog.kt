/*
 * Builds a plan-upgrade dialog that lists three tier cards and, in eligible builds, offers two
 * purchase buttons. PaywallDialog chooses what to show from BuildConfig.BASIC_ONLY, the build
 * policy in BillingManager and whether an Activity was passed. It then hands each tier's title,
 * price, features and a current-plan flag to TierCard for drawing. A purchase tap starts the
 * billing flow through the given BillingManager and then closes the dialog through onDismiss.
 */
package com.welbelix.solsaza.ui

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.BuildConfig
import com.welbelix.solsaza.billing.BillingManager
import com.solsaza.core.TierCatalog
import com.solsaza.core.UserTier
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes

/**
 * onDismiss runs in three cases: on a back press or outside tap, on the Close button, and right
 * after either purchase launch. The caller must therefore hide the dialog in that callback, or it
 * stays on screen.
 */
@Composable
fun PaywallDialog(
    currentTier: UserTier,
    billingManager: BillingManager,
    activity: Activity?,
    onDismiss: () -> Unit
) {
    // The confirm slot holds only a Close action and no dismissButton is set, so purchases can
    // only be started from the buttons inside the text area.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss,
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                androidx.compose.material3.Text("Close", fontSize = AppTextSizes.button)
            }
        },
        title = {
            androidx.compose.material3.Text("Upgrade Your Plan")
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // When this build flag is true, the dialog shows one notice and returns, with no
                // tier cards and no purchase buttons.
                if (BuildConfig.BASIC_ONLY) {
                    androidx.compose.material3.Text(
                        "This install is Basic-only. There are no paid upgrade tiers in this build.",
                        color = textDim,
                        fontSize = AppTextSizes.button
                    )
                } else {
                    androidx.compose.material3.Text(
                        "Upgrade to unlock higher limits and advanced professional tools.",
                        modifier = Modifier.padding(bottom = 16.dp),
                        color = textDim,
                        fontSize = AppTextSizes.button
                    )

                    // Each card's isCurrent is a plain equality test against currentTier. For
                    // example, passing UserTier.PROFESSIONAL highlights only the Professional
                    // card.
                    TierCard(
                        title = "Basic",
                        price = "Free",
                        isCurrent = currentTier == UserTier.BASIC,
                        features = listOf(
                            "Local-First Data & Privacy Tools",
                            TierCatalog.planCapacitySummary(UserTier.BASIC),
                            "HTML Quote & Invoice Documents",
                            "Dashboard Pulse & Task Management"
                        )
                    )

                    Spacer(Modifier.height(12.dp))
                    // The price strings are display text only. Nothing here reads them from
                    // BillingManager, so they can differ from what the billing flow charges.
                    TierCard(
                        title = "Professional",
                        price = "$49.95/year",
                        isCurrent = currentTier == UserTier.PROFESSIONAL,
                        features = listOf(
                            TierCatalog.planCapacitySummary(UserTier.PROFESSIONAL),
                            "Accountant Data (secure vault & handoff)",
                            "Item Catalog (Quick Pick) & Tax Tools",
                            "Detailed Reporting & Expense Tracking"
                        )
                    )

                    Spacer(Modifier.height(12.dp))
                    TierCard(
                        title = "Premium",
                        price = "$69.95/year",
                        isCurrent = currentTier == UserTier.PREMIUM,
                        features = listOf(
                            TierCatalog.planCapacitySummary(UserTier.PREMIUM),
                            "Advanced Analytics (Projections, Goals)",
                            "Scheduled backup folder"
                        )
                    )

                    // Purchase buttons need an Activity and a build that doesn't grant Premium on its own
                    if (!BillingManager.tierAutoPremiumByBuildPolicy() && activity != null) {
                        Spacer(Modifier.height(24.dp))
                        // Each button takes weight(1f), so the two split the row's width evenly
                        // with an 8dp gap. Top alignment keeps them level if one label wraps to a
                        // second line.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The dialog closes as soon as the flow is launched. It never waits
                            // for or observes the purchase result, and it does not change
                            // currentTier itself.
                            Button(
                                onClick = {
                                    billingManager.launchBillingFlow(activity, "p9_pro_upgrade")
                                    onDismiss()
                                },
                                modifier = Modifier.weight(1f),
                                colors = SolsaZaFilledPrimaryButtonColors()
                            ) {
                                androidx.compose.material3.Text("Upgrade to Pro", fontSize = AppTextSizes.chip)
                            }
                            // Both purchase buttons appear whatever currentTier is. Only the build
                            // policy and the presence of an Activity gate them.
                            Button(
                                onClick = {
                                    billingManager.launchBillingFlow(activity, "p9_premium_upgrade")
                                    onDismiss()
                                },
                                modifier = Modifier.weight(1f),
                                colors = SolsaZaFilledPrimaryButtonColors()
                            ) {
                                androidx.compose.material3.Text("Upgrade to Premium", fontSize = AppTextSizes.chip)
                            }
                        }
                    }
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = cardElevated
    )
}

/**
 * Draws one tier as a bordered card: a title and price header, an optional "Current Plan" label,
 * then one check-marked row per feature. isCurrent switches the fill, border and header colors
 * between the highlight and the neutral look.
 */
@Composable
private fun TierCard(
    title: String,
    price: String,
    isCurrent: Boolean,
    features: List<String>
) {
    // A current card gets a 5% alpha tint of cobaltPrimary and a 30% alpha border. Other cards are
    // transparent with the standard card stroke.
    val bgColor = if (isCurrent) cobaltPrimary.copy(alpha = 0.05f) else androidx.compose.ui.graphics.Color.Transparent
    val borderColor = if (isCurrent) cobaltPrimary.copy(alpha = 0.3f) else cardStroke

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = bgColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // SpaceBetween pins the title to the left edge and the price to the right edge of the
            // full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.Text(
                    title,
                    color = if (isCurrent) cobaltPrimary else graphiteText,
                    fontSize = AppTextSizes.md,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
                androidx.compose.material3.Text(
                    price,
                    color = if (isCurrent) cobaltPrimary else textDim,
                    fontSize = AppTextSizes.sm,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                )
            }
            // Both branches leave at least 8dp between the header and the first feature, and the
            // label branch adds 4dp above its text.
            if (isCurrent) {
                androidx.compose.material3.Text(
                    "Current Plan",
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    color = electricCyan,
                    fontSize = AppTextSizes.sm
                )
            } else {
                Spacer(Modifier.height(8.dp))
            }
            // Rows follow the list order. An empty list leaves a card with only its header.
            features.forEach { feature ->
                Row(modifier = Modifier.padding(vertical = 4.dp)) {
                    // The null description marks the check as decorative, so accessibility
                    // services read only the feature text. Applying size before padding keeps a
                    // 16dp box with the glyph drawn in its lower 14dp, which lines it up with the
                    // first text line.
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp).padding(top = 2.dp),
                        tint = electricCyan
                    )
                    Spacer(Modifier.width(8.dp))
                    androidx.compose.material3.Text(
                        feature,
                        color = graphiteText,
                        fontSize = AppTextSizes.sm
                    )
                }
            }
        }
    }
}
