/*
 * Renders the home dashboard, a scrollable column with a revenue card followed by two labelled
 * rows of square tool tiles. The revenue card shows figures read from the FinancialSummary passed
 * in: gross revenue, tax buffer, net take-home, and progress toward a fixed revenue goal. Each
 * tile hands control back to the caller through one of the supplied callbacks, so navigation lives
 * outside this screen. Beyond a remembered UtilityRegistry used for currency formatting and the
 * scroll state, the screen keeps no state of its own, and it recomposes whenever a new summary
 * arrives.
 */
package com.welbelix.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.safetyYellow
import com.solsaza.logic.FinancialSummary
import com.solsaza.logic.UtilityRegistry
import com.solsaza.ui.HubTileSizing
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.ToolCard
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

/**
 * The expenses and inventory callbacks default to empty lambdas, so callers may omit them; their
 * tiles still render but a tap then does nothing.
 */
@Composable
fun MainDashboard(
    financialSummary: FinancialSummary,
    onOpenClients:   () -> Unit,
    onOpenLeads:     () -> Unit,
    onOpenQuotes:    () -> Unit,
    onOpenSettings:  () -> Unit,
    onOpenInsights:  () -> Unit,
    onOpenExpenses: () -> Unit = {},
    onOpenInventory: () -> Unit = {},
) {
    // remember keeps one UtilityRegistry for the life of this composition, so recompositions
    // caused by a new summary reuse it rather than building another.
    val util = remember { UtilityRegistry() }

    // The goal is a hard-coded constant, so the bar and percentage label always measure against
    // this single amount.
    val revenueGoal = 100000.0
    // Percentage of the goal, capped only at the top: 25,000 gives 25.0 and 150,000 gives 100.0,
    // so the bar never overflows.
    val progress = (financialSummary.grossRevenue / revenueGoal * 100.0).coerceAtMost(100.0)

    // The top bar slot is empty, but the Scaffold padding it produces is still applied to the
    // column below.
    Scaffold(topBar = { }) { padding ->
        // ── Background ─────────────────────────────
        ProfessionalBackground {

        // The Scaffold padding is applied before verticalScroll, so the scroll viewport stays
        // inside it; the 8/4 dp padding comes after, so it scrolls with the content.
        Column(
            modifier            = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // ── Revenue summary card ──────────────────────────────────────
            Card(
                modifier  = Modifier.fillMaxWidth(),
                shape     = RoundedCornerShape(16.dp),
                colors    = CardDefaults.cardColors(containerColor = cardElevated)
            ) {
                Column(
                    modifier            = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Year-to-date revenue", color = Color.Gray, fontSize = AppTextSizes.sm)
                    // The same formatter is used for all three amounts on the card, so they render
                    // consistently.
                    Text(
                        util.formatCurrency(financialSummary.grossRevenue),
                        color = safetyYellow, fontSize = AppTextSizes.displaySm, fontWeight = FontWeight.Black
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier              = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment     = Alignment.Top
                    ) {
                        // The tax buffer and net take-home sit at opposite ends of this row
                        // because of SpaceBetween.
                        Text(
                            UiCopy.HomeDashboard.taxBufferLine(util.formatCurrency(financialSummary.taxBuffer)),
                            color = Color.Gray, fontSize = AppTextSizes.button,
                        )
                        Text(
                            UiCopy.HomeDashboard.netProfitLine(util.formatCurrency(financialSummary.netTakeHome)),
                            color = electricCyan, fontSize = AppTextSizes.button
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // This is a lambda rather than a Float, matching the indicator overload that
                    // reads progress lazily; keying remember on progress creates a new lambda only
                    // when the percentage changes. It converts the percentage back to a 0..1
                    // fraction, so 25.0 becomes 0.25f.
                    val progressFraction = remember(progress) { { (progress / 100.0).toFloat() } }
                    LinearProgressIndicator(
                        progress         = progressFraction,
                        modifier          = Modifier.fillMaxWidth().height(8.dp),
                        color             = electricCyan,
                        trackColor        = Color.DarkGray,
                    )
                    // toInt truncates toward zero, so 99.9 shows as 99 and the label reads 100
                    // only once revenue reaches the goal.
                    Text(
                        UiCopy.HomeDashboard.goalProgress(progress.toInt()),
                        modifier = Modifier.padding(top = 8.dp), color = electricCyan,
                        fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── Tool card rows ────────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "WORK",
                    style = TextStyle(
                        color         = electricCyan,
                        fontSize      = AppTextSizes.caption,
                        fontWeight    = FontWeight.Black,
                        letterSpacing = 1.sp
                    ),
                    modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                )
                // BoxWithConstraints exposes the row's maxWidth so the tile side is computed from
                // the width actually available here.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // The spacing argument of 10.dp matches the Row's spacedBy below. This
                    // three-tile row passes the same arguments as the four-tile row under it.
                    val hubSide = HubTileSizing.cappedTileSide(maxWidth, 4, 10.dp)
                    Row(
                        modifier              = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment     = Alignment.Top,
                    ) {
                        // Each slot takes an equal weight of the row and centres its ToolCard, so
                        // here each slot is a third of the width while the tile itself stays at
                        // hubSide.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            ToolCard("Clients", Icons.Default.People, onClick = onOpenClients, tileSide = hubSide)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            ToolCard("Leads", Icons.Default.Star, onClick = onOpenLeads, tileSide = hubSide)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            ToolCard("Quotes", Icons.Default.Description, onClick = onOpenQuotes, tileSide = hubSide)
                        }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "FINANCE & INSIGHTS",
                    style = TextStyle(
                        color         = electricCyan,
                        fontSize      = AppTextSizes.caption,
                        fontWeight    = FontWeight.Black,
                        letterSpacing = 1.sp
                    ),
                    modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                )
                // This row repeats the sizing setup of the WORK row, with four weighted slots
                // instead of three.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    val hubSide = HubTileSizing.cappedTileSide(maxWidth, 4, 10.dp)
                    Row(
                        modifier              = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment     = Alignment.Top,
                    ) {
                        // The order of these Boxes sets the left-to-right order of the tiles, from
                        // Insights through Settings.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            ToolCard("Insights", Icons.Default.Insights, onClick = onOpenInsights, tileSide = hubSide)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // The AutoMirrored icon flips in right-to-left layouts, unlike the
                            // Default icons on the other tiles.
                            ToolCard("Expenses", Icons.AutoMirrored.Filled.ReceiptLong, onClick = onOpenExpenses, tileSide = hubSide)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            ToolCard("Inventory", Icons.Default.Inventory2, onClick = onOpenInventory, tileSide = hubSide)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            ToolCard("Settings", Icons.Default.Settings, onClick = onOpenSettings, tileSide = hubSide)
                        }
                    }
                }
            }

            // Trailing space keeps the last tile row clear of the screen bottom when scrolled
            // fully down.
            Spacer(modifier = Modifier.height(32.dp))
        }
        } // ProfessionalBackground
    }
}
