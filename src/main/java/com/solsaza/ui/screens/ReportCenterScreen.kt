/*
 * Shows a scrolling list with one row per report type under a top bar. One entitlement flag,
 * worked out when the screen composes from the feature table and the tier held by
 * EntitlementsHolder, drives every row. It picks both the trailing icon and what a tap does.
 * Nothing calls out during composition. Only a tap on a row calls onOpenInsight or onPurchase.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.core.EntitlementsHolder
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.logic.navigation.ReportType
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Insights hub: one row per [ReportType], in declaration order. A row opens its report through
 * [onOpenInsight]; while the plan lacks premium reports the row shows a lock and runs [onPurchase].
 */
@Composable
fun ReportCenterScreen(
    onBack: () -> Unit,
    onPurchase: () -> Unit,
    onOpenInsight: (ReportType) -> Unit,
) {
    // One flag serves all rows. The same value chooses the icon and the click target, so a row
    // can't show an arrow and still lead to the paywall.
    val reportsUnlocked = FeatureManager.isFeatureEnabled(P9Feature.PREMIUM_REPORTS, EntitlementsHolder.get().userTier)
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Insights",
                onBack = onBack,
            )
        },
    ) { padding ->
        ProfessionalBackground {
            // The scaffold padding is applied before verticalScroll, so the bar insets stay
            // outside the scrolled area. The 16.dp after it pads the scrolled content itself, so
            // the margin scrolls with the rows.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The intro text is the first child, so the 10.dp spacing also separates it from
                // the first row.
                Text(UiCopy.InsightsHub.listIntro, color = textDim, fontSize = AppTextSizes.sm)
                // Rows follow enum declaration order. Reordering ReportType reorders the list, and
                // a new entry gets a row with no change here.
                ReportType.entries.forEach { type ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { if (reportsUnlocked) onOpenInsight(type) else onPurchase() },
                        shape = RoundedCornerShape(12.dp),
                        color = cardElevated,
                        border = BorderStroke(1.dp, cardStroke),
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The title is the display form of the enum name, as on the printed
                            // report.
                            Text(
                                UiCopy.Expense.categoryDisplay(type.name),
                                modifier = Modifier.weight(1f),
                                color = graphiteText,
                                fontSize = AppTextSizes.md,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The arrow shows when a tap opens the report and the lock shows when
                            // it runs onPurchase, so the icon matches the click target.
                            Icon(
                                if (reportsUnlocked) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.Default.Lock,
                                contentDescription = null,
                                tint = cobaltPrimary,
                            )
                        }
                    }
                }
            }
        }
    }
}
